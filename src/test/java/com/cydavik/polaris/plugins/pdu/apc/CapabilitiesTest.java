/*
 * Checks two capability rules. Outlet power control is decided from the registered model.
 * Environmental sensor renaming is decided by querying the device, so it turns false when the
 * device stays silent or no community is set.
 */
package com.cydavik.polaris.plugins.pdu.apc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The model rule of outlet power control and the renaming probe.
 */
public class CapabilitiesTest extends PluginTestCase {

	@Test
	public void outletPowerControlOnlyForAp79xxModels() throws Exception {
		assertFalse(new Capabilities().supportsOutletPowerControl(pdu("ap8853.walk", 2, "AP8886")));
		// An identity with a null model and proxy index 1 is expected to pass, unlike the AP8886
		// just above.
		assertTrue(new Capabilities().supportsOutletPowerControl(m_identities.register(IP, 1, null)));
	}

	@Test
	public void sensorRenamingIsProbedOnTheDevice() throws Exception {
		assertTrue(new Capabilities().supportsEnvironmentalSensorRenaming(pdu("ems.walk", null, "AP9340")));
		assertTrue(new Capabilities().supportsEnvironmentalSensorRenaming(pdu("ap8853.walk", 2, "AP8886")));
		assertFalse(new Capabilities().supportsEnvironmentalSensorRenaming(pdu("ems.walk", null, "AP8853")));
		silentPort();
		assertFalse(new Capabilities().supportsEnvironmentalSensorRenaming(m_identities.register(IP, null, "AP9340")));
		System.setProperty("polaris.snmp.community", "");
		assertFalse(new Capabilities().supportsEnvironmentalSensorRenaming(pdu("ems.walk", null, "AP9340")));
	}
}
