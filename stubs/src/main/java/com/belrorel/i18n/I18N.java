// Stand-in of the host server: the labels of the user interface.
package com.belrorel.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import com.belrorel.util.LocaleUtil;

/**
 * Labels of the bundle i18n/messages (UTF-8 properties); a missing label gives the key itself.
 */
public class I18N {

	private static final String BUNDLE = "i18n/messages";

	/**
	 * Reads the properties files as UTF-8
	 */
	private static final ResourceBundle.Control UTF8_CONTROL = new ResourceBundle.Control() {

		@Override
		public List<String> getFormats(String baseName) {
			return ResourceBundle.Control.FORMAT_PROPERTIES;
		}

		@Override
		public Locale getFallbackLocale(String baseName, Locale locale) {
			return null;
		}

		@Override
		public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader,
				boolean reload) throws IOException {
			String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
			try (InputStream in = loader.getResourceAsStream(resourceName)) {
				if (in == null)
					return null;
				return new PropertyResourceBundle(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		}
	};

	public static String message(String key, Locale locale) {
		String label = label(key, locale);
		return label != null ? label : key;
	}

	public static String message(String key, String locale) {
		return message(key, LocaleUtil.toLocale(locale));
	}

	/**
	 * The label formatted with MessageFormat and the params
	 */
	public static String message(String key, Locale locale, Object... params) {
		String label = label(key, locale);
		if (label == null)
			return key;
		return new MessageFormat(label, locale != null ? locale : Locale.ENGLISH).format(params);
	}

	private static String label(String key, Locale locale) {
		if (key == null)
			return null;
		try {
			ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE, locale != null ? locale : Locale.ENGLISH,
					I18N.class.getClassLoader(), UTF8_CONTROL);
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}
}
