// Stand-in for the Polaris server's plug-in API: SNMP requests through snmp4j on the plug-in's session.
package com.cydavik.polaris.plugins.pdu.api.utils;

import com.cydavik.polaris.plugins.pdu.api.data.Credentials;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

/**
 * SNMP reads and writes against one agent. Settings (system properties): polaris.snmp.port
 * (default 161), polaris.snmp.timeout in ms (default 1500) and polaris.snmp.retries (default 1).
 */
public class SnmpUtils {

	private final Snmp m_snmp;

	public SnmpUtils(Snmp snmp) {
		m_snmp = snmp;
	}

	/**
	 * A SNMPv2c target at udp:ipAddress/port whose community is the credentials' user name.
	 */
	public static Target<Address> credentialsToTarget(Snmp snmp, Credentials credentials, String ipAddress) {
		Address address = GenericAddress.parse("udp:" + ipAddress + "/" + Integer.getInteger("polaris.snmp.port", 161));
		CommunityTarget<Address> target = new CommunityTarget<Address>(address, new OctetString(credentials.getUserName()));
		target.setVersion(SnmpConstants.version2c);
		return target;
	}

	public static void setTargetTimeoutAndRetries(Target<?> target, SnmpApiConstants.RequestType requestType) {
		target.setTimeout(Long.getLong("polaris.snmp.timeout", 1500L));
		target.setRetries(Integer.getInteger("polaris.snmp.retries", 1));
	}

	public static TableUtils getTableWalker(Snmp snmp) {
		return new TableUtils(snmp, new DefaultPDUFactory());
	}

	/**
	 * @return the variable of the first varbind whose OID starts with oid, or null
	 */
	public static Variable getVariableFromArray(VariableBinding[] varbinds, OID oid) {
		for (VariableBinding vb : varbinds) {
			if (vb != null && vb.getOid() != null && vb.getOid().startsWith(oid)) {
				return vb.getVariable();
			}
		}
		return null;
	}

	/**
	 * One request of pduType; each answered value, as text, under the mapping's name of the
	 * varbind requested at that position. Exception values and GETNEXT answers outside the
	 * requested OID are left out.
	 */
	public Map<String, String> collectScalarData(String ipAddress, Credentials credentials, VariableBinding[] varbinds,
			Map<VariableBinding, String> mapping, int pduType, boolean v1) throws SnmpProtocolException {
		List<VariableBinding> answers = collectScalarData(ipAddress, credentials, varbinds, pduType, v1);
		Map<String, String> values = new HashMap<String, String>();
		for (int i = 0; i < answers.size() && i < varbinds.length; i++) {
			VariableBinding answer = answers.get(i);
			String name = mapping.get(varbinds[i]);
			if (name != null && !answer.isException() && answer.getOid().startsWith(varbinds[i].getOid())) {
				values.put(name, answer.getVariable().toString());
			}
		}
		return values;
	}

	/**
	 * One request of pduType, sent as SNMPv1 when v1 is set and the target is SNMPv2c.
	 * @return the answered varbinds
	 * @throws SnmpProtocolException on no answer, an error status, or no varbinds to ask for
	 */
	public List<VariableBinding> collectScalarData(String ipAddress, Credentials credentials, VariableBinding[] varbinds,
			int pduType, boolean v1) throws SnmpProtocolException {
		if (varbinds == null || varbinds.length == 0) {
			throw new SnmpProtocolException(SnmpErrorUtils.KEY_NO_VARBINDS);
		}
		Target<Address> target = target(ipAddress, credentials, v1, SnmpApiConstants.RequestType.SNMP_READ);
		PDU request = target.getVersion() == SnmpConstants.version1 ? new PDUv1() : new PDU();
		request.setType(pduType);
		for (VariableBinding vb : varbinds) {
			request.add(new VariableBinding(vb.getOid()));
		}
		return new ArrayList<VariableBinding>(send(request, target).getVariableBindings());
	}

	public List<VariableBinding[]> collectTabularDataAllRows(String ipAddress, Credentials credentials, OID[] columns) {
		return collectTabularDataAllRows(ipAddress, credentials, columns, false);
	}

	/**
	 * Walks the columns.
	 * @return one array per row walked with status OK, never null
	 */
	public List<VariableBinding[]> collectTabularDataAllRows(String ipAddress, Credentials credentials, OID[] columns, boolean v1) {
		Target<Address> target = target(ipAddress, credentials, v1, SnmpApiConstants.RequestType.SNMP_READ);
		List<VariableBinding[]> rows = new ArrayList<VariableBinding[]>();
		for (TableEvent event : getTableWalker(m_snmp).getTable(target, columns, null, null)) {
			if (event.getStatus() == TableEvent.STATUS_OK && event.getColumns() != null) {
				rows.add(event.getColumns());
			}
		}
		return rows;
	}

	/**
	 * Walks the columns and puts each value into values under the mapping's name of its OID.
	 */
	public void collectTabularDataAllRows(String ipAddress, Credentials credentials, OID[] columns,
			Map<VariableBinding, String> mapping, Map<String, String> values, boolean v1) {
		for (VariableBinding[] row : collectTabularDataAllRows(ipAddress, credentials, columns, v1)) {
			for (VariableBinding vb : row) {
				if (vb != null && !vb.isException()) {
					String name = mapping.get(new VariableBinding(vb.getOid()));
					if (name != null) {
						values.put(name, vb.getVariable().toString());
					}
				}
			}
		}
	}

	/**
	 * GET (or GETNEXT) of oid; the answer must share its first scope sub-identifiers with oid.
	 * @return the value, or null for an exception value or an answer out of scope
	 * @throws SnmpResultOutOfScopeException for an answer out of scope when throwIfOutOfScope
	 */
	public Variable getOidValue(String ipAddress, Credentials credentials, OID oid, int scope, boolean get,
			boolean throwIfOutOfScope) throws SnmpProtocolException {
		Target<Address> target = target(ipAddress, credentials, false, SnmpApiConstants.RequestType.SNMP_READ);
		PDU request = new PDU();
		request.setType(get ? PDU.GET : PDU.GETNEXT);
		request.add(new VariableBinding(oid));
		VariableBinding answer = send(request, target).get(0);
		if (answer.getOid().leftMostCompare(scope, oid) != 0) {
			if (throwIfOutOfScope) {
				throw new SnmpResultOutOfScopeException(SnmpErrorUtils.KEY_OUT_OF_SCOPE);
			}
			return null;
		}
		return answer.isException() ? null : answer.getVariable();
	}

	public Variable getOidValue(String ipAddress, Credentials credentials, OID oid, int scope)
			throws SnmpProtocolException, UnknownHostException {
		InetAddress.getByName(ipAddress);
		return getOidValue(ipAddress, credentials, oid, scope, true, false);
	}

	public void setOidValue(String ipAddress, Credentials credentials, OID oid, Variable variable)
			throws SnmpProtocolException, UnknownHostException {
		InetAddress.getByName(ipAddress);
		Target<Address> target = target(ipAddress, credentials, false, SnmpApiConstants.RequestType.SNMP_WRITE);
		PDU request = new PDU();
		request.setType(PDU.SET);
		request.add(new VariableBinding(oid, variable));
		send(request, target);
	}

	/**
	 * Sets the Integer32 state at vb's OID with outletId appended.
	 */
	public void setOutletState(String ipAddress, Credentials credentials, VariableBinding vb, int outletId, int state)
			throws SnmpProtocolException, UnknownHostException {
		setOidValue(ipAddress, credentials, new OID(vb.getOid()).append(outletId), new Integer32(state));
	}

	private Target<Address> target(String ipAddress, Credentials credentials, boolean v1, SnmpApiConstants.RequestType type) {
		Target<Address> target = credentialsToTarget(m_snmp, credentials, ipAddress);
		if (v1 && target.getVersion() == SnmpConstants.version2c) {
			target.setVersion(SnmpConstants.version1);
		}
		setTargetTimeoutAndRetries(target, type);
		return target;
	}

	private PDU send(PDU request, Target<Address> target) throws SnmpProtocolException {
		ResponseEvent<Address> event;
		try {
			event = m_snmp.send(request, target);
		} catch (IOException e) {
			throw new SnmpProtocolException(SnmpErrorUtils.KEY_SEND_FAILED);
		}
		PDU response = event.getResponse();
		if (response == null) {
			throw new SnmpProtocolException(SnmpErrorUtils.KEY_TIMEOUT);
		}
		if (response.getErrorStatus() != PDU.noError) {
			throw new SnmpProtocolException(SnmpErrorUtils.KEY_ERROR_STATUS);
		}
		return response;
	}
}
