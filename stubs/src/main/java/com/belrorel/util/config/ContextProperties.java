// Stand-in of the host server: its settings, the defaults of /context.properties overlaid by
// the file context.properties in the data folder and by the system properties. Values may refer
// to other keys as ${key}.
package com.belrorel.util.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.springframework.util.PropertyPlaceholderHelper;

public class ContextProperties extends Properties {

	private static final long serialVersionUID = 1L;

	private static final PropertyPlaceholderHelper PLACEHOLDERS = new PropertyPlaceholderHelper("${", "}");

	public ContextProperties() throws IOException {
		try (InputStream in = ContextProperties.class.getResourceAsStream("/context.properties")) {
			load(in);
		}
		File file = getFile();
		if (file.exists())
			try (InputStream in = new FileInputStream(file)) {
				load(in);
			}
	}

	private File getFile() {
		return new File(getProperty("conf.datadir"), "context.properties");
	}

	@Override
	public String getProperty(String key) {
		String value = System.getProperty(key, super.getProperty(key));
		return value != null ? PLACEHOLDERS.replacePlaceholders(value, this::getProperty) : null;
	}

	public int getInt(String key, int defaultValue) {
		try {
			return Integer.parseInt(getProperty(key).trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Saves the settings in the data folder
	 */
	public void write() throws IOException {
		File file = getFile();
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			store(out, null);
		}
	}
}
