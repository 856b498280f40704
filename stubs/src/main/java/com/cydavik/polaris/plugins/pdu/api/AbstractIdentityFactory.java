// Stand-in for the Polaris server's plug-in API: holds the IdentityFactory the server installs.
package com.cydavik.polaris.plugins.pdu.api;

public abstract class AbstractIdentityFactory implements IdentityFactory {

	private static IdentityFactory s_instance = null;

	public static IdentityFactory getInstance() {
		return s_instance;
	}

	public static void setInstance(IdentityFactory instance) {
		s_instance = instance;
	}
}
