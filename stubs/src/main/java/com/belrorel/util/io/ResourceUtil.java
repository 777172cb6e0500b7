// Stand-in of the host server: its classpath resource utilities.
package com.belrorel.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ResourceUtil {

	/**
	 * Reads a classpath resource as UTF-8 text; the name is taken from the classpath root, with
	 * or without a leading "/"
	 */
	public static String readAsString(String resourceName) throws IOException {
		String name = resourceName.startsWith("/") ? resourceName : "/" + resourceName;
		try (InputStream in = ResourceUtil.class.getResourceAsStream(name)) {
			if (in == null)
				throw new IOException("Resource not found: " + resourceName);
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
