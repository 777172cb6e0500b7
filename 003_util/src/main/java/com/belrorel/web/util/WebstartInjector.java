package com.belrorel.web.util;

import com.belrorel.util.io.FileUtil;
import com.belrorel.util.io.ZipUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebstartInjector {

	private static final Logger log = LoggerFactory.getLogger(WebstartInjector.class);

	/**
	 * Creates the application JAR injecting the configuration within it
	 * 
	 * @param srcJar The template application JAR
	 * @param config The configuration parameters to inject
	 * @param output Where to write the injected content
	 * @param appFilename The name of the application
	 * 
	 * @throws Exception An error occurred
	 */
	public static void inject(File srcJar, Properties config, OutputStream output, String appFilename)
			throws Exception {
		// Entries are added to a temporary copy so srcJar itself is never altered; the copy is
		// deleted whatever happens.
		File tmpJar = File.createTempFile("webstart", ".jar");

		try {
			FileUtil.copyFile(srcJar, tmpJar);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			config.store(bos, null);
			ByteArrayInputStream content = new ByteArrayInputStream(bos.toByteArray());
			ZipUtil.addEntry(tmpJar, "ldconfig.properties", content);
			bos.flush();
			bos.close();

			Properties log4j = new Properties();
			try (InputStream in = WebstartInjector.class.getResourceAsStream("/log4j-webstart.properties")) {
				log4j.load(in);
			}
			// The log file is named after the application, e.g. "app" gives "app.log".
			log4j.setProperty("log4j.appender.file.File", appFilename + ".log");
			bos = new ByteArrayOutputStream();
			log4j.store(bos, "");
			content = new ByteArrayInputStream(bos.toByteArray());
			ZipUtil.addEntry(tmpJar, "log4j.properties", content);
			bos.flush();
			bos.close();

			// The JAR is streamed only after both entries are added.
			try (FileInputStream fis = new FileInputStream(tmpJar)) {
				IOUtils.copy(fis, output);
			}
		} catch (Throwable t) {
			// Any failure, including a missing log4j template, is logged and rethrown to the caller.
			log.error(t.getMessage(), t);
			throw t;
		} finally {
			FileUtils.deleteQuietly(tmpJar);
		}
	}
}
