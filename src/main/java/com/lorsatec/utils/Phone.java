package com.lorsatec.utils;

/**
 * Phone number checks.
 */
public class Phone {

	/**
	 * A number a text can go to: an optional leading + and at least three digits, with spaces,
	 * hyphens, dots and brackets allowed between them.
	 */
	public static boolean isValidSMSNumber(String number) {
		return number != null && number.replaceAll("[\\s.()-]", "").matches("\\+?[0-9]{3,}");
	}
}
