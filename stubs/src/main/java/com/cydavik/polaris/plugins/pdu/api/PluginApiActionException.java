// Stand-in for the Polaris server's plug-in API.
package com.cydavik.polaris.plugins.pdu.api;

public class PluginApiActionException extends Exception {

	private static final long serialVersionUID = 1L;

	public PluginApiActionException(String message) {
		super(message);
	}

	public PluginApiActionException(String message, Throwable cause) {
		super(message, cause);
	}
}
