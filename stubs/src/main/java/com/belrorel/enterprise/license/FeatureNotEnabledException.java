// Stand-in of the host server: the error of a feature the licence does not enable.
package com.belrorel.enterprise.license;

public class FeatureNotEnabledException extends Exception {

	private static final long serialVersionUID = 1L;

	public FeatureNotEnabledException() {
		super();
	}
}
