/*
 * One shared instance holds the config JSON; client is a static reply target.
 */
package com.elmefen.sdk.core;

import org.json.JSONObject;

public class service {

	public static service pthis = new service();
	/** 游戏的回调对象，插件主动发出的回复（如自动登录）交给它 */
	public static Object client = null;
	/** 插件读写的设置 */
	public JSONObject config = new JSONObject();
}
