// Stand-in of the host server: the signal to skip the current item.
package com.belrorel.util.exception;

public class SkipException extends Exception {

	private static final long serialVersionUID = 1L;

	public SkipException() {
		super();
	}

	public SkipException(String message) {
		super(message);
	}
}
