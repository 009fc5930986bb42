/*
 * Writes one debug line to logcat under the elmefen tag.
 */
package com.elmefen.sdk.debug;

import android.util.Log;

public class debug {

	public static void out(String s) {
		Log.d("elmefen", s);
	}
}
