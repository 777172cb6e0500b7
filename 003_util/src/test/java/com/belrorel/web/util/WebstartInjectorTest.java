package com.belrorel.web.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebstartInjectorTest {

	@Test
	void injectAddsConfigurationAndLogSettings(@TempDir Path dir) throws Exception {
		File src = dir.resolve("app.jar").toFile();
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(src))) {
			jar.putNextEntry(new JarEntry("Main.class"));
			jar.write(new byte[] { 1, 2, 3 });
			jar.closeEntry();
		}
		Properties config = new Properties();
		config.setProperty("server.url", "http://localhost:8080");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		WebstartInjector.inject(src, config, out, "viewer");

		File result = dir.resolve("out.jar").toFile();
		Files.write(result.toPath(), out.toByteArray());
		try (JarFile jar = new JarFile(result)) {
			assertNotNull(jar.getEntry("Main.class"));
			Properties injected = new Properties();
			injected.load(jar.getInputStream(jar.getEntry("ldconfig.properties")));
			assertEquals("http://localhost:8080", injected.getProperty("server.url"));
			Properties log4j = new Properties();
			log4j.load(jar.getInputStream(jar.getEntry("log4j.properties")));
			assertEquals("viewer.log", log4j.getProperty("log4j.appender.file.File"));
		}
		// the template jar is left as it was
		try (JarFile jar = new JarFile(src)) {
			assertEquals(1, jar.size());
		}
	}
}
