// Stand-in of the host server: the error of a web service call.
package com.belrorel.webservice;

public class WebserviceException extends Exception {

	private static final long serialVersionUID = 1L;

	public WebserviceException(String message, Throwable cause) {
		super(message, cause);
	}
}
