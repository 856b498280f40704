// Stand-in for the Polaris server's plug-in API: shared SNMP constants.
package com.cydavik.polaris.plugins.pdu.api.utils;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class SnmpApiConstants {

	/**
	 * MIB-II system group OIDs without the .0 instance, read with GETNEXT.
	 */
	public static final VariableBinding VB_SYSDESC = new VariableBinding(new OID("1.3.6.1.2.1.1.1"));
	public static final VariableBinding VB_SYSOBJECTID = new VariableBinding(new OID("1.3.6.1.2.1.1.2"));
	public static final VariableBinding VB_SYSCONTACT = new VariableBinding(new OID("1.3.6.1.2.1.1.4"));
	public static final VariableBinding VB_SYSNAME = new VariableBinding(new OID("1.3.6.1.2.1.1.5"));
	public static final VariableBinding VB_SYSLOCATION = new VariableBinding(new OID("1.3.6.1.2.1.1.6"));

	public enum RequestType { SNMP_READ, SNMP_WRITE }
}
