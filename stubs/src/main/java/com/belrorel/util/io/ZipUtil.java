// Stand-in of the host server: its zip utilities, on the JDK's zip support.
package com.belrorel.util.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtil implements AutoCloseable {

	/**
	 * Adds an entry to an existing zip file, replacing an entry of the same name
	 */
	public static void addEntry(File zip, String entryName, InputStream content) throws IOException {
		try (FileSystem fs = FileSystems.newFileSystem(URI.create("jar:" + zip.toURI()), java.util.Map.of())) {
			Files.copy(content, fs.getPath(entryName), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Writes a zip in dest that holds the src file as its only entry, named as the file
	 */
	public void zipFile(File src, File dest) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(dest.toPath()))) {
			out.putNextEntry(new ZipEntry(src.getName()));
			Files.copy(src.toPath(), out);
			out.closeEntry();
		}
	}

	public byte[] getEntryBytes(File zip, String entry) throws IOException {
		try (ZipFile zipFile = new ZipFile(zip)) {
			ZipEntry zipEntry = zipFile.getEntry(entry);
			if (zipEntry == null)
				throw new IOException("Entry " + entry + " not found in " + zip.getPath());
			try (InputStream in = zipFile.getInputStream(zipEntry)) {
				return in.readAllBytes();
			}
		}
	}

	@Override
	public void close() {
		// nothing is kept open between calls
	}
}
