// Stand-in of the host server: a language, as a wrapper of its locale.
package com.belrorel.core.i18n;

import java.util.Locale;

public class Language {

	private final Locale locale;

	public Language(Locale locale) {
		this.locale = locale;
	}

	public Locale getLocale() {
		return locale;
	}

	/**
	 * The name of the language in the default locale, e.g. "German" for "de" in an English
	 * environment
	 */
	public String getDisplayLanguage() {
		return locale.getDisplayLanguage();
	}
}
