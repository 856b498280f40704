// Stand-in for the Polaris server's plug-in API: outlet power control.
package com.cydavik.polaris.plugins.pdu.core;

import com.cydavik.polaris.plugins.pdu.api.PluginApiActionException;
import com.cydavik.polaris.plugins.pdu.api.PluginApiPersistenceException;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;

public interface IPduPowerControl {

	/**
	 * @param requestedState 0 off, 1 on, 2 cycle
	 */
	void doOutletStateChange(Identity identity, int outletId, int requestedState)
			throws PluginApiPersistenceException, PluginApiActionException;
}
