package com.zentetro.utils;

import java.util.Locale;

/**
 * Letter sections for English lists.
 */
public class EnglishUtils {

	public static final String[] INITIAL_ENGLISH_SECTION = { "A", "B", "C", "D", "E", "F", "G",
			"H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X",
			"Y", "Z" };

	/** Upper-case first letter of the value, or "#" when it is not A-Z. */
	public static String getEnglishChar(String value) {
		if (value == null || value.length() == 0) return "#";
		String first = value.substring(0, 1).toUpperCase(Locale.ENGLISH);
		char c = first.charAt(0);
		return (c >= 'A' && c <= 'Z') ? first : "#";
	}
}
