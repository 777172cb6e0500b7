// Stand-in of the host server: the error of a plug-in's installation.
package com.belrorel.util.plugin;

public class PluginException extends Exception {

	private static final long serialVersionUID = 1L;

	public PluginException(String message) {
		super(message);
	}
}
