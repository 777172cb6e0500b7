// Stand-in of the host server: the choice of a file icon by extension.
package com.belrorel.core.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class IconSelector {

	private static final String GENERIC = "generic.png";

	private static final Map<String, String> icons = new HashMap<String, String>();

	static {
		put("pdf.png", "pdf");
		put("word.png", "doc", "docx", "odt", "rtf");
		put("excel.png", "xls", "xlsx", "ods", "csv");
		put("powerpoint.png", "ppt", "pptx", "odp");
		put("picture.png", "jpg", "jpeg", "png", "gif", "bmp", "tif", "tiff");
		put("text.png", "txt", "log");
		put("html.png", "htm", "html", "xml");
		put("zip.png", "zip", "rar", "7z", "gz", "tar");
		put("email.png", "eml", "msg");
	}

	private static void put(String icon, String... extensions) {
		for (String extension : extensions)
			icons.put(extension, icon);
	}

	/**
	 * The icon file name of the extension (case ignored), e.g. "pdf.png"; "generic.png" for an
	 * unknown or null extension
	 */
	public static String selectIcon(String extension) {
		if (extension == null)
			return GENERIC;
		return icons.getOrDefault(extension.trim().toLowerCase(Locale.ENGLISH), GENERIC);
	}
}
