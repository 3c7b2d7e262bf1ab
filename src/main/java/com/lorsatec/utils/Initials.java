package com.lorsatec.utils;

/**
 * The initials of a name: the first letter of each word, e.g. "Ann Lee" gives "AL".
 */
public class Initials {

	public static String getInitials(String name) {
		StringBuilder initials = new StringBuilder();
		if (name != null) {
			for (String word : name.trim().split("[\\s,.]+")) {
				if (word.length() > 0) {
					initials.append(Character.toUpperCase(word.charAt(0)));
				}
			}
		}
		return initials.toString();
	}
}
