/*
 * Turns a Calendar into text. The short date and time follow the device's date and 12/24-hour
 * settings through Android's formatters, while the long forms use java.text styles in the default
 * locale.
 */
package com.lorsatec.utils;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Formats calendars in the user's locale and settings.
 */
public class MyDate {

	public static String getDateForLocale(Calendar calendar, Context context) {
		return android.text.format.DateFormat.getDateFormat(context).format(calendar.getTime());
	}

	public static String getTimeForLocale(Calendar calendar, Context context) {
		return android.text.format.DateFormat.getTimeFormat(context).format(calendar.getTime());
	}

	public static String getLongTimeForLocale(Calendar calendar, Context context) {
		return DateFormat.getTimeInstance(DateFormat.MEDIUM).format(calendar.getTime());
	}

	/**
	 * Gives the long-style date followed by a space and the device-style short time.
	 */
	public static String getLongDateForLocale(Calendar calendar, Context context) {
		return DateFormat.getDateInstance(DateFormat.LONG).format(calendar.getTime()) + " "
				+ getTimeForLocale(calendar, context);
	}

	public static String getDateAndTime(String date, String time) {
		return date + " " + time;
	}
}
