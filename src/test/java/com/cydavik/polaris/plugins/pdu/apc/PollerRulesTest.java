package com.cydavik.polaris.plugins.pdu.apc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cydavik.polaris.data.pdudescriptor.EnvironmentalProbe;
import com.cydavik.polaris.data.pdudescriptor.Inlet;
import com.cydavik.polaris.data.pdudescriptor.PduDescriptor;
import com.cydavik.polaris.data.pdudescriptor.types.OperationalStatusTypes;
import com.cydavik.polaris.plugins.pdu.api.data.Constants.PollStatusEnum;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;

import org.junit.Test;

/**
 * The rules the polls and the descriptor build rest on.
 */
public class PollerRulesTest extends PluginTestCase {

	@Test
	public void rackPduWithoutUnitPowerIsDegraded() throws Exception {
		device("ap7920.walk", walk -> walk.replaceAll("(?m)^\\.1\\.3\\.6\\.1\\.4\\.1\\.318\\.1\\.1\\.12\\.1\\.16\\.0 .*\n", ""));
		PduDescriptor descriptor = new Poller().doPoll(m_identities.register(IP, null, "AP7920")).getPduDescriptor();
		assertEquals(OperationalStatusTypes.DEGRADED, descriptor.getUnit().getOperationalStatus());
		Inlet inlet = descriptor.getInlets().getInlet().get(0);
		assertNull(inlet.getMeters().getActivePowerMeter());
		assertEquals(1234, reading(inlet.getMeters().getApparentPowerMeter()), 1e-9);
	}

	@Test
	public void rackPduPolesFollowItsPhaseCount() throws Exception {
		String load2 = "\n.1.3.6.1.4.1.318.1.1.12.2.3.1.1.2.2 = Gauge32: 40\n";
		device("ap7920.walk", walk -> walk + load2);
		assertEquals(2, poles(new Poller().doPoll(m_identities.register(IP, null, "AP7920")).getPduDescriptor()));
		device("ap7920.walk", walk -> walk.replace("12.2.1.2.0 = INTEGER: 1", "12.2.1.2.0 = INTEGER: 2") + load2);
		PduDescriptor descriptor = new Poller().doPoll(m_identities.register(IP, null, "AP7920")).getPduDescriptor();
		assertEquals(3, poles(descriptor));
		assertEquals(4.0, reading(descriptor.getInlets().getInlet().get(0).getPoles().getPole().get(1).getMeters().getCurrentMeter()), 1e-9);
	}

	@Test
	public void upsOnBypassCurrentIsInMaintenanceMode() throws Exception {
		device("ups.walk", walk -> walk.replace("6.2.1.1 = INTEGER: 0", "6.2.1.1 = INTEGER: 100")
				.replace("6.2.1.2 = INTEGER: 0", "6.2.1.2 = INTEGER: 110").replace("6.2.1.3 = INTEGER: 0", "6.2.1.3 = INTEGER: 120"));
		PduDescriptor descriptor = new Poller().doPoll(m_identities.register(IP, null, "Symmetra PX 40kW")).getPduDescriptor();
		Inlet inlet = descriptor.getInlets().getInlet().get(0);
		// 10 A x 231 V + 11 A x 230 V + 12 A x 230 V on bypass
		assertEquals(7600, reading(inlet.getMeters().getApparentPowerMeter()), 1e-6);
		assertEquals(10.0, reading(inlet.getPoles().getPole().get(0).getMeters().getCurrentMeter()), 1e-9);
	}

	@Test
	public void pollFailsWithoutModelCredentialsOrSupportedProduct() throws Exception {
		Identity withoutModel = pdu("ap7920.walk", null, null);
		assertEquals(PollStatusEnum.Failed, new Poller().doPoll(withoutModel).getPollStatus());
		Identity identity = m_identities.register(IP, null, "AP7920");
		System.setProperty("polaris.snmp.community", "");
		assertEquals(PollStatusEnum.Failed_NoCredentials, new Poller().doPoll(identity).getPollStatus());
		System.clearProperty("polaris.snmp.community");
		device("ap7920.walk", sysObjectId("1.3.6.1.4.1.318.1.3.7"));
		assertEquals(PollStatusEnum.Failed, new Poller().doPoll(identity).getPollStatus());
	}

	@Test
	public void rpdu2DescriptorHoldsOnlyItsOwnProbes() throws Exception {
		PduDescriptor descriptor = new Poller().getDynamicPduDescriptor("AP8886", pdu("ap8853.walk", 2, "AP8886"));
		EnvironmentalProbe probe = descriptor.getEnvironmentalProbes().getEnvironmentalProbe(1);
		assertEquals(3, probe.getOrdinal());
		assertEquals("Right Exhaust", probe.getName());
		assertEquals(4, poles(descriptor));
	}

	private static int poles(PduDescriptor descriptor) {
		return descriptor.getInlets().getInlet().get(0).getPoles().getPole().size();
	}
}
