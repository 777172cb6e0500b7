// Stand-in of the host server: its file utilities, on commons-io and the JDK.
package com.belrorel.util.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;

public class FileUtil {

	/**
	 * SHA-256 of the file's content in hex, or null when it cannot be read
	 */
	public static String computeDigest(File file) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return HexFormat.of().formatHex(digest.digest(Files.readAllBytes(file.toPath())));
		} catch (Exception e) {
			return null;
		}
	}

	public static void copyFile(File source, File target) throws IOException {
		FileUtils.copyFile(source, target);
	}

	public static void copyResource(String classpath, File out) throws IOException {
		try (InputStream in = FileUtil.class.getResourceAsStream(classpath.startsWith("/") ? classpath : "/" + classpath)) {
			if (in == null)
				throw new IOException("Resource not found: " + classpath);
			FileUtils.copyInputStreamToFile(in, out);
		}
	}

	public static File createTempFile(String prefix, String suffix) throws IOException {
		return File.createTempFile(prefix, suffix);
	}

	public static String getBaseName(String fileName) {
		return FilenameUtils.getBaseName(fileName);
	}

	public static String getExtension(String fileName) {
		return FilenameUtils.getExtension(fileName);
	}

	public static long getFolderSize(File folder) {
		return FileUtils.sizeOfDirectory(folder);
	}

	/**
	 * The file name part of a "/" separated path: "a/b/c.txt" gives "c.txt"
	 */
	public static String getName(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * The folder part of a "/" separated path with its trailing "/": "a/b/c.txt" gives "a/b/" and
	 * "c.txt" gives ""
	 */
	public static String getPath(String path) {
		return path.substring(0, path.lastIndexOf('/') + 1);
	}

	/**
	 * Tells if a file name matches one of the comma separated wildcards of includes (all names
	 * when empty) and none of excludes
	 */
	public static boolean matches(String str, String includes, String excludes) {
		return (includes == null || includes.isBlank() || matchesAny(str, includes)) && !matchesAny(str, excludes);
	}

	private static boolean matchesAny(String str, String patterns) {
		if (patterns != null)
			for (String pattern : patterns.split(","))
				if (!pattern.isBlank() && FilenameUtils.wildcardMatch(str, pattern.trim(), IOCase.INSENSITIVE))
					return true;
		return false;
	}

	public static void strongDelete(File file) {
		if (file != null)
			FileUtils.deleteQuietly(file);
	}

	public static void writeFile(InputStream in, String filepath) throws IOException {
		FileUtils.copyInputStreamToFile(in, new File(filepath));
	}

	public static String getDisplaySize(long size, String language) {
		return FileUtils.byteCountToDisplaySize(size);
	}
}
