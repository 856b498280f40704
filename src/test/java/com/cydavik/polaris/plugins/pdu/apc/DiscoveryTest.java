/*
 * Exercises discovery's failure paths and the product type that ApcDataCollector derives from a
 * device's sysObjectID, which both discovery and polling rely on. Each case rewrites the
 * sysObjectID line of a walk file and starts a fresh simulated device. The settings then point at
 * that device's port, so each query reaches the newest device. Every failure must report a status
 * and an operational status, and must leave the model name empty.
 */
package com.cydavik.polaris.plugins.pdu.apc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cydavik.polaris.data.pdudescriptor.types.OperationalStatusTypes;
import com.cydavik.polaris.plugins.pdu.api.data.Constants.DiscoverStatusEnum;
import com.cydavik.polaris.plugins.pdu.api.data.Credentials;
import com.cydavik.polaris.plugins.pdu.api.data.DiscoverResults;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;

import org.junit.Test;

/**
 * Discovery's failures, and the product type it and the poller rest on.
 */
public class DiscoveryTest extends PluginTestCase {

	@Test
	public void productTypeFromSysObjectId() throws Exception {
		// Pairs of sysObjectID and expected product type, where 0 means not supported. For
		// example, ...3.4 and ...3.4.5 both give 1, while ...3.4.6 gives 4, so a longer OID can
		// override what its prefix maps to.
		Object[][] cases = {{"1.3.6.1.4.1.318.1.3.4", 1}, {"1.3.6.1.4.1.318.1.3.4.5", 1}, {"1.3.6.1.4.1.318.1.3.4.6", 4},
				{"1.3.6.1.4.1.318.1.1.10.3.1", 2}, {"1.3.6.1.4.1.318.1.3.8.2", 2}, {"1.3.6.1.4.1.318.1.3.13.4", 3},
				{"1.3.6.1.4.1.318.1.3.23.1", 3}, {"1.3.6.1.4.1.318.1.3.5.1", 3}, {"1.3.6.1.4.1.318.1.3.7", 0},
				{"1.3.6.1.4.1.9.1.1", 0}};
		Credentials credentials = new Credentials("public");
		for (Object[] c : cases) {
			device("ap7920.walk", sysObjectId((String) c[0]));
			assertEquals((String) c[0], c[1], new ApcDataCollector().getProductType(IP, credentials));
		}
		silentPort();
		// A silent device gives -1, which is kept apart from 0 so that no answer is not confused
		// with an unknown product.
		assertEquals(-1, new ApcDataCollector().getProductType(IP, credentials));
	}

	@Test
	public void discoveryWithoutCredentialsOrContact() throws Exception {
		Identity identity = pdu("ap7920.walk", null, null);
		// An empty community counts as no credentials, so discovery fails with NOAUTH before
		// contacting the device.
		System.setProperty("polaris.snmp.community", "");
		assertResult(new Discovery().discover(identity, null), DiscoverStatusEnum.Failed_NoCredentials, OperationalStatusTypes.NOAUTH);
		System.clearProperty("polaris.snmp.community");
		// With the community restored but nothing answering, the result is a plain Failed with
		// NOCONTACT.
		silentPort();
		assertResult(new Discovery().discover(identity, null), DiscoverStatusEnum.Failed, OperationalStatusTypes.NOCONTACT);
	}

	@Test
	public void nonApcOrModelLessDeviceFailsWhileInContact() throws Exception {
		// Each case is a walk file, a sysObjectID and a proxy index or null. The cases are another
		// enterprise's OID, an OID that maps to product 0, and product type 4 at proxy index 3 of
		// the ap8853 walk. The device answers in all three, so the operational status stays OK
		// while discovery fails.
		String[][] cases = {{"ap7920.walk", "1.3.6.1.4.1.9.1.1", null}, {"ap7920.walk", "1.3.6.1.4.1.318.1.3.7", null},
				{"ap8853.walk", "1.3.6.1.4.1.318.1.3.4.6", "3"}};
		for (String[] c : cases) {
			device(c[0], sysObjectId(c[1]));
			Identity identity = m_identities.register(IP, c[2] == null ? null : Integer.valueOf(c[2]), null);
			assertResult(new Discovery().discover(identity, c[1]), DiscoverStatusEnum.Failed, OperationalStatusTypes.OK);
		}
	}

	/**
	 * Every failed discovery must also leave the model name null.
	 */
	private static void assertResult(DiscoverResults results, DiscoverStatusEnum status, OperationalStatusTypes operational) {
		assertEquals(status, results.getStatus());
		assertEquals(operational, results.getOperationalStatus());
		assertNull(results.getModelName());
	}
}
