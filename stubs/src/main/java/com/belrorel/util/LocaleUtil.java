// Stand-in of the host server: its locale utilities.
package com.belrorel.util;

import java.util.Locale;

public class LocaleUtil {

	/**
	 * Makes a locale of "en", "en_US" or "en_US_variant"; null or empty gives English
	 */
	public static Locale toLocale(String str) {
		if (str == null || str.trim().isEmpty())
			return Locale.ENGLISH;

		String[] parts = str.trim().split("_", 3);
		if (parts.length == 1)
			return new Locale(parts[0]);
		else if (parts.length == 2)
			return new Locale(parts[0], parts[1]);
		else
			return new Locale(parts[0], parts[1], parts[2]);
	}
}
