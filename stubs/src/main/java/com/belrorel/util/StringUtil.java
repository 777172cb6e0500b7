// Stand-in of the host server: its string utilities.
package com.belrorel.util;

public class StringUtil {

	/**
	 * Cuts src into pieces of tokenLength chars joined by the separator, e.g. ("1234567", '/', 3)
	 * gives "123/456/7"
	 */
	public static String split(String src, char separator, int tokenLength) {
		if (src == null || tokenLength <= 0)
			return src;

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < src.length(); i += tokenLength) {
			if (i > 0)
				sb.append(separator);
			sb.append(src, i, Math.min(i + tokenLength, src.length()));
		}
		return sb.toString();
	}
}
