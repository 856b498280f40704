// Stand-in for the Polaris server's plug-in API: a handle on one registered PDU.
package com.cydavik.polaris.plugins.pdu.api.data;

public class Identity {

	private final int m_pduHandle;

	public Identity(int pduHandle) {
		m_pduHandle = pduHandle;
	}

	public int getPduHandle() {
		return m_pduHandle;
	}

	@Override
	public String toString() {
		return "PDU#" + m_pduHandle;
	}
}
