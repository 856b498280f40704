// Stand-in for the Polaris server's plug-in API: the agent answered with an OID outside the one asked for.
package com.cydavik.polaris.plugins.pdu.api.utils;

public class SnmpResultOutOfScopeException extends SnmpProtocolException {

	private static final long serialVersionUID = 1L;

	public SnmpResultOutOfScopeException(String errorKey) {
		super(errorKey);
	}
}
