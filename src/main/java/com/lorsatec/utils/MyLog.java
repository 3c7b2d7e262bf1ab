package com.lorsatec.utils;

import android.util.Log;

/**
 * Writes to the Android log. The overloads with a logging flag write only while it is true; error
 * entries always carry the throwable.
 */
public class MyLog {

	public static void writeLog(String tag, String message) {
		writeLog(tag, message, true);
	}

	public static void writeLog(String tag, String message, boolean logging) {
		if (logging) {
			Log.i(tag, String.valueOf(message));
		}
	}

	public static void writeErrorLog(String tag, String message, Throwable t) {
		writeErrorLog(tag, message, t, true);
	}

	public static void writeErrorLog(String tag, String message, Throwable t, boolean logging) {
		if (logging) {
			Log.e(tag, String.valueOf(message), t);
		}
	}
}
