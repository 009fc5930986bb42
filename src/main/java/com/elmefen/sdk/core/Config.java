/*
 * Resolves a name to a File in the app's private files directory.
 */
package com.elmefen.sdk.core;

import android.content.Context;

import java.io.File;

public class Config {

	/** 应用私有目录下的文件 */
	public static File getFile(Context context, String name) {
		return new File(context.getFilesDir(), name);
	}
}
