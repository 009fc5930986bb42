/*
 * Plug-in contract: getInfo, exec of a request, and resume, pause and destroy hooks.
 */
package com.elmefen.sdk.core;

public interface IPlugin {
	String getInfo();
	void exec(String src, Object reply);
	void onResume(String src, Object reply);
	void onPause(String src, Object reply);
	void onDestroy(String src, Object reply);
}
