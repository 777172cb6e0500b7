// Stand-in of the host server: the signal to stop the current processing.
package com.belrorel.util.exception;

public class StopException extends Exception {

	private static final long serialVersionUID = 1L;

	public StopException() {
		super();
	}

	public StopException(String message) {
		super(message);
	}
}
