// Stand-in for the 360 game-center SDK's callback (the vendor's SDK is not served here).
package com.qihoo.gamecenter.sdk.common;

public interface IDispatcherCallback {
	void onFinished(String data);
}
