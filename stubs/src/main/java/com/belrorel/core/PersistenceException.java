// Stand-in of the host server: the error of the persistence layer.
package com.belrorel.core;

public class PersistenceException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Also a property of its own, that a SOAP fault carries to the client
	 */
	private String message;

	public PersistenceException(String message) {
		super(message);
		this.message = message;
	}

	public PersistenceException(String message, Throwable cause) {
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
