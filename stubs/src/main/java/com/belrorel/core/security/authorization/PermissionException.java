// Stand-in of the host server: the error of a missing permission.
package com.belrorel.core.security.authorization;

public class PermissionException extends Exception {

	private static final long serialVersionUID = 1L;

	public PermissionException(String message) {
		super(message);
	}
}
