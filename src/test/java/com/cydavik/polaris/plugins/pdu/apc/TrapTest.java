/*
 * Builds SNMP v1 and v2c trap PDUs by hand, runs each through Trap.trapToEvent against a
 * registered identity, and checks the Event that comes back. v1 and v2 share addVarbinds, so both
 * kinds carry the same name varbind, optional extra varbinds and an optional argument string. They
 * differ only in how the trap number is encoded. assertEvent compares the event's config id with
 * Name.getConfigId() and compares its parameters as key=value strings. That comparison ignores
 * order, except that a leading label parameter must come first. The last test lists the traps for
 * which a null event is expected.
 */
package com.cydavik.polaris.plugins.pdu.apc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cydavik.polaris.data.db.event.Event;
import com.cydavik.polaris.data.db.event.EventConstants.Name;
import com.cydavik.polaris.data.db.event.EventParam;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

/**
 * Each decoder family over SNMPv1 and v2c, and the traps that are discarded.
 */
public class TrapTest extends PluginTestCase {

	/**
	 * addVarbinds puts this first in every trap, which is why each expected parameter list holds
	 * pduName=rack12-pdu-a. All PDUs built here share this one instance.
	 */
	private static final VariableBinding PDU_NAME = new VariableBinding(new OID("1.3.6.1.4.1.318.1.1.12.1.1.0"), new OctetString("rack12-pdu-a"));
	/**
	 * Only ever passed as an extra varbind. The tests expect it as externalSensorNumber on the v1
	 * outlet-off and load traps, but not on the v2 outlet-on or environmental traps that also
	 * carry it.
	 */
	private static final VariableBinding EMS_SERIAL = new VariableBinding(new OID("1.3.6.1.4.1.318.1.1.10.3.1.6.0"), new OctetString("JA0823009876"));

	private Identity m_pdu;

	/**
	 * Runs before each test, so m_pdu is the identity every v1 and v2 call decodes against unless
	 * a test passes another one.
	 */
	@Before
	public void registerPdu() {
		m_pdu = m_identities.register(IP, null, "AP7920");
	}

	@Test
	public void outletAndLoadTrapsOverSnmpV1() throws Exception {
		Event off = v1(269, "Outlet 3 turned off.", EMS_SERIAL);
		assertEvent(off, Name.outletPowerOff, "pduName=rack12-pdu-a", "externalSensorNumber=JA0823009876");
		// A v1 trap OID is expected as the enterprise plus the specific number, with no .0 between
		// them: 1.3.6.1.4.1.318 and 269 give 1.3.6.1.4.1.318.269.
		assertEquals("1.3.6.1.4.1.318.269", off.getTrapOid());
		assertEvent(v2(268, "Outlet 3 turned on.", EMS_SERIAL), Name.outletPowerOn, "pduName=rack12-pdu-a");
		// cases and clears are paired by index, so row i of each must belong to the same
		// condition; for example, 272 raises inletUnderCurrentWarning and 273 clears it.
		Object[][] cases = {{272, Name.inletUnderCurrentWarning}, {274, Name.inletOverCurrentWarning}, {276, Name.inletOverCurrentCritical}};
		Object[][] clears = {{273, Name.inletUnderCurrentWarningClear}, {275, Name.inletOverCurrentWarningClear}, {277, Name.inletOverCurrentCriticalClear}};
		for (int i = 0; i < cases.length; i++) {
			assertEvent(v1((Integer) cases[i][0], "Load of rack PDU out of range.", EMS_SERIAL), (Name) cases[i][1],
					"pduName=rack12-pdu-a", "externalSensorNumber=JA0823009876");
			// The clear traps carry no serial varbind and expect only pduName.
			assertEvent(v1((Integer) clears[i][0], "Load of rack PDU back in range: cleared."), (Name) clears[i][1], "pduName=rack12-pdu-a");
		}
	}

	@Test
	public void environmentalThresholdTraps() throws Exception {
		// Rows must follow the trap numbers: row i is raised by 253 + 2i and cleared by 254 + 2i,
		// so i = 2 sends 257 and 258 for over-humidity.
		Name[][] names = {{Name.envOverTemperatureCritical, Name.envOverTemperatureCriticalClear},
				{Name.envUnderTemperatureCritical, Name.envUnderTemperatureCriticalClear},
				{Name.envOverHumidityCritical, Name.envOverHumidityCriticalClear},
				{Name.envUnderHumidityCritical, Name.envUnderHumidityCriticalClear}};
		for (int i = 0; i < names.length; i++) {
			assertEvent(v2(253 + 2 * i, "Probe 1 threshold violation.", EMS_SERIAL), names[i][0], "pduName=rack12-pdu-a");
			assertEvent(v2(254 + 2 * i, "Probe 1 threshold violation cleared."), names[i][1], "pduName=rack12-pdu-a");
		}
	}

	@Test
	public void criticalConditionsAndTheirClears() throws Exception {
		// Columns are the argument string, the condition name, the clear name, and the label
		// parameter expected ahead of pduName. That last column is null for sensor conditions,
		// which carry pduName only.
		Object[][] cases = {
				{"Rack PDU 1: Bank current B2: above the overload limit.", Name.cbOverCurrentCritical, Name.cbOverCurrentCriticalClear, "cbLabel=2"},
				{"Rack PDU 1: Phase current L3: above the overload limit.", Name.inletOverCurrentCritical, Name.inletOverCurrentCriticalClear, "lineLabel=3"},
				{"Rack PDU 1: Sensor temperature T1: above the maximum threshold.", Name.envOverTemperatureCritical, Name.envOverTemperatureCriticalClear, null},
				{"Rack PDU 1: Sensor temperature T1: below the minimum threshold.", Name.envUnderTemperatureCritical, Name.envUnderTemperatureCriticalClear, null},
				{"Rack PDU 1: Sensor humidity H1: below the minimum threshold.", Name.envUnderHumidityCritical, Name.envUnderHumidityCriticalClear, null},
				{"Rack PDU 1: Sensor humidity H1: above the maximum threshold.", Name.envOverHumidityCritical, Name.envOverHumidityCriticalClear, null}};
		// Every row is sent as v2 trap 750 for the condition and as v1 trap 751 for its clear,
		// with the same argument text.
		assertConditions(cases, 750);
	}

	@Test
	public void warningConditionsAndTheirClears() throws Exception {
		Object[][] cases = {
				{"Rack PDU 1: Bank current B1: below the low load limit.", Name.cbUnderCurrentWarning, Name.cbUnderCurrentWarningClear, "cbLabel=1"},
				{"Rack PDU 1: Bank current B3: near the overload limit.", Name.cbOverCurrentWarning, Name.cbOverCurrentWarningClear, "cbLabel=3"},
				{"Rack PDU 1: Phase current L1: below the low load limit.", Name.inletUnderCurrentWarning, Name.inletUnderCurrentWarningClear, "lineLabel=1"},
				{"Rack PDU 1: Phase current L2: near the overload limit.", Name.inletOverCurrentWarning, Name.inletOverCurrentWarningClear, "lineLabel=2"},
				{"Rack PDU 1: Sensor temperature T1: above the high threshold.", Name.envOverTemperatureWarning, Name.envOverTemperatureWarningClear, null},
				{"Rack PDU 1: Sensor temperature T1: below the low threshold.", Name.envUnderTemperatureWarning, Name.envUnderTemperatureWarningClear, null},
				{"Rack PDU 1: Sensor humidity H1: above the high threshold.", Name.envOverHumidityWarning, Name.envOverHumidityWarningClear, null},
				{"Rack PDU 1: Sensor humidity H1: below the low threshold.", Name.envUnderHumidityWarning, Name.envUnderHumidityWarningClear, null}};
		assertConditions(cases, 752);
	}

	@Test
	public void informsUnknownTrapsAndUnknownPdusAreDiscarded() throws Exception {
		// An INFORM built with the outlet-on number 268 is still expected to give null, even
		// though the same number as a TRAP yields an event.
		PDU inform = trap(PDU.INFORM, 268, "Outlet 1 turned on.");
		assertNull(new Trap().trapToEvent(m_pdu, inform));
		// An unknown v2 trap number, an unknown v1 specific trap, and a trap with no argument
		// varbind must each give null.
		assertNull(v2(999, "Outlet 1 turned on."));
		assertNull(v1(1, "Outlet 1 turned on."));
		assertNull(v2(268, null));
		// A device index varbind with value 2. While no identity is registered for IP with index
		// 2, a trap carrying it is expected to be dropped.
		VariableBinding device2 = new VariableBinding(new OID("1.3.6.1.4.1.318.2.3.6.0"), new Integer32(2));
		assertNull(v2(268, "Outlet 1 turned on.", device2));
		Identity second = m_identities.register(IP, 2, "AP8886");
		// Once that identity exists, the same trap resolves to it, so the event's pduId is the
		// second identity's handle. A trap without the varbind still resolves to m_pdu.
		assertEquals(second.getPduHandle(), v2(268, "Outlet 1 turned on.", device2).getPduId());
		assertEquals(m_pdu.getPduHandle(), v2(268, "Outlet 1 turned on.").getPduId());
		// An identity registered at another address under index 5 is expected to yield null when
		// given a trap with no device varbind.
		m_identities.register("127.0.0.2", 5, "AP8886");
		assertNull(new Trap().trapToEvent(m_identities.getIdentity("127.0.0.2", 5), trap(PDU.TRAP, 268, "Outlet 1 turned on.")));
	}

	/**
	 * Sends each row twice, expecting the same parameters both times: as a v2 trap with trapIndex
	 * for the condition, and as a v1 trap with trapIndex + 1 for its clear.
	 */
	private void assertConditions(Object[][] cases, int trapIndex) throws Exception {
		for (Object[] c : cases) {
			// The label goes first because assertEvent checks that a first expectation other than
			// pduName is the event's first parameter; for example, B2 expects cbLabel=2 and then
			// pduName.
			String[] label = c[3] == null ? new String[] {"pduName=rack12-pdu-a"} : new String[] {(String) c[3], "pduName=rack12-pdu-a"};
			assertEvent(v2(trapIndex, (String) c[0]), (Name) c[1], label);
			assertEvent(v1(trapIndex + 1, (String) c[0]), (Name) c[2], label);
		}
	}

	/**
	 * Builds a v2c TRAP whose snmpTrapOID varbind is 1.3.6.1.4.1.318.0 plus the number; for
	 * example, 268 gives 1.3.6.1.4.1.318.0.268.
	 */
	private Event v2(int trapIndex, String args, VariableBinding... extra) throws Exception {
		return new Trap().trapToEvent(m_pdu, trap(PDU.TRAP, trapIndex, args, extra));
	}

	/**
	 * Encodes the number as the specific trap of a generic enterpriseSpecific v1 trap under
	 * enterprise 1.3.6.1.4.1.318, with the same varbinds as v2.
	 */
	private Event v1(int specificTrap, String args, VariableBinding... extra) throws Exception {
		PDUv1 trap = new PDUv1();
		trap.setType(PDU.V1TRAP);
		trap.setEnterprise(new OID("1.3.6.1.4.1.318"));
		trap.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
		trap.setSpecificTrap(specificTrap);
		addVarbinds(trap, args, extra);
		return new Trap().trapToEvent(m_pdu, trap);
	}

	/**
	 * Takes the PDU type so a test can build an INFORM as well as a TRAP. The snmpTrapOID varbind
	 * is added ahead of all the others.
	 */
	private static PDU trap(int type, int trapIndex, String args, VariableBinding... extra) {
		PDU trap = new PDU();
		trap.setType(type);
		trap.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID("1.3.6.1.4.1.318.0." + trapIndex)));
		addVarbinds(trap, args, extra);
		return trap;
	}

	/**
	 * Varbinds go in this order: the name first, then the extras in argument order, then the
	 * argument string at 1.3.6.1.4.1.318.2.3.3.0. A null args leaves that last varbind out.
	 */
	private static void addVarbinds(PDU trap, String args, VariableBinding... extra) {
		trap.add(PDU_NAME);
		for (VariableBinding vb : extra) {
			trap.add(vb);
		}
		if (args != null) {
			trap.add(new VariableBinding(new OID("1.3.6.1.4.1.318.2.3.3.0"), new OctetString(args)));
		}
	}

	private static void assertEvent(Event event, Name name, String... params) {
		// The Name is used as the failure message, so a mismatch shows which case failed.
		assertEquals(name.name(), name.getConfigId(), event.getEventConfigId());
		List<String> actual = new ArrayList<String>();
		for (EventParam param : event.getEventParams()) {
			actual.add(param.getParamKey() + "=" + param.getParamValue());
		}
		// Only a leading label such as cbLabel or lineLabel is checked by position. pduName
		// expectations are compared only as part of the sorted lists.
		if (params.length > 0 && !params[0].startsWith("pduName")) {
			assertEquals(params[0], actual.get(0));
		}
		// Sorting both lists in natural String order makes the rest of the comparison order-free,
		// though a repeated parameter still counts twice.
		actual.sort(null);
		// List.of rejects null elements, so params must never contain null.
		List<String> expected = new ArrayList<String>(List.of(params));
		expected.sort(null);
		assertEquals(name.name(), expected, actual);
	}
}
