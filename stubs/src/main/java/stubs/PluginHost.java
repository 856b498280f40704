// Stand-in for the Polaris server: starts the APC plug-in and runs one of its jobs, as the server does.
package stubs;

import com.cydavik.polaris.data.db.event.Event;
import com.cydavik.polaris.data.db.event.EventConstants;
import com.cydavik.polaris.data.db.event.EventParam;
import com.cydavik.polaris.data.pdudescriptor.PduDescriptor;
import com.cydavik.polaris.plugins.pdu.api.AbstractAccountFactory;
import com.cydavik.polaris.plugins.pdu.api.AbstractIdentityFactory;
import com.cydavik.polaris.plugins.pdu.api.AbstractPduDescriptorFactory;
import com.cydavik.polaris.plugins.pdu.api.AccountFactory;
import com.cydavik.polaris.plugins.pdu.api.data.Credentials;
import com.cydavik.polaris.plugins.pdu.api.data.DiscoverResults;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;
import com.cydavik.polaris.plugins.pdu.api.data.PollResults;
import com.cydavik.polaris.plugins.pdu.api.utils.SnmpApiConstants;
import com.cydavik.polaris.plugins.pdu.api.utils.SnmpUtils;
import com.cydavik.polaris.plugins.pdu.apc.Activator;
import com.cydavik.polaris.plugins.pdu.apc.Capabilities;
import com.cydavik.polaris.plugins.pdu.apc.Discovery;
import com.cydavik.polaris.plugins.pdu.apc.MetaData;
import com.cydavik.polaris.plugins.pdu.apc.Poller;
import com.cydavik.polaris.plugins.pdu.apc.PowerControl;
import com.cydavik.polaris.plugins.pdu.apc.Trap;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Marshaller;

import java.io.StringWriter;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Installs the server's factories, starts the plug-in, registers the PDU it is told about, runs
 * one command through the plug-in's classes and prints what they returned, then stops the
 * plug-in. Settings are system properties: polaris.snmp.port, polaris.snmp.community,
 * polaris.snmp.timeout, polaris.snmp.retries and polaris.pdu.model (the model the server has
 * stored for the PDU; without it the PDU is discovered first, as when it is added).
 */
public class PluginHost {

	private static final String USAGE = "commands: discover <ip> [proxyIndex] | poll <ip> [proxyIndex] | descriptor <ip> [proxyIndex]"
			+ " | capabilities <ip> [proxyIndex] | outlet <ip> <outletId> <on|off|cycle> | rename-outlet <ip> <outletId> <name>"
			+ " | rename-sensor <ip> <sensorId> <name> [proxyIndex] | traps <listenIp> <port> <pduIp> [proxyIndex...]";

	private static final InMemoryIdentityFactory s_identities = new InMemoryIdentityFactory();

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println(USAGE);
			System.exit(2);
		}
		AbstractIdentityFactory.setInstance(s_identities);
		AbstractAccountFactory.setInstance(new SettingsAccountFactory());
		AbstractPduDescriptorFactory.setInstance(new XmlPduDescriptorFactory());
		Activator activator = new Activator();
		// An OSGi framework always passes the bundle's own BundleContext to start and stop; this
		// host passes null to both, so the activator runs with no context.
		activator.start(null);
		try {
			run(args);
		} catch (Exception e) {
			System.out.println(e.getClass().getName() + ": " + e.getMessage());
		} finally {
			activator.stop(null);
		}
	}

	private static void run(String[] args) throws Exception {
		String command = args[0];
		String ip = args[1];
		if (command.equals("traps")) {
			listenForTraps(ip, Integer.parseInt(args[2]), args);
			return;
		}
		int proxyArg = command.equals("rename-sensor") ? 4 : 2;
		Integer proxyIndex = args.length > proxyArg && !command.equals("outlet") && !command.equals("rename-outlet")
				? Integer.valueOf(args[proxyArg]) : null;
		Identity identity = s_identities.register(ip, proxyIndex, System.getProperty("polaris.pdu.model"));
		if (command.equals("discover") || s_identities.getModelName(identity) == null) {
			DiscoverResults results = discover(identity, ip);
			if (command.equals("discover") || !results.isSuccess()) {
				return;
			}
			s_identities.setModelName(identity, results.getModelName());
		}
		String model = s_identities.getModelName(identity);
		switch (command) {
		case "poll":
			PollResults poll = new Poller().doPoll(identity);
			System.out.println("poll status: " + poll.getPollStatus());
			printDescriptor(poll.getPduDescriptor());
			break;
		case "descriptor":
			printDescriptor(new Poller().getDynamicPduDescriptor(model, identity));
			break;
		case "capabilities":
			Capabilities caps = new Capabilities();
			System.out.println("model: " + model);
			System.out.println("supportsSingleSignOn: " + caps.supportsSingleSignOn(identity));
			System.out.println("supportsFirmwareUpgrades: " + caps.supportsFirmwareUpgrades(identity));
			System.out.println("supportsBulkConfiguration: " + caps.supportsBulkConfiguration(identity));
			System.out.println("supportsOutletPowerControl: " + caps.supportsOutletPowerControl(identity));
			System.out.println("supportsOutletRenaming: " + caps.supportsOutletRenaming(identity));
			System.out.println("supportsReadingsOnlyPoll: " + caps.supportsReadingsOnlyPoll(identity));
			System.out.println("supportsDataLogging: " + caps.supportsDataLogging(identity));
			System.out.println("supportsEnvironmentalSensorRenaming: " + caps.supportsEnvironmentalSensorRenaming(identity));
			System.out.println("supportsAdminCredentialCheck: " + caps.supportsAdminCredentialCheck(identity));
			System.out.println("supportsInletLevelCurrentAndVoltage: " + caps.supportsInletLevelCurrentAndVoltage(identity));
			break;
		case "outlet":
			int state = args[3].equals("on") ? 1 : args[3].equals("off") ? 0 : args[3].equals("cycle") ? 2 : -1;
			if (state < 0) {
				System.out.println(USAGE);
				return;
			}
			new PowerControl().doOutletStateChange(identity, Integer.parseInt(args[2]), state);
			System.out.println("outlet " + args[2] + " " + args[3] + ": done, confirmed by the device");
			break;
		case "rename-outlet":
			System.out.println("setOutletName: " + new MetaData().setOutletName(identity, Integer.parseInt(args[2]), args[3]));
			break;
		case "rename-sensor":
			System.out.println("setEnvironmentalSensorName: "
					+ new MetaData().setEnvironmentalSensorName(identity, "temperature", Integer.parseInt(args[2]), args[3]));
			break;
		default:
			System.out.println(USAGE);
		}
	}

	/**
	 * Reads sysObjectID, asks the plug-in whether it supports it, then lets it discover the PDU.
	 */
	private static DiscoverResults discover(Identity identity, String ip) throws Exception {
		Discovery discovery = new Discovery();
		Credentials credentials = AbstractAccountFactory.getInstance().getCredentials(AccountFactory.AccountType.SNMP, identity);
		String sysObjectId = null;
		if (credentials == null) {
			System.out.println("no SNMP credentials: sysObjectID not read");
		} else {
			try {
				sysObjectId = new SnmpUtils(Activator.getInstance().getSnmpSessionManager().getSnmpSession())
						.collectScalarData(ip, credentials, new VariableBinding[] {SnmpApiConstants.VB_SYSOBJECTID}, PDU.GETNEXT, false)
						.get(0).getVariable().toString();
				System.out.println("sysObjectID: " + sysObjectId + ", supportsSystemObjectId: " + discovery.supportsSystemObjectId(sysObjectId));
			} catch (Exception e) {
				System.out.println("sysObjectID not read: " + e.getMessage());
			}
		}
		DiscoverResults results = discovery.discover(identity, sysObjectId);
		System.out.println("discover: status=" + results.getStatus() + " success=" + results.isSuccess() + " model="
				+ results.getModelName() + " operationalStatus=" + results.getOperationalStatus());
		return results;
	}

	private static void printDescriptor(PduDescriptor descriptor) throws Exception {
		if (descriptor == null) {
			System.out.println("no descriptor");
			return;
		}
		Marshaller marshaller = JAXBContext.newInstance(PduDescriptor.class).createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		StringWriter xml = new StringWriter();
		marshaller.marshal(descriptor, xml);
		System.out.println(xml);
	}

	/**
	 * Registers the PDU at args[3] (with each proxy index given, or without one) and turns each
	 * trap received on listenIp/port into an event through the plug-in, until stopped.
	 */
	private static void listenForTraps(String listenIp, int port, String[] args) throws Exception {
		String pduIp = args[3];
		if (args.length == 4) {
			s_identities.register(pduIp, null, System.getProperty("polaris.pdu.model"));
		}
		for (int i = 4; i < args.length; i++) {
			s_identities.register(pduIp, Integer.valueOf(args[i]), System.getProperty("polaris.pdu.model"));
		}
		Trap trap = new Trap();
		Snmp snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(listenIp + "/" + port)));
		snmp.addCommandResponder(new CommandResponder() {
			@Override
			public synchronized void processPdu(@SuppressWarnings("rawtypes") CommandResponderEvent event) {
				String sender = ((IpAddress) event.getPeerAddress()).getInetAddress().getHostAddress();
				Identity identity = s_identities.getIdentity(sender, null);
				for (int i = 4; identity == null && i < args.length; i++) {
					identity = s_identities.getIdentity(sender, Integer.valueOf(args[i]));
				}
				if (identity == null) {
					System.out.println("trap from " + sender + ": no PDU registered there, discarded");
					return;
				}
				try {
					printEvent(trap.trapToEvent(identity, event.getPDU()));
				} catch (Exception e) {
					System.out.println(e.getClass().getName() + ": " + e.getMessage());
				}
			}
		});
		snmp.listen();
		System.out.println("listening for traps on " + listenIp + "/" + port);
		Thread.currentThread().join();
	}

	private static void printEvent(Event event) {
		if (event == null) {
			System.out.println("trap discarded");
			return;
		}
		String config = "unknown";
		for (EventConstants.Name name : EventConstants.Name.values()) {
			if (name.getConfigId() == event.getEventConfigId()) {
				config = name.name();
			}
		}
		StringBuilder line = new StringBuilder("event: trapOid=" + event.getTrapOid() + " pdu=" + event.getPduId()
				+ " config=" + config + " (" + event.getEventConfigId() + ")");
		for (EventParam param : event.getEventParams()) {
			line.append(' ').append(param.getParamKey()).append('=').append(param.getParamValue());
		}
		System.out.println(line);
	}
}
