/*
 * Calls a public method, found by class name and parameter types, through reflection.
 */
package com.elmefen.sdk.utils;

public class Ref {

	public static Object invoke_method(Object target, String className, String method, Class[] types, Object[] args) throws Exception {
		return Class.forName(className).getMethod(method, types).invoke(target, args);
	}
}
