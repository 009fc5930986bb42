/*
 * Posts data to the reply Handler with what = ret; a reply that is not a Handler throws
 * ClassCastException.
 */
package com.elmefen.sdk.core;

import android.os.Handler;

public class service_callback {

	/** reply 是调用者的 Handler：收到 what = ret, obj = data 的 Message */
	public static void callback(Object reply, String data, int ret) {
		((Handler)reply).obtainMessage(ret, data).sendToTarget();
	}
}
