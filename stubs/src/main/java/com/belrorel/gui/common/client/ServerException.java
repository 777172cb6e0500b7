// Stand-in of the host server: the error the GUI services report.
package com.belrorel.gui.common.client;

public class ServerException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServerException(String message) {
		super(message);
	}
}
