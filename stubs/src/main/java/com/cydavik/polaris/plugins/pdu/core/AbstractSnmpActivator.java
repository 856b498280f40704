// Stand-in for the Polaris server's plug-in API: the bundle activator base that gives plug-ins their SNMP session.
package com.cydavik.polaris.plugins.pdu.core;

import org.osgi.framework.BundleActivator;

public abstract class AbstractSnmpActivator implements BundleActivator {

	private static AbstractSnmpActivator s_instance = null;

	private SnmpSessionManager m_sessionManager = null;

	/**
	 * @return the activated plug-in, or null before activation
	 */
	public static AbstractSnmpActivator getInstance() {
		return s_instance;
	}

	public SnmpSessionManager getSnmpSessionManager() {
		return m_sessionManager;
	}

	protected void activateSnmp() throws Exception {
		m_sessionManager = new SnmpSessionManager();
		s_instance = this;
	}

	protected void deactivateSnmp() throws Exception {
		if (m_sessionManager != null) {
			m_sessionManager.close();
			m_sessionManager = null;
		}
		if (s_instance == this) {
			s_instance = null;
		}
	}
}
