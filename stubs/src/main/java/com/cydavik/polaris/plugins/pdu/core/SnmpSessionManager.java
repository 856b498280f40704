// Stand-in for the Polaris server's plug-in API: owns the plug-in's one SNMP session.
package com.cydavik.polaris.plugins.pdu.core;

import java.io.IOException;

import org.snmp4j.Snmp;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpSessionManager {

	private final Snmp m_snmp;

	/**
	 * Opens a listening SNMP session over UDP.
	 */
	public SnmpSessionManager() throws IOException {
		m_snmp = new Snmp(new DefaultUdpTransportMapping());
		m_snmp.listen();
	}

	public Snmp getSnmpSession() {
		return m_snmp;
	}

	public void close() throws IOException {
		m_snmp.close();
	}
}
