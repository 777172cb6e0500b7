// Stand-in of the host server: the labels of the user interface.
package com.belrorel.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.belrorel.util.LocaleUtil;

/**
 * Labels of the bundle i18n/messages; a missing label gives the key itself.
 */
public class I18N {

	private static final String BUNDLE = "i18n/messages";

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
			return ResourceBundle.getBundle(BUNDLE, locale != null ? locale : Locale.ENGLISH).getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}
}
