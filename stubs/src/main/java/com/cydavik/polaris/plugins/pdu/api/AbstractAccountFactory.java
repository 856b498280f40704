// Stand-in for the Polaris server's plug-in API: holds the AccountFactory the server installs.
package com.cydavik.polaris.plugins.pdu.api;

public abstract class AbstractAccountFactory implements AccountFactory {

	private static AccountFactory s_instance = null;

	public static AccountFactory getInstance() {
		return s_instance;
	}

	public static void setInstance(AccountFactory instance) {
		s_instance = instance;
	}
}
