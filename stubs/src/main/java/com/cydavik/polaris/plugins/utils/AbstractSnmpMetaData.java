// Stand-in for the Polaris server's plug-in API: the base of a plug-in's SNMP renaming operations.
package com.cydavik.polaris.plugins.utils;

import com.cydavik.polaris.plugins.pdu.api.PluginApiActionException;
import com.cydavik.polaris.plugins.pdu.api.PluginApiPersistenceException;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;
import com.cydavik.polaris.plugins.pdu.api.utils.SnmpUtils;

public abstract class AbstractSnmpMetaData {

	private final SnmpUtils m_snmpUtils;

	public AbstractSnmpMetaData(SnmpUtils snmpUtils, String logCategory) {
		m_snmpUtils = snmpUtils;
	}

	public SnmpUtils getSnmpUtils() {
		return m_snmpUtils;
	}

	public abstract boolean setOutletName(Identity identity, int outletId, String newName)
			throws PluginApiPersistenceException, PluginApiActionException;

	public abstract boolean setEnvironmentalSensorName(Identity identity, String sensorType, int sensorId, String sensorName)
			throws PluginApiPersistenceException, PluginApiActionException;
}
