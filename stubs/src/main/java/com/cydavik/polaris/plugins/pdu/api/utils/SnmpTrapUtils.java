// Stand-in for the Polaris server's plug-in API: helpers for received traps.
package com.cydavik.polaris.plugins.pdu.api.utils;

import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public class SnmpTrapUtils {

	/**
	 * @return the value of snmpTrapOID.0 as text, or null where the trap has none
	 */
	public static String getSnmpV2TrapIdentifier(VariableBinding[] varbinds) {
		Variable trapOid = SnmpUtils.getVariableFromArray(varbinds, SnmpConstants.snmpTrapOID);
		return trapOid == null ? null : trapOid.toString();
	}
}
