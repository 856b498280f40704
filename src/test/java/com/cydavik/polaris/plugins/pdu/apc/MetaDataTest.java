/*
 * Checks MetaData's renaming of outlets and environmental sensors against simulated devices. It
 * covers which names and indexes are refused before any request, which writes return false, and
 * how missing credentials show up. Outlet renaming throws when credentials are missing, while
 * sensor renaming only returns false.
 */
package com.cydavik.polaris.plugins.pdu.apc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydavik.polaris.plugins.pdu.api.PluginApiPersistenceException;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;

import org.junit.Test;

/**
 * Renaming's checks and failures.
 */
public class MetaDataTest extends PluginTestCase {

	@Test
	public void outletNameRules() throws Exception {
		Identity identity = pdu("ap7920.walk", null, "AP7920");
		// Twenty characters is the longest accepted name. Twenty-one characters are refused, and
		// so are outlet ids 0 and 100.
		assertTrue(new MetaData().setOutletName(identity, 1, "twenty-characters-ok"));
		for (Object[] refused : new Object[][] {{1, "twenty-one-characters"}, {0, "web"}, {100, "web"}}) {
			try {
				new MetaData().setOutletName(identity, (Integer) refused[0], (String) refused[1]);
				fail("accepted " + refused[0] + " " + refused[1]);
			} catch (IllegalArgumentException expected) {
				// refused before any SNMP request
			}
		}
		// Reading the name back from the device shows that the 20-character write landed, and that
		// the refused calls did not overwrite it.
		assertEquals("twenty-characters-ok", deviceValue("1.3.6.1.4.1.318.1.1.4.5.2.1.3.1"));
		// Outlet 9 passes the argument checks, but the AP7920 walk has only eight outlets, so the
		// call returns false instead of throwing.
		assertFalse(new MetaData().setOutletName(identity, 9, "web"));
		// An empty community counts as no credentials.
		System.setProperty("polaris.snmp.community", "");
		try {
			new MetaData().setOutletName(identity, 1, "web");
			fail("renamed without credentials");
		} catch (PluginApiPersistenceException expected) {
			// no credentials
		}
	}

	@Test
	public void sensorRenameFailsBeyondTheRowsOrWithoutTheTableOrCredentials() throws Exception {
		// Index 3 is past the two probes of the ems walk, and index 4 is past the probes of device
		// 2 in the ap8853 walk.
		assertFalse(new MetaData().setEnvironmentalSensorName(pdu("ems.walk", null, "AP9340"), "temperature", 3, "x"));
		assertFalse(new MetaData().setEnvironmentalSensorName(pdu("ap8853.walk", 2, "AP8886"), "temperature", 4, "x"));
		// The UPS walk has no sensor name table, so even index 1 fails.
		Identity ups = pdu("ups.walk", null, "Symmetra PX 40kW");
		assertFalse(new MetaData().setEnvironmentalSensorName(ups, "temperature", 1, "x"));
		System.setProperty("polaris.snmp.community", "");
		assertFalse(new MetaData().setEnvironmentalSensorName(pdu("ems.walk", null, "AP9340"), "temperature", 1, "x"));
		// None of the failed calls changed the first sensor's name on the device.
		assertEquals("Rack Inlet", deviceValue("1.3.6.1.4.1.318.1.1.10.3.7.1.1.2.1"));
	}
}
