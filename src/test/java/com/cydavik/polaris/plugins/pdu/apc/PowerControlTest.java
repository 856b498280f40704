/*
 * Checks that PowerControl refuses out-of-range outlets, unknown states and missing credentials
 * without writing to the device. It also checks that a refusal from the device becomes
 * PluginApiActionException.
 */
package com.cydavik.polaris.plugins.pdu.apc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.cydavik.polaris.plugins.pdu.api.PluginApiActionException;
import com.cydavik.polaris.plugins.pdu.api.PluginApiPersistenceException;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;

import org.junit.Test;

/**
 * Power control's refusals and failures.
 */
public class PowerControlTest extends PluginTestCase {

	@Test
	public void refusesOutletIdsOutsideOneTo99UnknownStatesAndMissingCredentials() throws Exception {
		Identity identity = pdu("ap7920.walk", null, "AP7920");
		// Ids 0 and 100 fall outside 1 to 99, and the message names the refused id.
		for (int outletId : new int[] {0, 100}) {
			try {
				new PowerControl().doOutletStateChange(identity, outletId, 1);
				fail("outlet " + outletId + " accepted");
			} catch (IllegalArgumentException expected) {
				assertEquals("Specified outlet id (" + outletId + ") is not supported", expected.getMessage());
			}
		}
		try {
			new PowerControl().doOutletStateChange(identity, 3, 5);
			fail("requested state 5 accepted");
		} catch (IllegalArgumentException expected) {
			// Outlet 3's command value is still 2, so state 5 was refused without a write.
			assertEquals("2", deviceValue("1.3.6.1.4.1.318.1.1.12.3.3.1.1.4.3"));
		}
		// An empty community throws PluginApiPersistenceException, and again the outlet is left as
		// it was.
		System.setProperty("polaris.snmp.community", "");
		try {
			new PowerControl().doOutletStateChange(identity, 3, 1);
			fail("switched without credentials");
		} catch (PluginApiPersistenceException expected) {
			assertEquals("2", deviceValue("1.3.6.1.4.1.318.1.1.12.3.3.1.1.4.3"));
		}
	}

	@Test
	public void outletTheDeviceRefusesFailsTheAction() throws Exception {
		Identity identity = pdu("ap7920.walk", null, "AP7920");
		try {
			// Outlet 9 is within range but missing from the eight-outlet walk. The device answers
			// with an error status, and that becomes the exception's message.
			new PowerControl().doOutletStateChange(identity, 9, 0);
			fail("outlet 9 switched");
		} catch (PluginApiActionException expected) {
			assertEquals("SNMP_ERROR_STATUS", expected.getMessage());
		}
	}
}
