// Stand-in for the 360 game-center SDK's entry point (the vendor's sign-in and payment
// service is not served here). It shows no screen and answers through the callback at once,
// by the intent's function_code: 257 sign-in gives a new random access token,
// 1025 payment answers unpaid, 2050 exit dialog answers that the player leaves.
package com.qihoo.gamecenter.sdk.matrix;

import android.app.Activity;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.protocols.CPCallBackMgr;

import java.util.UUID;

public class Matrix {

	public static void init(Activity act, CPCallBackMgr.MatrixCallBack callBack) {
	}

	public static void destroy(Activity act) {
	}

	public static void execute(Activity act, Intent intent, IDispatcherCallback callback) {
		invokeActivity(act, intent, callback);
	}

	public static void invokeActivity(Activity act, Intent intent, IDispatcherCallback callback) {
		switch (intent.getIntExtra("function_code", 0)) {
		case 257:
			callback.onFinished("{\"errno\":0,\"data\":{\"access_token\":\"" + UUID.randomUUID() + "\"}}");
			break;
		case 1025:
			callback.onFinished("{\"error_code\":1,\"error_msg\":\"unpaid\"}");
			break;
		case 2050:
			callback.onFinished("{\"which\":1}");
			break;
		}
	}
}
