// Stand-in of the host server: its run level, which here enables every aspect.
package com.belrorel.core;

public class RunLevel {

	private static final RunLevel DEFAULT = new RunLevel();

	public static RunLevel current() {
		return DEFAULT;
	}

	public boolean aspectEnabled(String aspect) {
		return true;
	}
}
