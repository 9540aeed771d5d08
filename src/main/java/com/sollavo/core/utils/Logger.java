/*
 * Static wrappers over android.util.Log that tag every message "Sollavo", offering only the error,
 * debug and verbose levels.
 */
package com.sollavo.core.utils;

import android.util.Log;

/**
 * App-wide log calls, all under one tag.
 */
public class Logger
{
	private static final String TAG = "Sollavo";

	public static void logE(String message)
	{
		Log.e(TAG, message);
	}

	public static void logD(String message)
	{
		Log.d(TAG, message);
	}

	public static void logV(String message)
	{
		Log.v(TAG, message);
	}
}
