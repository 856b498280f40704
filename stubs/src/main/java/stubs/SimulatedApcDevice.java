// Stand-in for an APC device: an SNMP agent answering from the values of a recorded walk file.
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Answers SNMPv1 and SNMPv2c GET, GETNEXT, GETBULK and SET for one community from the values
 * of a walk file in the format snmpwalk -On prints ("OID = TYPE: value" a line, '#' comments).
 * A SET changes only a value the file holds, keeping its type. As a real PDU reboots an
 * outlet, writing immediateReboot (3) to the legacy outlet command column leaves the outlet on.
 */
public class SimulatedApcDevice implements CommandResponder, AutoCloseable {

	private static final OID OUTLET_CONTROL_COMMAND = new OID("1.3.6.1.4.1.318.1.1.12.3.3.1.1.4");
	private static final int OUTLET_IMMEDIATE_ON = 1;
	private static final int OUTLET_IMMEDIATE_REBOOT = 3;

	private final NavigableMap<OID, Variable> m_values;
	private final OctetString m_community;
	private final DefaultUdpTransportMapping m_transport;
	private final Snmp m_snmp;

	public SimulatedApcDevice(String ipAddress, int port, Path walkFile, String community) throws IOException {
		m_values = readWalk(walkFile);
		m_community = new OctetString(community);
		m_transport = new DefaultUdpTransportMapping(new UdpAddress(ipAddress + "/" + port));
		m_snmp = new Snmp(m_transport);
		m_snmp.addCommandResponder(this);
		m_snmp.listen();
	}

	/**
	 * @return the UDP port the device answers on (the one chosen by the system for port 0)
	 */
	public int getPort() {
		return m_transport.getListenAddress().getPort();
	}

	@Override
	public void close() throws IOException {
		m_snmp.close();
	}

	static NavigableMap<OID, Variable> readWalk(Path walkFile) throws IOException {
		NavigableMap<OID, Variable> values = new TreeMap<OID, Variable>();
		for (String line : Files.readAllLines(walkFile, StandardCharsets.UTF_8)) {
			int eq = line.indexOf(" = ");
			if (line.trim().startsWith("#") || eq < 0) {
				continue;
			}
			String oid = line.substring(0, eq).trim();
			String rest = line.substring(eq + 3).trim();
			int colon = rest.indexOf(": ");
			String type = colon < 0 ? "STRING" : rest.substring(0, colon);
			String value = colon < 0 ? rest : rest.substring(colon + 2).trim();
			values.put(new OID(oid.startsWith(".") ? oid.substring(1) : oid), parseValue(type, value));
		}
		return values;
	}

	private static Variable parseValue(String type, String value) {
		switch (type) {
		case "INTEGER":
			return new Integer32(Integer.parseInt(value.replaceAll(".*\\((-?\\d+)\\)", "$1")));
		case "Gauge32":
			return new Gauge32(Long.parseLong(value));
		case "Counter32":
			return new Counter32(Long.parseLong(value));
		case "Timeticks":
			return new TimeTicks(Long.parseLong(value.replaceAll("^\\((\\d+)\\).*", "$1")));
		case "OID":
			return new OID(value.startsWith(".") ? value.substring(1) : value);
		case "STRING":
			return new OctetString(value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")
					? value.substring(1, value.length() - 1) : value);
		default:
			throw new IllegalArgumentException("Unsupported walk value type " + type);
		}
	}

	@Override
	public synchronized void processPdu(CommandResponderEvent event) {
		PDU request = event.getPDU();
		int version = event.getMessageProcessingModel();
		if (request == null || version == SnmpConstants.version3 || !m_community.equals(new OctetString(event.getSecurityName()))) {
			// like a real device, no answer to another community
			return;
		}
		boolean v1 = version == SnmpConstants.version1;
		PDU response = v1 ? new PDUv1() : new PDU();
		response.setType(PDU.RESPONSE);
		response.setRequestID(request.getRequestID());
		switch (request.getType()) {
		case PDU.GET:
		case PDU.GETNEXT:
			for (int i = 0; i < request.size(); i++) {
				OID oid = request.get(i).getOid();
				VariableBinding answer = request.getType() == PDU.GET ? get(oid) : next(oid);
				if (v1 && answer.isException()) {
					error(response, request, SnmpConstants.SNMP_ERROR_NO_SUCH_NAME, i);
					break;
				}
				response.add(answer);
			}
			break;
		case PDU.GETBULK:
			bulk(request, response);
			break;
		case PDU.SET:
			set(request, response, v1);
			break;
		default:
			return;
		}
		event.setProcessed(true);
		try {
			event.getMessageDispatcher().returnResponsePdu(version, event.getSecurityModel(), event.getSecurityName(),
					event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(), event.getStateReference(),
					new StatusInformation());
		} catch (MessageException e) {
			System.err.println("SimulatedApcDevice: failed to answer: " + e.getMessage());
		}
	}

	private VariableBinding get(OID oid) {
		// Values stay as recorded until a SET changes them, while on a real agent sysUpTime and
		// the counters keep advancing between requests.
		Variable value = m_values.get(oid);
		if (value != null) {
			return new VariableBinding(oid, value);
		}
		OID object = oid.size() > 1 ? oid.trim() : oid;
		Map.Entry<OID, Variable> after = m_values.higherEntry(object);
		boolean objectExists = after != null && after.getKey().startsWith(object);
		return new VariableBinding(oid, objectExists ? Null.noSuchInstance : Null.noSuchObject);
	}

	private VariableBinding next(OID oid) {
		Map.Entry<OID, Variable> after = m_values.higherEntry(oid);
		return after == null ? new VariableBinding(oid, Null.endOfMibView) : new VariableBinding(after.getKey(), after.getValue());
	}

	private void bulk(PDU request, PDU response) {
		int nonRepeaters = Math.min(Math.max(request.getNonRepeaters(), 0), request.size());
		for (int i = 0; i < nonRepeaters; i++) {
			response.add(next(request.get(i).getOid()));
		}
		OID[] cursors = new OID[request.size() - nonRepeaters];
		for (int i = 0; i < cursors.length; i++) {
			cursors[i] = request.get(nonRepeaters + i).getOid();
		}
		for (int r = 0; r < request.getMaxRepetitions() && cursors.length > 0; r++) {
			boolean allEnded = true;
			for (int i = 0; i < cursors.length; i++) {
				VariableBinding answer = next(cursors[i]);
				response.add(answer);
				cursors[i] = answer.getOid();
				allEnded &= answer.getVariable() == Null.endOfMibView;
			}
			if (allEnded) {
				break;
			}
		}
	}

	private void set(PDU request, PDU response, boolean v1) {
		for (int i = 0; i < request.size(); i++) {
			VariableBinding vb = request.get(i);
			// Any value the walk file holds can be written here as long as its type matches,
			// whereas a real agent rejects a SET on a read-only object such as sysDescr with
			// notWritable.
			Variable current = m_values.get(vb.getOid());
			if (current == null) {
				error(response, request, v1 ? SnmpConstants.SNMP_ERROR_NO_SUCH_NAME : SnmpConstants.SNMP_ERROR_NOT_WRITEABLE, i);
				return;
			}
			if (current.getSyntax() != vb.getVariable().getSyntax()) {
				error(response, request, v1 ? SnmpConstants.SNMP_ERROR_BAD_VALUE : SnmpConstants.SNMP_ERROR_WRONG_TYPE, i);
				return;
			}
		}
		for (VariableBinding vb : request.getVariableBindings()) {
			Variable value = vb.getVariable();
			if (vb.getOid().startsWith(OUTLET_CONTROL_COMMAND) && value.toInt() == OUTLET_IMMEDIATE_REBOOT) {
				value = new Integer32(OUTLET_IMMEDIATE_ON);
			}
			m_values.put(vb.getOid(), value);
			response.add(vb);
		}
	}

	private static void error(PDU response, PDU request, int status, int index) {
		response.setVariableBindings(request.getVariableBindings());
		response.setErrorStatus(status);
		response.setErrorIndex(index + 1);
	}

	/**
	 * Usage: SimulatedApcDevice ip port walkFile [community]
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: SimulatedApcDevice <ip> <port> <walk file> [community]");
			System.exit(2);
		}
		SimulatedApcDevice device = new SimulatedApcDevice(args[0], Integer.parseInt(args[1]), Paths.get(args[2]),
				args.length > 3 ? args[3] : "public");
		System.out.println("Simulated APC device from " + args[2] + " answering on " + args[0] + "/" + device.getPort());
		Thread.currentThread().join();
	}
}
