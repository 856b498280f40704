/*
 * Pins the rules that polls and descriptor builds follow when a device's data is partial or
 * unusual, each set up by editing a walk file before the device starts. The cases are missing unit
 * power, the phase count, UPS bypass current, server descriptors with more poles or breakers than
 * the device reports, and the poll's failure statuses. Several tests start a second device partway
 * through. The settings then point at the newest one, so later polls reach it.
 */
package com.cydavik.polaris.plugins.pdu.apc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cydavik.polaris.data.pdudescriptor.EnvironmentalProbe;
import com.cydavik.polaris.data.pdudescriptor.CircuitBreaker;
import com.cydavik.polaris.data.pdudescriptor.Inlet;
import com.cydavik.polaris.data.pdudescriptor.InletPole;
import com.cydavik.polaris.data.pdudescriptor.PduDescriptor;
import com.cydavik.polaris.data.pdudescriptor.types.OperationalStatusTypes;
import com.cydavik.polaris.plugins.pdu.api.data.Constants.PollStatusEnum;
import com.cydavik.polaris.plugins.pdu.api.AbstractPduDescriptorFactory;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

/**
 * The rules the polls and the descriptor build rest on.
 */
public class PollerRulesTest extends PluginTestCase {

	@Test
	public void rackPduWithoutUnitPowerIsDegraded() throws Exception {
		// Dropping the unit active power line leaves the active power meter null and marks the
		// unit DEGRADED. Apparent power still reads 1234.
		device("ap7920.walk", walk -> walk.replaceAll("(?m)^\\.1\\.3\\.6\\.1\\.4\\.1\\.318\\.1\\.1\\.12\\.1\\.16\\.0 .*\n", ""));
		PduDescriptor descriptor = new Poller().doPoll(m_identities.register(IP, null, "AP7920")).getPduDescriptor();
		assertEquals(OperationalStatusTypes.DEGRADED, descriptor.getUnit().getOperationalStatus());
		Inlet inlet = descriptor.getInlets().getInlet().get(0);
		assertNull(inlet.getMeters().getActivePowerMeter());
		assertEquals(1234, reading(inlet.getMeters().getApparentPowerMeter()), 1e-9);
	}

	@Test
	public void rackPduPolesFollowItsPhaseCount() throws Exception {
		// An extra load row at index 2 with a value of 40. With the walk's phase value of 1 the
		// poll yields two poles, and changing that value to 2 yields three.
		String load2 = "\n.1.3.6.1.4.1.318.1.1.12.2.3.1.1.2.2 = Gauge32: 40\n";
		device("ap7920.walk", walk -> walk + load2);
		assertEquals(2, poles(new Poller().doPoll(m_identities.register(IP, null, "AP7920")).getPduDescriptor()).size());
		device("ap7920.walk", walk -> walk.replace("12.2.1.2.0 = INTEGER: 1", "12.2.1.2.0 = INTEGER: 2") + load2);
		PduDescriptor descriptor = new Poller().doPoll(m_identities.register(IP, null, "AP7920")).getPduDescriptor();
		assertEquals(3, poles(descriptor).size());
		// The gauge of 40 is read as 4.0 A, so loads come in tenths of an amp, and it lands on
		// pole list position 1.
		assertEquals(4.0, reading(poles(descriptor).get(1).getMeters().getCurrentMeter()), 1e-9);
	}

	@Test
	public void upsOnBypassCurrentIsInMaintenanceMode() throws Exception {
		// Bypass currents of 100, 110 and 120 replace the zeros. Read in tenths, they become 10,
		// 11 and 12 A, and the power sum then uses them in place of the main phases.
		device("ups.walk", walk -> walk.replace("6.2.1.1 = INTEGER: 0", "6.2.1.1 = INTEGER: 100")
				.replace("6.2.1.2 = INTEGER: 0", "6.2.1.2 = INTEGER: 110").replace("6.2.1.3 = INTEGER: 0", "6.2.1.3 = INTEGER: 120"));
		PduDescriptor descriptor = new Poller().doPoll(m_identities.register(IP, null, "Symmetra PX 40kW")).getPduDescriptor();
		Inlet inlet = descriptor.getInlets().getInlet().get(0);
		// 10 A x 231 V + 11 A x 230 V + 12 A x 230 V on bypass
		assertEquals(7600, reading(inlet.getMeters().getApparentPowerMeter()), 1e-6);
		assertEquals(10.0, reading(inlet.getPoles().getPole().get(0).getMeters().getCurrentMeter()), 1e-9);
		// With the first bypass current as text and the others zero, the sum falls back to the
		// main phases, giving 14146.4.
		device("ups.walk", walk -> walk.replace("6.2.1.1 = INTEGER: 0", "6.2.1.1 = STRING: \"n/a\""));
		descriptor = new Poller().doPoll(m_identities.register(IP, null, "Symmetra PX 40kW")).getPduDescriptor();
		assertEquals(14146.4, reading(descriptor.getInlets().getInlet().get(0).getMeters().getApparentPowerMeter()), 1e-6);
	}

	@Test
	public void polesOfPhasesNotCollectedGetNoReading() throws Exception {
		// The server holds two-line descriptors for these models; the PDUs report one phase.
		Identity rackPdu = pdu("ap7920.walk", null, "AP7920");
		// The two-pole descriptor goes into the cache after the PDU is registered but before the
		// poll, and the poll builds on it.
		twoLineDescriptor("AP7920");
		List<InletPole> poles = poles(new Poller().doPoll(rackPdu).getPduDescriptor());
		assertEquals(5.2, reading(poles.get(0).getMeters().getCurrentMeter()), 1e-9);
		// The pole the device did not report keeps its meter, but its reading list stays empty.
		assertTrue(poles.get(1).getMeters().getCurrentMeter().getReadingValues().isEmpty());
		// Device 1 of the chained walk reports one phase at 1.8 A. Its second pole gets neither a
		// current nor a voltage reading.
		Identity chained = pdu("ap8853.walk", 1, "AP8853");
		twoLineDescriptor("AP8853");
		poles = poles(new Poller().doPoll(chained).getPduDescriptor());
		assertEquals(1.8, reading(poles.get(0).getMeters().getCurrentMeter()), 1e-9);
		assertTrue(poles.get(1).getMeters().getCurrentMeter().getReadingValues().isEmpty());
		assertTrue(poles.get(1).getMeters().getVoltageMeter().getReadingValues().isEmpty());
	}

	@Test
	public void rpdu2BreakersWithoutCollectedCurrentGetNoReading() throws Exception {
		// Device 2 counts four metered banks, and its second bank reports itself as bank 4.
		device("ap8853.walk", walk -> walk.replace("26.4.2.1.8.2 = INTEGER: 3", "26.4.2.1.8.2 = INTEGER: 4")
				.replace("26.8.2.1.3.4 = INTEGER: 2", "26.8.2.1.3.4 = INTEGER: 4"));
		// Four breakers follow the edited count. Positions 0 and 2 keep the readings of banks 1
		// and 3, while banks 2 and 4 both end up with empty current readings.
		PduDescriptor descriptor = new Poller().doPoll(m_identities.register(IP, 2, "AP8886")).getPduDescriptor();
		List<CircuitBreaker> breakers = descriptor.getCircuitBreakers().getCircuitBreaker();
		assertEquals(1.4, reading(breakers.get(0).getMeters().getCurrentMeter()), 1e-9);
		assertTrue(breakers.get(1).getMeters().getCurrentMeter().getReadingValues().isEmpty());
		assertEquals(1.2, reading(breakers.get(2).getMeters().getCurrentMeter()), 1e-9);
		assertTrue(breakers.get(3).getMeters().getCurrentMeter().getReadingValues().isEmpty());
	}

	@Test
	public void pollFailsWithoutModelCredentialsOrSupportedProduct() throws Exception {
		Identity withoutModel = pdu("ap7920.walk", null, null);
		// Without a model, the poll fails even though the device answers.
		assertEquals(PollStatusEnum.Failed, new Poller().doPoll(withoutModel).getPollStatus());
		Identity identity = m_identities.register(IP, null, "AP7920");
		// An empty community gives Failed_NoCredentials.
		System.setProperty("polaris.snmp.community", "");
		assertEquals(PollStatusEnum.Failed_NoCredentials, new Poller().doPoll(identity).getPollStatus());
		System.clearProperty("polaris.snmp.community");
		// This sysObjectID maps to product type 0, so the device answers but the poll fails.
		device("ap7920.walk", sysObjectId("1.3.6.1.4.1.318.1.3.7"));
		assertEquals(PollStatusEnum.Failed, new Poller().doPoll(identity).getPollStatus());
	}

	@Test
	public void rpdu2DescriptorHoldsOnlyItsOwnProbes() throws Exception {
		// The dynamic descriptor of device 2 holds only that device's probes, so list position 1
		// is ordinal 3. It also has four poles.
		PduDescriptor descriptor = new Poller().getDynamicPduDescriptor("AP8886", pdu("ap8853.walk", 2, "AP8886"));
		EnvironmentalProbe probe = descriptor.getEnvironmentalProbes().getEnvironmentalProbe(1);
		assertEquals(3, probe.getOrdinal());
		assertEquals("Right Exhaust", probe.getName());
		assertEquals(4, poles(descriptor).size());
	}

	private static void twoLineDescriptor(String model) {
		// %d is the ordinal, and %1$d reuses it for the label and the line, giving L1 and L2.
		String pole = "<pole><ordinal>%d</ordinal><label>L%1$d</label><line>L%1$d</line><meters><currentMeter/><voltageMeter/></meters></pole>";
		String xml = "<pduDescriptor><unit><manufacturer>APC</manufacturer><model>" + model + "</model><isDefaultModel>false</isDefaultModel></unit>"
				+ "<inlets><inlet><ordinal>1</ordinal><poles>" + String.format(pole, 1) + String.format(pole, 2) + "</poles></inlet></inlets></pduDescriptor>";
		// Replaces the factory's cached static descriptor for the model, which later polls of that
		// model build on.
		AbstractPduDescriptorFactory.getInstance().updateStaticPduDescriptorCacheFromStream(model, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	private static List<InletPole> poles(PduDescriptor descriptor) {
		// Poles of the first inlet. It throws when the descriptor has no inlets.
		return descriptor.getInlets().getInlet().get(0).getPoles().getPole();
	}
}
