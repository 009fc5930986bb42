// Stand-in for the 360 game-center SDK's activity, the target of the plug-in's intents
// (the vendor's SDK is not served here).
package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;

public class ContainerActivity extends Activity {
}
