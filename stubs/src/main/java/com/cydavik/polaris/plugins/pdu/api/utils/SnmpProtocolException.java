// Stand-in for the Polaris server's plug-in API: an SNMP failure; the message is an error key (see SnmpErrorUtils).
package com.cydavik.polaris.plugins.pdu.api.utils;

public class SnmpProtocolException extends Exception {

	private static final long serialVersionUID = 1L;

	public SnmpProtocolException(String errorKey) {
		super(errorKey);
	}
}
