/*
 * Runs each plug-in job end to end through the plug-in's own classes against simulated devices.
 * The jobs are activator start and stop, discovery, polls, static and dynamic descriptors, outlet
 * switching, renaming, capability answers and trap conversion. Each test starts a device from a
 * walk file under stubs/devices and registers an identity in the in-memory factory. It then
 * asserts on the returned descriptor, on values read back from the device over SNMP, or on the
 * produced event. Meter readings are compared through the last value each meter holds.
 */
package com.cydavik.polaris.plugins.pdu.apc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cydavik.polaris.data.db.event.Event;
import com.cydavik.polaris.data.db.event.EventConstants;
import com.cydavik.polaris.data.pdudescriptor.CircuitBreaker;
import com.cydavik.polaris.data.pdudescriptor.EnvironmentalProbe;
import com.cydavik.polaris.data.pdudescriptor.Inlet;
import com.cydavik.polaris.data.pdudescriptor.InletPole;
import com.cydavik.polaris.data.pdudescriptor.Outlet;
import com.cydavik.polaris.data.pdudescriptor.PduDescriptor;
import com.cydavik.polaris.data.pdudescriptor.Unit;
import com.cydavik.polaris.data.pdudescriptor.types.OperationalStatusTypes;
import com.cydavik.polaris.data.pdudescriptor.types.SensorStateType;
import com.cydavik.polaris.plugins.pdu.api.data.Constants;
import com.cydavik.polaris.plugins.pdu.api.data.Credentials;
import com.cydavik.polaris.plugins.pdu.api.data.DiscoverResults;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;
import com.cydavik.polaris.plugins.pdu.api.data.PollResults;

import java.util.List;

import org.junit.Test;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

/**
 * One test a job, each through the plug-in's own classes against a simulated device.
 */
public class PluginJobsTest extends PluginTestCase {

	/**
	 * Tolerance for readings compared as doubles. The UPS power sums use 1e-6 instead, because
	 * products of decimal currents and voltages carry more rounding error.
	 */
	private static final double DELTA = 1e-9;

	@Test
	public void startAndStopOpenAndCloseTheSharedSession() throws Exception {
		// The base class already started an activator. Stopping it must clear the singleton, and a
		// newly started activator must then become the instance.
		Activator.getInstance().stop(null);
		assertNull(Activator.getInstance());
		Activator activator = new Activator();
		activator.start(null);
		assertSame(activator, Activator.getInstance());
		// The session is kept before stop so that its transports can be inspected afterwards.
		Snmp session = activator.getSnmpSessionManager().getSnmpSession();
		pdu("ap7920.walk", null, null);
		// A product query through the new session proves the session works; the ap7920 walk
		// reports product type 1.
		assertEquals(1, new ApcDataCollector().getProductType(IP, new Credentials("public")));
		activator.stop(null);
		assertNull(Activator.getInstance());
		// Once stopped, no transport of the old session is still listening, so stop closes the
		// shared session and does not only drop the instance.
		for (TransportMapping<?> transport : session.getMessageDispatcher().getTransportMappings()) {
			assertFalse(transport.isListening());
		}
	}

	@Test
	public void discoveryReadsTheModelOfEachFamily() throws Exception {
		// Each row holds a walk file, a proxy index or null, and the model discovery must return.
		// The identities are registered without a model, so the model has to come from the device.
		String[][] cases = {{"ap7920.walk", null, "AP7920"}, {"ap8853.walk", "2", "AP8886"},
				{"ems.walk", null, "AP9340"}, {"ups.walk", null, "Symmetra PX 40kW"}};
		for (String[] c : cases) {
			Identity identity = pdu(c[0], c[1] == null ? null : Integer.valueOf(c[1]), null);
			Discovery discovery = new Discovery();
			// The same sysObjectID is passed for all four families, yet the models differ, so the
			// model returned follows the walk's contents.
			DiscoverResults results = discovery.discover(identity, "1.3.6.1.4.1.318.1.3.4.5");
			assertEquals(c[0], Constants.DiscoverStatusEnum.Success, results.getStatus());
			assertTrue(results.isSuccess());
			assertEquals(c[2], results.getModelName());
			assertEquals(OperationalStatusTypes.OK, results.getOperationalStatus());
		}
		// An OID that maps to product type 4 is supported, while the other enterprise's OID is
		// not.
		assertTrue(new Discovery().supportsSystemObjectId("1.3.6.1.4.1.318.1.3.4.6"));
		assertFalse(new Discovery().supportsSystemObjectId("1.3.6.1.4.1.9.1.1"));
	}

	@Test
	public void pollOfARackPdu() throws Exception {
		// Name, contact, location, description, firmware and serial come from the ap7920 walk. The
		// model is also exposed as the SNMP.ModelName property.
		PollResults results = new Poller().doPoll(pdu("ap7920.walk", null, "AP7920"));
		assertEquals(Constants.PollStatusEnum.Success, results.getPollStatus());
		Unit unit = results.getPduDescriptor().getUnit();
		assertEquals("AP7920", unit.getModel());
		assertEquals("rack12-pdu-a", unit.getName());
		assertEquals("noc@example.com", unit.getContact());
		assertEquals("DC1 Row 3 Rack 12", unit.getLocation());
		assertTrue(unit.getDescription().startsWith("APC Web/SNMP Management Card"));
		assertEquals("v3.7.3", unit.getFirmwareRevision());
		assertEquals("ZA1029012345", unit.getSerialNumber());
		assertEquals("SNMP.ModelName", unit.getProperty().get(0).getName());
		assertEquals("AP7920", unit.getProperty().get(0).getValue());
		assertEquals(IP, unit.getIpAddress());
		assertEquals(OperationalStatusTypes.OK, unit.getOperationalStatus());
		Inlet inlet = results.getPduDescriptor().getInlets().getInlet().get(0);
		assertEquals("I1", inlet.getLabel());
		assertEquals(1187, reading(inlet.getMeters().getActivePowerMeter()), DELTA);
		assertEquals(1234, reading(inlet.getMeters().getApparentPowerMeter()), DELTA);
		assertEquals(0.962, reading(inlet.getMeters().getPowerFactorMeter()), DELTA);
		// The single pole of this walk reads 5.2 A.
		assertEquals(5.2, reading(inlet.getPoles().getPole().get(0).getMeters().getCurrentMeter()), DELTA);
		List<Outlet> outlets = results.getPduDescriptor().getOutlets().getOutlet();
		assertEquals(8, outlets.size());
		// Outlets are listed in index order, so list position 2 is O3, whose switch reads OPEN,
		// while position 6 reads CLOSED.
		assertEquals("O3", outlets.get(2).getLabel());
		assertEquals("spare-03", outlets.get(2).getName());
		assertEquals(SensorStateType.OPEN, outlets.get(2).getSensors().getSwitchStateSensor().getState());
		assertEquals(SensorStateType.CLOSED, outlets.get(6).getSensors().getSwitchStateSensor().getState());
	}

	@Test
	public void pollOfAnRpdu2AtProxyIndexTwoReadsOnlyThatDevice() throws Exception {
		PollResults results = new Poller().doPoll(pdu("ap8853.walk", 2, "AP8886"));
		assertEquals(Constants.PollStatusEnum.Success, results.getPollStatus());
		PduDescriptor descriptor = results.getPduDescriptor();
		Unit unit = descriptor.getUnit();
		assertEquals("rack20-pdu-2", unit.getName());
		assertEquals("AP8886", unit.getProperty().get(0).getValue());
		assertEquals("5A1751E05678", unit.getSerialNumber());
		assertEquals(Integer.valueOf(2), unit.getProxyIndex());
		Inlet inlet = descriptor.getInlets().getInlet().get(0);
		assertEquals(1870, reading(inlet.getMeters().getActivePowerMeter()), DELTA);
		assertEquals(1870, reading(inlet.getMeters().getApparentPowerMeter()), DELTA);
		// Current and voltage of the three poles, in pole order.
		double[][] phases = {{2.7, 231}, {3.1, 229}, {2.4, 232}};
		for (int i = 0; i < 3; i++) {
			InletPole pole = inlet.getPoles().getPole().get(i);
			assertEquals(phases[i][0], reading(pole.getMeters().getCurrentMeter()), DELTA);
			assertEquals(phases[i][1], reading(pole.getMeters().getVoltageMeter()), DELTA);
		}
		// Three breakers for this device. Only the first and third readings are checked.
		List<CircuitBreaker> breakers = descriptor.getCircuitBreakers().getCircuitBreaker();
		assertEquals(3, breakers.size());
		assertEquals(1.4, reading(breakers.get(0).getMeters().getCurrentMeter()), DELTA);
		assertEquals(1.2, reading(breakers.get(2).getMeters().getCurrentMeter()), DELTA);
		assertEquals(6, descriptor.getOutlets().getOutletCount());
		// getOutlet(2) is the third outlet, which reads OPEN.
		assertEquals(SensorStateType.OPEN, descriptor.getOutlets().getOutlet(2).getSensors().getSwitchStateSensor().getState());
		// Probes keep the device's own ordinals 2 and 3 instead of being renumbered from 1.
		// assertProbeCount then shows that no probe of another device was added.
		EnvironmentalProbe first = descriptor.getEnvironmentalProbes().getEnvironmentalProbe(0);
		EnvironmentalProbe second = descriptor.getEnvironmentalProbes().getEnvironmentalProbe(1);
		assertEquals("Right Intake", first.getName());
		assertEquals(2, first.getOrdinal());
		assertEquals(22.1, reading(first.getMeters().getTemperatureMeter()), DELTA);
		assertEquals(38, reading(first.getMeters().getHumidityMeter()), DELTA);
		assertEquals(3, second.getOrdinal());
		assertEquals(24.8, reading(second.getMeters().getTemperatureMeter()), DELTA);
		assertProbeCount(descriptor, 2);
	}

	@Test
	public void pollOfAnEnvironmentalMonitor() throws Exception {
		PollResults results = new Poller().doPoll(pdu("ems.walk", null, "AP9340"));
		Unit unit = results.getPduDescriptor().getUnit();
		assertEquals("dc1-ems-01", unit.getName());
		assertEquals("AP9340", unit.getProperty().get(0).getValue());
		assertEquals("JA0823009876", unit.getSerialNumber());
		// List position 1 is the Rack Exhaust probe, with a temperature of 31 and a humidity of
		// 29.
		EnvironmentalProbe exhaust = results.getPduDescriptor().getEnvironmentalProbes().getEnvironmentalProbe(1);
		assertEquals("Rack Exhaust", exhaust.getName());
		assertEquals(31, reading(exhaust.getMeters().getTemperatureMeter()), DELTA);
		assertEquals(29, reading(exhaust.getMeters().getHumidityMeter()), DELTA);
		assertProbeCount(results.getPduDescriptor(), 2);
	}

	@Test
	public void pollOfAUpsSumsPowerOverTheMainPhases() throws Exception {
		PollResults results = new Poller().doPoll(pdu("ups.walk", null, "Symmetra PX 40kW"));
		Unit unit = results.getPduDescriptor().getUnit();
		assertEquals("dc2-ups-01", unit.getName());
		assertEquals("PD0912345678", unit.getSerialNumber());
		Inlet inlet = results.getPduDescriptor().getInlets().getInlet().get(0);
		// 21.2 A x 231 V + 19.8 A x 229 V + 20.5 A x 230 V
		assertEquals(14146.4, reading(inlet.getMeters().getApparentPowerMeter()), 1e-6);
		// Active power is the same sum as apparent power: 4897.2 + 4534.2 + 4715 = 14146.4.
		assertEquals(14146.4, reading(inlet.getMeters().getActivePowerMeter()), 1e-6);
		// List position 1 is the second phase, at 19.8 A.
		assertEquals(19.8, reading(inlet.getPoles().getPole().get(1).getMeters().getCurrentMeter()), DELTA);
	}

	@Test
	public void pollOfAPduThatDoesNotAnswerGivesTheStaticDescriptor() throws Exception {
		// Nothing answers on the port, yet the poll still succeeds. It returns the static
		// descriptor of the registered model, marked LOSTCOMM and carrying the IP, with no inlets.
		silentPort();
		Identity identity = m_identities.register(IP, null, "AP7920");
		PollResults results = new Poller().doPoll(identity);
		assertEquals(Constants.PollStatusEnum.Success, results.getPollStatus());
		Unit unit = results.getPduDescriptor().getUnit();
		assertEquals(OperationalStatusTypes.LOSTCOMM, unit.getOperationalStatus());
		assertEquals(IP, unit.getIpAddress());
		assertEquals("AP7920", unit.getModel());
		assertNull(results.getPduDescriptor().getInlets());
		// A readings-only poll of the same silent PDU gives null.
		assertNull(new Poller().doReadingsOnlyPoll(identity));
	}

	@Test
	public void descriptorOfAModelIsTheDefaultExtendedFromTheDevice() throws Exception {
		Identity identity = pdu("ap7920.walk", null, "AP7920");
		// The dynamic descriptor starts from the model's default, so its meters exist but hold no
		// readings. The outlet count and names are filled in from the device, while switch states
		// stay null.
		PduDescriptor descriptor = new Poller().getDynamicPduDescriptor("AP7920", identity);
		assertEquals("APC", descriptor.getUnit().getManufacturer());
		assertEquals("AP7920", descriptor.getUnit().getModel());
		Inlet inlet = descriptor.getInlets().getInlet().get(0);
		assertTrue(inlet.getMeters().getActivePowerMeter().getReadingValues().isEmpty());
		assertEquals(8, descriptor.getOutlets().getOutletCount());
		assertEquals("switch-b", descriptor.getOutlets().getOutlet(7).getName());
		assertNull(descriptor.getOutlets().getOutlet(7).getSensors().getSwitchStateSensor().getState());
		// The static descriptor is looked up by model alone.
		assertEquals("AP7920", new Poller().getStaticPduDescriptor("AP7920").getUnit().getModel());
	}

	@Test
	public void outletSwitchesOnOffAndCycles() throws Exception {
		Identity identity = pdu("ap7920.walk", null, "AP7920");
		// The command value of outlet 3 read back after each request. State 1 writes 1 and state 0
		// writes 2. State 2, the cycle, leaves 1 behind.
		String command = "1.3.6.1.4.1.318.1.1.12.3.3.1.1.4.3";
		new PowerControl().doOutletStateChange(identity, 3, 1);
		assertEquals("1", deviceValue(command));
		new PowerControl().doOutletStateChange(identity, 3, 0);
		assertEquals("2", deviceValue(command));
		new PowerControl().doOutletStateChange(identity, 3, 2);
		assertEquals("1", deviceValue(command));
	}

	@Test
	public void outletRenameIsReadBack() throws Exception {
		// The rename is confirmed by reading the name of outlet 2 back from the device.
		assertTrue(new MetaData().setOutletName(pdu("ap7920.walk", null, "AP7920"), 2, "web-02-new"));
		assertEquals("web-02-new", deviceValue("1.3.6.1.4.1.318.1.1.4.5.2.1.3.2"));
	}

	@Test
	public void sensorRenameOnAnEmsAndAnAp88xx() throws Exception {
		// Sensor 2 of the ems walk and sensor 3 of device 2 in the ap8853 walk sit in different
		// tables, and each is read back after the write.
		assertTrue(new MetaData().setEnvironmentalSensorName(pdu("ems.walk", null, "AP9340"), "temperature", 2, "Hot Aisle"));
		assertEquals("Hot Aisle", deviceValue("1.3.6.1.4.1.318.1.1.10.3.7.1.1.2.2"));
		assertTrue(new MetaData().setEnvironmentalSensorName(pdu("ap8853.walk", 2, "AP8886"), "temperature", 3, "Exhaust R"));
		assertEquals("Exhaust R", deviceValue("1.3.6.1.4.1.318.1.1.26.10.2.1.1.3.3"));
	}

	@Test
	public void capabilitiesOfARackPdu() throws Exception {
		// For this AP7920 only outlet power control and outlet renaming are offered. Sensor
		// renaming, which is probed on the device, comes out false, and every other feature is
		// off.
		Identity identity = pdu("ap7920.walk", null, "AP7920");
		Capabilities capabilities = new Capabilities();
		assertTrue(capabilities.supportsOutletPowerControl(identity));
		assertTrue(capabilities.supportsOutletRenaming(identity));
		assertFalse(capabilities.supportsEnvironmentalSensorRenaming(identity));
		assertFalse(capabilities.supportsSingleSignOn(identity));
		assertFalse(capabilities.supportsFirmwareUpgrades(identity));
		assertFalse(capabilities.supportsBulkConfiguration(identity));
		assertFalse(capabilities.supportsReadingsOnlyPoll(identity));
		assertFalse(capabilities.supportsDataLogging(identity));
		assertFalse(capabilities.supportsAdminCredentialCheck(identity));
		assertFalse(capabilities.supportsInletLevelCurrentAndVoltage(identity));
	}

	@Test
	public void outletTrapBecomesAnEvent() throws Exception {
		// The trap holds the trap OID, the unit name, outlet index 3 and a message. It must become
		// an outlet-power-on event that keeps the trap OID and the identity's PDU handle.
		Identity identity = m_identities.register(IP, null, "AP7920");
		PDU trap = new PDU();
		trap.setType(PDU.TRAP);
		trap.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID("1.3.6.1.4.1.318.0.268")));
		trap.add(new VariableBinding(new OID("1.3.6.1.4.1.318.1.1.12.1.1.0"), new OctetString("rack12-pdu-a")));
		trap.add(new VariableBinding(new OID("1.3.6.1.4.1.318.1.1.12.3.3.1.1.1.3"), new OctetString("3")));
		trap.add(new VariableBinding(new OID("1.3.6.1.4.1.318.2.3.3.0"), new OctetString("Outlet 3 spare-03 turned on.")));
		Event event = new Trap().trapToEvent(identity, trap);
		assertEquals(EventConstants.Name.outletPowerOn.getConfigId(), event.getEventConfigId());
		assertEquals("1.3.6.1.4.1.318.0.268", event.getTrapOid());
		assertEquals(identity.getPduHandle(), event.getPduId());
		// Two event parameters come out of the three bindings that follow the trap OID.
		assertEquals(2, event.getEventParams().size());
	}

	/**
	 * Passes only when exactly count probes exist. Index count - 1 must be present, and index
	 * count must throw IndexOutOfBoundsException.
	 */
	private static void assertProbeCount(PduDescriptor descriptor, int count) {
		descriptor.getEnvironmentalProbes().getEnvironmentalProbe(count - 1);
		try {
			descriptor.getEnvironmentalProbes().getEnvironmentalProbe(count);
			throw new AssertionError("more than " + count + " probes");
		} catch (IndexOutOfBoundsException expected) {
			// exactly count probes
		}
	}
}
