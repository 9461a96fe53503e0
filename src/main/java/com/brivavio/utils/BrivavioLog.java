/*
 * Thin wrappers over android.util.Log with one fixed tag; the tests read the logs back by that
 * tag.
 */
package com.brivavio.utils;

import android.util.Log;

public class BrivavioLog {

	private static final String TAG = "Brivavio";

	/**
	 * Logs the name of the method that calls it.
	 */
	public static void trace() {
		// Index 0 is trace itself and index 1 its caller.
		Log.d(TAG, new Throwable().getStackTrace()[1].getMethodName());
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}

	public static void e(Exception e) {
		// The message is the exception's toString, and the stack trace goes with it.
		Log.e(TAG, e.toString(), e);
	}

	/**
	 * True when the system property brivavio.watch is true; it switches on HSIManager's watch thread.
	 */
	public static boolean isShowWatch() {
		// Boolean.getBoolean is true only when the property equals "true", ignoring case; an unset
		// property gives false.
		return Boolean.getBoolean("brivavio.watch");
	}
}
