// Stand-in of the host server: the error of a web service call.
package com.belrorel.webservice;

public class WebserviceException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Also a property of its own, that a SOAP fault carries to the client
	 */
	private String message;

	/**
	 * The one a SOAP client builds the error with
	 */
	public WebserviceException(String message) {
		this(message, null);
	}

	public WebserviceException(String message, Throwable cause) {
		super(message, cause);
		this.message = message;
	}

	@Override
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
