// Stand-in for the Polaris server's plug-in API: holds the PduDescriptorFactory the server installs.
package com.cydavik.polaris.plugins.pdu.api;

public abstract class AbstractPduDescriptorFactory implements PduDescriptorFactory {

	private static PduDescriptorFactory s_instance = null;

	public static PduDescriptorFactory getInstance() {
		return s_instance;
	}

	public static void setInstance(PduDescriptorFactory instance) {
		s_instance = instance;
	}
}
