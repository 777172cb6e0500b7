// Stand-in of the host server: the licence manager, which refuses every feature.
package com.logicalobjects.jlicense.license;

public class LicenseManager {

	private static final LicenseManager instance = new LicenseManager();

	private LicenseManager() {
	}

	public static LicenseManager getInstance() {
		return instance;
	}

	/**
	 * Always false: the stand-in holds no licence, so no feature is enabled
	 */
	public boolean isEnabled(String feature) {
		return false;
	}
}
