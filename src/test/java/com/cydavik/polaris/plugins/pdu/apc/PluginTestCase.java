/*
 * Base class that wires the plug-in up the way its host would before each test. The server's
 * identity, account and descriptor factories are replaced by in-memory, settings-based and XML
 * stubs, and one activator is started and kept across tests. SNMP traffic goes to simulated
 * devices on the loopback address. Settings travel as system properties: the class sets timeout
 * and retries, and the tests and helpers set the community and port. Every device a test starts is
 * closed after it.
 */
package com.cydavik.polaris.plugins.pdu.apc;

import com.cydavik.polaris.data.pdudescriptor.Meter;
import com.cydavik.polaris.plugins.pdu.api.AbstractAccountFactory;
import com.cydavik.polaris.plugins.pdu.api.AbstractIdentityFactory;
import com.cydavik.polaris.plugins.pdu.api.AbstractPduDescriptorFactory;
import com.cydavik.polaris.plugins.pdu.api.data.Credentials;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;
import com.cydavik.polaris.plugins.pdu.api.utils.SnmpUtils;

import java.io.IOException;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.snmp4j.smi.OID;

import stubs.InMemoryIdentityFactory;
import stubs.SettingsAccountFactory;
import stubs.SimulatedApcDevice;
import stubs.XmlPduDescriptorFactory;

/**
 * Joins the plug-in as the host program does: the server's factories installed, the plug-in
 * started, and a simulated device on 127.0.0.1 with a free port that the settings point at.
 */
public abstract class PluginTestCase {

	protected static final String IP = "127.0.0.1";

	/**
	 * Created anew before each test, so identities never carry over between tests.
	 */
	protected InMemoryIdentityFactory m_identities;

	/**
	 * Every device started during the test. A test that restarts a device with another walk adds
	 * to this list, and all entries are closed afterwards.
	 */
	private final List<SimulatedApcDevice> m_devices = new ArrayList<SimulatedApcDevice>();

	@BeforeClass
	public static void shortTimeouts() {
		// A short timeout and no retries keep the silent-port cases fast.
		System.setProperty("polaris.snmp.timeout", "300");
		System.setProperty("polaris.snmp.retries", "0");
	}

	@Before
	public void startPlugin() throws Exception {
		// Undoes any test that emptied the community; an empty value is how the tests mean no
		// credentials.
		System.clearProperty("polaris.snmp.community");
		m_identities = new InMemoryIdentityFactory();
		AbstractIdentityFactory.setInstance(m_identities);
		AbstractAccountFactory.setInstance(new SettingsAccountFactory());
		AbstractPduDescriptorFactory.setInstance(new XmlPduDescriptorFactory());
		// The activator is a singleton that survives between tests. It is started again only when
		// a test, such as the start-stop one, left none running.
		if (Activator.getInstance() == null) {
			new Activator().start(null);
		}
	}

	@After
	public void stopDevices() throws IOException {
		for (SimulatedApcDevice device : m_devices) {
			device.close();
		}
	}

	/**
	 * Starts a device from a walk file of stubs/devices, its text changed by edit.
	 */
	protected void device(String walk, UnaryOperator<String> edit) throws IOException {
		// The edited walk goes to a temporary file that is deleted on exit, so the files under
		// stubs/devices stay untouched.
		Path file = Files.createTempFile("device", ".walk");
		file.toFile().deleteOnExit();
		Files.writeString(file, edit.apply(Files.readString(Paths.get("stubs/devices", walk))));
		// Port 0 lets the device take a free port. That port then becomes polaris.snmp.port, so
		// the device started last is the one every request reaches.
		SimulatedApcDevice device = new SimulatedApcDevice(IP, 0, file, "public");
		m_devices.add(device);
		System.setProperty("polaris.snmp.port", Integer.toString(device.getPort()));
	}

	/**
	 * An edit of a walk that gives the device another sysObjectID.
	 */
	protected static UnaryOperator<String> sysObjectId(String oid) {
		// Multiline mode makes ^ and $ match each line, so only the sysObjectID line is replaced.
		// The new value keeps the leading dot the walk format uses.
		return walk -> walk.replaceAll("(?m)^\\.1\\.3\\.6\\.1\\.2\\.1\\.1\\.2\\.0 = .*$", ".1.3.6.1.2.1.1.2.0 = OID: ." + oid);
	}

	/**
	 * Starts a device from the walk file and registers the PDU on it.
	 */
	protected Identity pdu(String walk, Integer proxyIndex, String model) throws IOException {
		device(walk, UnaryOperator.identity());
		return m_identities.register(IP, proxyIndex, model);
	}

	/**
	 * Points the settings at a port where nothing answers.
	 */
	protected static void silentPort() throws IOException {
		// The free port is released as soon as the block ends, so nothing is listening there when
		// the plug-in sends to it.
		try (DatagramSocket socket = new DatagramSocket(0)) {
			System.setProperty("polaris.snmp.port", Integer.toString(socket.getLocalPort()));
		}
	}

	/**
	 * Reads a value off the device, as text.
	 */
	protected static String deviceValue(String oid) throws Exception {
		OID o = new OID(oid);
		// Goes through the plug-in's own session with the public community, so the activator must
		// be running.
		return new SnmpUtils(Activator.getInstance().getSnmpSessionManager().getSnmpSession())
				.getOidValue(IP, new Credentials("public"), o, o.size()).toString();
	}

	/**
	 * The latest reading is the last value in the list. A meter with no readings makes get(-1)
	 * throw.
	 */
	protected static double reading(Meter meter) {
		return meter.getReadingValues().get(meter.getReadingValues().size() - 1).getValue();
	}
}
