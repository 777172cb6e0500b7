// Stand-in of the host server: its tag utilities.
package com.belrorel.util;

import java.util.LinkedHashSet;
import java.util.Set;

public class TagUtil {

	/**
	 * Splits the words on commas, trims them and drops the empty ones, keeping their order. The
	 * stand-in applies no per-tenant tag rules, so tenantName is not used.
	 */
	public static Set<String> extractTags(String tenantName, String words) {
		Set<String> tags = new LinkedHashSet<String>();
		if (words == null)
			return tags;

		for (String word : words.split(",")) {
			String tag = word.trim();
			if (!tag.isEmpty())
				tags.add(tag);
		}
		return tags;
	}
}
