package com.icbc.by.util.string;

import java.util.regex.Pattern;

public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Splits on the literal separator; empty fields keep their place, so "a@@b@" gives a, "", b, "".
	 */
	public static String[] split(String s, String separator) {
		return s.split(Pattern.quote(separator), -1);
	}
}
