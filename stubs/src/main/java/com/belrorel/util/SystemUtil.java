// Stand-in of the host server: its system utilities.
package com.belrorel.util;

import java.util.Locale;

public class SystemUtil {

	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("windows");
	}
}
