/*
 * Holds one shared Sdk whose act field carries the game's Activity.
 */
package com.elmefen.sdk;

import android.app.Activity;

public class Sdk {

	static Sdk sdk = new Sdk();
	/** 游戏的 Activity，游戏设置前为 null */
	public Activity act = null;

	public static Sdk getSdk() {
		return sdk;
	}
}
