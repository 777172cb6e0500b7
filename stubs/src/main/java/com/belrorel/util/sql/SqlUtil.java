// Stand-in of the host server: its SQL utilities.
package com.belrorel.util.sql;

public class SqlUtil {

	/**
	 * Doubles the single quotes, so the text fits in an SQL string literal; null stays null
	 */
	public static String doubleQuotes(String text) {
		if (text == null)
			return null;
		return text.replace("'", "''");
	}
}
