/*
 * Turns SNMP trap PDUs from power distribution units into Event objects, or returns null when a
 * trap is dropped. trapToEvent checks the PDU type and calls convertV1Trap or convertV2Trap. Each
 * converter gets a numeric trap index: the v1 specific-trap field, or the last sub-identifier of
 * the v2 trap OID. It then finds the device Identity from the sender IP and a proxy index varbind,
 * sets the common event fields and passes the event to one decode method per trap family. Each
 * decode method reads the free-text argument varbind, picks an event config id from it and appends
 * parameters through varBindsToEventParams, using the OID table for the PDU's SNMP version. The
 * only shared state is static constants and the two lookup tables, which are filled in static
 * initializers and only read afterwards.
 */
package com.cydavik.polaris.plugins.pdu.apc;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.polaris.data.db.event.Event;
import com.cydavik.polaris.data.db.event.EventConfig;
import com.cydavik.polaris.data.db.event.EventConstants;
import com.cydavik.polaris.data.db.event.EventConstants.ParamKey;
import com.cydavik.polaris.data.db.event.EventParam;
import com.cydavik.polaris.plugins.pdu.api.AbstractIdentityFactory;
import com.cydavik.polaris.plugins.pdu.api.IdentityFactory;
import com.cydavik.polaris.plugins.pdu.api.PluginApiActionException;
import com.cydavik.polaris.plugins.pdu.api.PluginApiPersistenceException;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;
import com.cydavik.polaris.plugins.pdu.api.utils.SnmpTrapUtils;
import com.cydavik.polaris.plugins.pdu.api.utils.SnmpUtils;
import com.cydavik.polaris.plugins.pdu.core.IPduTrap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * Converts SNMP traps from APC PDUs into events.  Both SNMPv1 and SNMPv2c traps are supported.
 */
public class Trap implements IPduTrap {

	/**
	 * Category pushed as the ThreadLogger prefix in trapToEvent only; the private helpers log
	 * under it because they run inside that call, not because they push it themselves.
	 */
	private static final String LOG4J_CATEGORY = "Polaris.Apc.Plugin";

	// snmp args string parsing helpers
	private static final String MAXIMUM = " maximum";
	/**
	 * The matching fragments are lowercase and start with a space, because the condition decoders
	 * lowercase the argument text before calling contains and the space keeps a match off the
	 * middle of a longer word; e.g. " low" is not found in "below" but is found in a text such as
	 * "bank 1 low load".
	 */
	private static final String MINIMUM = " minimum";
	private static final String HIGH = " high";
	private static final String LOW = " low";
	private static final String OVERLOAD = " overload";
	private static final String TEMPERATURE = " temperature";
	private static final String HUMIDITY = " humidity";
	private static final String BANK = " bank";
	private static final String PHASE =  " phase";

	// pdu-related generic traps
	private static final int PDU_LOW_LOAD 		= 272;
	/**
	 * These numbers are compared against the v1 specific-trap field and the last v2 OID
	 * sub-identifier. Each violation/cleared pair goes to the same decoder, which tells set from
	 * cleared by the parsed argument text, not by the number.
	 */
	private static final int PDU_LOW_LOAD_CLEARED = 273;
	private static final int PDU_NEAR_OVER_LOAD = 274;
	private static final int PDU_NEAR_OVER_LOAD_CLEARED = 275;
	private static final int PDU_OVER_LOAD = 276;
	private static final int PDU_OVER_LOAD_CLEARED = 277;
	private static final int PDU_OUTLET_ON = 268;
	private static final int PDU_OUTLET_OFF = 269;

	// environmental sensor traps
	private static final int ENV_HIGH_TEMP_THRESHOLD_VIOLATION 			= 253;
	/**
	 * Environmental numbers route the same way in both SNMP versions; e.g. 253 and 254 both reach
	 * decodeEnvHighTempThresholdTrap.
	 */
	private static final int ENV_HIGH_TEMP_THRESHOLD_VIOLATION_CLEARED 	= 254;
	private static final int ENV_LOW_TEMP_THRESHOLD_VIOLATION  			= 255;
	private static final int ENV_LOW_TEMP_THRESHOLD_VIOLATION_CLEARED  	= 256;
	private static final int ENV_HIGH_HUMIDITY_THRESHOLD_VIOLATION 		= 257;
	private static final int ENV_HIGH_HUMIDITY_THRESHOLD_VIOLATION_CLEARED = 258;
	private static final int ENV_LOW_HUMIDITY_THRESHOLD_VIOLATION  		= 259;
	private static final int ENV_LOW_HUMIDITY_THRESHOLD_VIOLATION_CLEARED = 260;

	// rPDU condition traps
	private static final int RPDU_CRITICAL_CONDITION = 750;
	/**
	 * Unlike the load and environment pairs, each condition number here has its own decoder,
	 * because set and cleared differ in the config ids they choose and not in a parsed state word.
	 */
	private static final int RPDU_CRITICAL_CONDITION_CLEARED = 751;
	private static final int RPDU_WARNING_CONDITION = 752;
	private static final int RPDU_WARNING_CONDITION_CLEARED = 753;

	// varbind oids we typically care about
	private static final OID OID_PDU_IDENT_NAME = new OID(new int[] {1,3,6,1,4,1,318,1,1,12,1,1});
	/**
	 * Keys of the varbind-to-parameter tables; the variable found for each key is copied into an
	 * event parameter under the mapped ParamKey.
	 */
	private static final OID OID_PDU_OUTLET_CONTROL_INDEX = new OID(new int[] {1,3,6,1,4,1,318,1,1,12,3,3,1,1,1});
	private static final OID OID_PDU_OUTLET_CONTROL_NAME  = new OID(new int[] {1,3,6,1,4,1,318,1,1,12,3,3,1,1,2});

	/**
	 * Present only in the v1 table, so v2 traps never get an externalSensorNumber parameter from
	 * varBindsToEventParams.
	 */
	private static final OID OID_EMS_IDENT_SERIAL_NUM = new OID(new int[] {1,3,6,1,4,1,318,1,1,10,3,1,6});
	/**
	 * Prefix of the varbind holding the argument text that every decoder parses. It is matched
	 * with startsWith, so any instance suffix is accepted; if several varbinds match, the last
	 * non-empty one wins.
	 */
	private static final OID OID_ARGS_STRING = new OID(new int[] {1,3,6,1,4,1,318,2,3,3});
	/**
	 * Prefix of the varbind carrying the proxy index, which is passed with the sender IP to the
	 * identity lookup in both converters.
	 */
	private static final OID OID_DEVICE_NUM = new OID(new int[] {1,3,6,1,4,1,318,2,3,6});

	// varbinds->event params mapping tables
	private static final Map<OID, ParamKey> s_oidToParamMapV1 = new HashMap<OID, ParamKey>();
	/**
	 * Version 1 table, with four OIDs mapped to parameter keys. HashMap iteration order is not
	 * defined, so the order of parameters that varBindsToEventParams builds from it is not fixed.
	 */
	static
    {
        s_oidToParamMapV1.put(OID_PDU_IDENT_NAME, ParamKey.pduName);
        s_oidToParamMapV1.put(OID_PDU_OUTLET_CONTROL_INDEX, ParamKey.outletLabel);
        s_oidToParamMapV1.put(OID_PDU_OUTLET_CONTROL_NAME, ParamKey.outletName);
        s_oidToParamMapV1.put(OID_EMS_IDENT_SERIAL_NUM, ParamKey.externalSensorNumber);
    }

	// varbinds->event params mapping tables
	private static final Map<OID, ParamKey> s_oidToParamMapV2 = new HashMap<OID, ParamKey>();
	/**
	 * Version 2 table: the same entries as v1 except the external sensor serial number.
	 */
	static
    {
        s_oidToParamMapV2.put(OID_PDU_IDENT_NAME, ParamKey.pduName);
        s_oidToParamMapV2.put(OID_PDU_OUTLET_CONTROL_INDEX, ParamKey.outletLabel);
        s_oidToParamMapV2.put(OID_PDU_OUTLET_CONTROL_NAME, ParamKey.outletName);
    }

	/**
	 * Construct in-memory representation of the trap based on the incoming SNMP PDU
	 * @param identity
	 * @param snmpPdu
	 * @return the event, or null if the trap is discarded
	 */
	@Override
	public Event trapToEvent(Identity identity, PDU snmpPdu) throws PluginApiPersistenceException, PluginApiActionException {

		// setup log category
		ThreadLogger.pushPrefix(LOG4J_CATEGORY);
		ThreadLogger log = ThreadLogger.getLogger(this.getClass());
		Event event = null;

		// The try exists so the finally below pairs the push above with exactly one pop on every
		// exit. That includes the early null returns for informs and unknown types, and any
		// exception thrown by the converters.
		try {
			if (log.isDebugEnabled()) {
				log.debug("trapToEvent: converting trap from  pdu id " + identity.getPduHandle());
			}

			// The snmp4j type constant picks the path: V1TRAP and TRAP are converted, while INFORM
			// and every other type yield null without reaching the identity factory.
			int type = snmpPdu.getType();
			switch (type){
			// A PDU whose type is V1TRAP but which is not a PDUv1 instance makes convertV1Trap
			// throw IllegalArgumentException; this propagates to the caller after the prefix is
			// popped.
			case PDU.V1TRAP: {
				log.info("Received Trap and invoking convertV1Trap");
				event = convertV1Trap(identity, snmpPdu);
			}
				break;
			case PDU.TRAP: {
				log.info("Received Trap and invoking convertV2Trap");
				event = convertV2Trap(identity, snmpPdu);
			}
				break;
			case PDU.INFORM : {
				log.info("trapToEvent: SNMPv2c/v3 informs not currently supported, discarding...");
				return null;
			}
			default: {
				log.info("trapToEvent: Invalid PDU type received (type=" + snmpPdu.getType() +"), discarding.");
				return null;
			}
			}
		}
		finally {
			ThreadLogger.popPrefix();
		}

		// Null here means a converter dropped the trap: no matching device, an unsupported trap
		// number, or argument text that a parser rejected.
		return event;
	}

	/**
	 * Returns false for every config passed in; the argument is not inspected.
	 */
	@Override
	public boolean clearActiveEventsRegardlessOfThresholdTypeAndSeverity(
			EventConfig eventConfig) {
		return false;
	}

	/**
	 * Dispatches a v1 trap on its specific-trap field only; the generic-trap field is logged but
	 * never affects which decoder runs.
	 */
	private Event convertV1Trap(Identity identity, PDU snmpPdu)
	{
		ThreadLogger log =ThreadLogger.getLogger(this.getClass());
		if (log.isDebugEnabled()) {
			log.debug("convertV1Trap: entering...");
		}
		Event event = null;

		// make sure caller did not use the wrong factory method
		if (!(snmpPdu instanceof PDUv1)) {
			// Checked before any field is read, because the cast below needs the v1 subclass to
			// reach the enterprise and trap fields.
			throw new IllegalArgumentException("Only PDUv1 SNMP PDU's supported.");
		}

		// cast into working-mode
		PDUv1 snmpV1Pdu = (PDUv1) snmpPdu;

		// extract oid's
		OID enterpriseOID = snmpV1Pdu.getEnterprise();
		int genericTrap = snmpV1Pdu.getGenericTrap();
		int specificTrap = snmpV1Pdu.getSpecificTrap();

		if (log.isDebugEnabled()) {
			log.debug("convertV1Trap: enterprise="+enterpriseOID+", generic="+genericTrap+", specifc="+specificTrap);
		}

		String trapOidString = enterpriseOID.toString() + "." + specificTrap;
		log.info("TrapOIDString: "+trapOidString);
		// Each varbind under OID_DEVICE_NUM with non-empty text overwrites the index, so the last
		// one in PDU order wins; with none, the default 1 stays.
		Integer proxyIndex = 1;  // proxyTarget is defaulted to 1 if not specified
		for (VariableBinding vb : snmpPdu.toArray()) {
			if (log.isDebugEnabled()) {
				log.debug("convertV1Trap: processing vb: " + vb.getOid());
			}
			if (vb.getOid().startsWith(OID_DEVICE_NUM)) {
				if ((vb.getVariable() != null) && (vb.getVariable().toString().length()>0)) {
					proxyIndex = vb.getVariable().toInt();
				}
			}
		}
		// Clamps values below 1, e.g. 0 or -4, to 1 before the lookup, which also makes them
		// eligible for the null-index fallback below.
		if (proxyIndex == null || proxyIndex < 1) {
			log.info("convertV1Trap: proxy index is null or is less than 1. Defaulting to 1.");
			proxyIndex = 1;
		}

		// initialize event
		event = new Event();
		// The Event is allocated before the lookup; if no Identity is found it is simply abandoned
		// by the null return.
		IdentityFactory identityFactory = AbstractIdentityFactory.getInstance();
		String ipAddress = identityFactory.getIpAddress(identity);
		// Lookup by sender IP plus proxy index. The incoming identity is used only for its IP
		// address, and the device handle stored on the event comes from the Identity found here.
		Identity newIdentity = identityFactory.getIdentity(ipAddress, proxyIndex);

		// check if we were able to extract identity and if yes copy it over and skip initialization operation
		if (newIdentity == null) {
			// Retries with a null index only when the index is 1, whether sent or defaulted. E.g.
			// index 3 with no match is dropped at once, without a second lookup.
			if (proxyIndex == 1) {
				// try looking up the identity w/o proxy index for backwards compatibility w/ devices
				// not using proxy index
				newIdentity = identityFactory.getIdentity(ipAddress, null);
			}

			if (newIdentity == null) {
				// if we could not parse the id number and find the device then just drop it
				// since we no longer have a concept of a device-wide level event
				log.info("convertV1Trap: Unable to associate trap w/ a PDU at IP adddress " + ipAddress + " and proxy index " + proxyIndex);
				return null;
			}
		}

		// The common fields are set before decoding. Decoders add the config id and parameters to
		// this same object and return it, or return null to discard it.
		event.setCreatedAt(new Date());
		event.setTrapOid(trapOidString);
		event.setPduId(newIdentity.getPduHandle());
		event.setSource(1);

		// decode the trap payload using the specific parser
		switch (specificTrap) {
			// The set and cleared numbers of each load or environment pair share one decoder; e.g.
			// 276 and 277 both reach decodePduOverLoadTrap.
			case ENV_HIGH_TEMP_THRESHOLD_VIOLATION:
				event = decodeEnvHighTempThresholdTrap(event, snmpPdu);
				break;
			case ENV_HIGH_TEMP_THRESHOLD_VIOLATION_CLEARED:
				event = decodeEnvHighTempThresholdTrap(event, snmpPdu);
				break;
			case ENV_LOW_TEMP_THRESHOLD_VIOLATION:
				event = decodeEnvLowTempThresholdTrap(event, snmpPdu);
				break;
			case ENV_LOW_TEMP_THRESHOLD_VIOLATION_CLEARED:
				event = decodeEnvLowTempThresholdTrap(event, snmpPdu);
				break;
			case ENV_HIGH_HUMIDITY_THRESHOLD_VIOLATION:
				event = decodeEnvHighHumidityThresholdTrap(event, snmpPdu);
				break;
			case ENV_HIGH_HUMIDITY_THRESHOLD_VIOLATION_CLEARED:
				event = decodeEnvHighHumidityThresholdTrap(event, snmpPdu);
				break;
			case ENV_LOW_HUMIDITY_THRESHOLD_VIOLATION:
				event = decodeEnvLowHumidityThresholdTrap(event, snmpPdu);
				break;
			case ENV_LOW_HUMIDITY_THRESHOLD_VIOLATION_CLEARED:
				event = decodeEnvLowHumidityThresholdTrap(event, snmpPdu);
				break;
			case PDU_OUTLET_ON:
				event = decodePduOutletStatusTrap(event, snmpPdu);
				break;
			case PDU_OUTLET_OFF:
				event = decodePduOutletStatusTrap(event, snmpPdu);
				break;
			case PDU_LOW_LOAD:
				event = decodePduLowLoadTrap(event, snmpPdu);
				break;
			case PDU_LOW_LOAD_CLEARED:
				event = decodePduLowLoadTrap(event, snmpPdu);
				break;
			case PDU_NEAR_OVER_LOAD:
				event = decodePduNearOverLoadTrap(event, snmpPdu);
				break;
			case PDU_NEAR_OVER_LOAD_CLEARED:
				event = decodePduNearOverLoadTrap(event, snmpPdu);
				break;
			case PDU_OVER_LOAD:
				event = decodePduOverLoadTrap(event, snmpPdu);
					break;
			case PDU_OVER_LOAD_CLEARED:
				event = decodePduOverLoadTrap(event, snmpPdu);
				break;

			 // rPDU condition traps
			case RPDU_CRITICAL_CONDITION:
				event = decodePduCriticalConditionTrap(event, snmpPdu);
				break;
			case RPDU_CRITICAL_CONDITION_CLEARED:
				event = decodePduCriticalConditionClearedTrap(event, snmpPdu);
				break;
			case RPDU_WARNING_CONDITION:
				event = decodePduWarningConditionTrap(event, snmpPdu);
				break;
			case RPDU_WARNING_CONDITION_CLEARED:
				event = decodePduWarningConditionClearedTrap(event, snmpPdu);
				break;
			// Any number not listed, e.g. 300, is logged and returns null, so the allocated event
			// is discarded.
			default:
				log.info("Unsupported trap index (" + specificTrap + ") encountered, discarding...");
				return null;
		}

		return event;
	}

	/**
	 * Same steps as convertV1Trap, except that the trap number is the last sub-identifier of the
	 * v2 trap OID varbind and the recorded trap OID is that full identifier string.
	 */
	private Event convertV2Trap(Identity identity, PDU snmpPdu)
	{
		ThreadLogger log =ThreadLogger.getLogger(this.getClass());
		if (log.isDebugEnabled()) {
			log.debug("convertV2Trap: entering...");
		}
		Event event = null;

		// the last sub-identifier of the trap oid identifies the trap
		String trapOidString = SnmpTrapUtils.getSnmpV2TrapIdentifier(snmpPdu.toArray());
		// removeLast strips and returns the final arc; e.g. an identifier ending in ".274" gives
		// trapIndex 274, which routes to decodePduNearOverLoadTrap. trapOidString keeps the full
		// text for setTrapOid.
		OID trapOid = new OID(trapOidString);
		int trapIndex = trapOid.removeLast();
		if (log.isDebugEnabled()) {
			log.debug("convertV2Trap: trapIndex="+trapIndex);
		}
		// Same proxy index rules as v1: the last non-empty OID_DEVICE_NUM varbind wins, with a
		// default of 1.
		Integer proxyIndex = 1;  // proxyTarget is defaulted to 1 if not specified
		for (VariableBinding vb : snmpPdu.toArray()) {
			if (log.isDebugEnabled()) {
				log.debug("convertV2Trap: processing vb: " + vb.getOid());
			}
			if (vb.getOid().startsWith(OID_DEVICE_NUM)) {
				if ((vb.getVariable() != null) && (vb.getVariable().toString().length()>0)) {
					proxyIndex = vb.getVariable().toInt();
				}
			}
		}
		// Values below 1 are clamped to 1, exactly as in the v1 path.
		if (proxyIndex == null || proxyIndex < 1) {
			log.info("convertV2Trap: proxy index is null or is less than 1. Defaulting to 1.");
			proxyIndex = 1;
		}

		// initialize event
		event = new Event();
		IdentityFactory identityFactory = AbstractIdentityFactory.getInstance();
		String ipAddress = identityFactory.getIpAddress(identity);
		Identity newIdentity = identityFactory.getIdentity(ipAddress, proxyIndex);

		// check if we were able to extract identity and if yes copy it over and skip initialization operation
		if (newIdentity == null) {
			// Same fallback as v1: a null-index lookup is tried only when the index is 1.
			if (proxyIndex == 1) {
				// try looking up the identity w/o proxy index for backwards compatibility w/ devices
				// not using proxy index
				newIdentity = identityFactory.getIdentity(ipAddress, null);
			}

			if (newIdentity == null) {
				// if we could not parse the id number and find the device then just drop it
				// since we no longer have a concept of a device-wide level event
				log.info("convertV1Trap: Unable to associate trap w/ a PDU at IP adddress " + ipAddress + " and proxy index " + proxyIndex);
				return null;
			}
		}

		// Same common fields as v1; the trap OID stored here is the v2 identifier string before
		// removeLast altered the OID object.
		event.setCreatedAt(new Date());
		event.setTrapOid(trapOidString);
		event.setPduId(newIdentity.getPduHandle());
		event.setSource(1);

		// These cases must stay in step with the v1 switch: a number added to only one switch is
		// discarded for traps of the other SNMP version.
		switch (trapIndex) {
		case ENV_HIGH_TEMP_THRESHOLD_VIOLATION:
			event = decodeEnvHighTempThresholdTrap(event, snmpPdu);
			break;
		case ENV_HIGH_TEMP_THRESHOLD_VIOLATION_CLEARED:
			event = decodeEnvHighTempThresholdTrap(event, snmpPdu);
			break;
		case ENV_LOW_TEMP_THRESHOLD_VIOLATION:
			event = decodeEnvLowTempThresholdTrap(event, snmpPdu);
			break;
		case ENV_LOW_TEMP_THRESHOLD_VIOLATION_CLEARED:
			event = decodeEnvLowTempThresholdTrap(event, snmpPdu);
			break;
		case ENV_HIGH_HUMIDITY_THRESHOLD_VIOLATION:
			event = decodeEnvHighHumidityThresholdTrap(event, snmpPdu);
			break;
		case ENV_HIGH_HUMIDITY_THRESHOLD_VIOLATION_CLEARED:
			event = decodeEnvHighHumidityThresholdTrap(event, snmpPdu);
			break;
		case ENV_LOW_HUMIDITY_THRESHOLD_VIOLATION:
			event = decodeEnvLowHumidityThresholdTrap(event, snmpPdu);
			break;
		case ENV_LOW_HUMIDITY_THRESHOLD_VIOLATION_CLEARED:
			event = decodeEnvLowHumidityThresholdTrap(event, snmpPdu);
			break;
		case PDU_OUTLET_ON:
			event = decodePduOutletStatusTrap(event, snmpPdu);
			break;
		case PDU_OUTLET_OFF:
			event = decodePduOutletStatusTrap(event, snmpPdu);
			break;
		case PDU_LOW_LOAD:
			event = decodePduLowLoadTrap(event, snmpPdu);
			break;
		case PDU_LOW_LOAD_CLEARED:
			event = decodePduLowLoadTrap(event, snmpPdu);
			break;
		case PDU_NEAR_OVER_LOAD:
			event = decodePduNearOverLoadTrap(event, snmpPdu);
			break;
		case PDU_NEAR_OVER_LOAD_CLEARED:
			event = decodePduNearOverLoadTrap(event, snmpPdu);
			break;
		case PDU_OVER_LOAD:
			event = decodePduOverLoadTrap(event, snmpPdu);
			break;
		case PDU_OVER_LOAD_CLEARED:
			event = decodePduOverLoadTrap(event, snmpPdu);
			break;

		 // rPDU condition traps
		case RPDU_CRITICAL_CONDITION:
			event = decodePduCriticalConditionTrap(event, snmpPdu);
			break;
		case RPDU_CRITICAL_CONDITION_CLEARED:
			event = decodePduCriticalConditionClearedTrap(event, snmpPdu);
			break;
		case RPDU_WARNING_CONDITION:
			event = decodePduWarningConditionTrap(event, snmpPdu);
			break;
		case RPDU_WARNING_CONDITION_CLEARED:
			event = decodePduWarningConditionClearedTrap(event, snmpPdu);
			break;
		// Unlisted indexes are logged and return null.
		default:
			log.info("Unsupported trap index (" + trapIndex + ") encountered, discarding...");
			return null;
		}

		if (log.isDebugEnabled()) {
			log.debug("convertV2Trap: finished...returning event");
		}
		return event;
	}

	/**
	 * Outlet decoder shared by 268 and 269; the on/off outcome comes from the parsed argument
	 * text, not from which of the two numbers arrived.
	 */
	private Event decodePduOutletStatusTrap(Event event, PDU snmpPdu)
	{
		ThreadLogger log =ThreadLogger.getLogger(this.getClass());
		// The version comes from the PDU class and only selects the parameter table at the end.
		int snmpVersion = 2;
		if (snmpPdu instanceof PDUv1) {
			snmpVersion = 1;
		}
		if (log.isDebugEnabled()) {
			log.debug("decodeOutletStatusTrap: processing snmpv"+snmpVersion+" 'rPDUOutletOn/rPDUOutletOff' trap...");
		}

		// get the string w/ the supporting information (name of the event inlet and what changed)
		String sensorArgsVbStr = null;
		if (log.isDebugEnabled()) {
			log.debug("decodeOutletStatusTrap: iterating over varbinds...");
		}
		// Keeps the last non-empty varbind under OID_ARGS_STRING; if none matches, the value stays
		// null and that null is what the parser receives.
		for (VariableBinding vb : snmpPdu.toArray()) {
			if (log.isDebugEnabled()) {
				log.debug("decodeOutletOnTrap: processing vb: " + vb.getOid());
			}
			if (vb.getOid().startsWith(OID_ARGS_STRING)) {
				if ((vb.getVariable() != null) && (vb.getVariable().toString().length()>0)) {
					sensorArgsVbStr = vb.getVariable().toString();
				}
			}
		}

		// retrieve the state of the outlet
		String outletState = null; // on/off
		// A parser rejection signalled by IllegalArgumentException discards the whole trap, since
		// no config id can be chosen without a state.
		try {
			outletState = TrapUtils.parseArgString(sensorArgsVbStr);
		} catch (IllegalArgumentException e) {
			log.error("Failed to decode outlet status trap, reason: "+e.getMessage()+ ",  discarding...");
			return null;
		}
		if (log.isDebugEnabled()) {
			log.debug("decodeOutletStatusTrap: state=" + outletState);
		}
		// Exact, case-sensitive comparison: only the parsed value "on." selects outletPowerOn, and
		// any other value, such as "On." or "off.", selects outletPowerOff.
		if (outletState.equals("on.")) {
			event.setEventConfigId(EventConstants.Name.outletPowerOn.getConfigId());
		} else  {
			event.setEventConfigId(EventConstants.Name.outletPowerOff.getConfigId());
		}

		List<EventParam> params = null;

		// Mapped varbind parameters are appended after the config id is set; the v1 table also
		// looks up the external sensor serial.
		if (snmpVersion == 1) {
			params = varBindsToEventParams(snmpPdu.toArray(), s_oidToParamMapV1);
		} else {
			params = varBindsToEventParams(snmpPdu.toArray(), s_oidToParamMapV2);
		}
		for (EventParam eventParam : params) {
			event.addEventParam(eventParam);
		}

		return event;
	}

	/**
	 * Over-load decoder shared by 276 and 277, mapped to the inlet over-current critical pair.
	 */
	private Event decodePduOverLoadTrap(Event event, PDU snmpPdu)
	{
		ThreadLogger log =ThreadLogger.getLogger(this.getClass());
		int snmpVersion = 2;
		if (snmpPdu instanceof PDUv1) {
			snmpVersion = 1;
		}
		if (log.isDebugEnabled()) {
			log.debug("decodePduOverLoadTrap: processing snmpv"+snmpVersion+" 'rPDUOverLoad/rPDUOverLoadCleared' trap...");
		}

		// get the string w/ the supporting information (name of the event inlet and what changed)
		String sensorArgsVbStr = null;
		if (log.isDebugEnabled()) {
			log.debug("decodePduOverLoadTrap: iterating over varbinds...");
		}
		for (VariableBinding vb : snmpPdu.toArray()) {
			if (log.isDebugEnabled()) {
				log.debug("decodePduOverLoadTrap: processing vb: " + vb.getOid());
			}
			if (vb.getOid().startsWith(OID_ARGS_STRING)) {
				if ((vb.getVariable() != null) && (vb.getVariable().toString().length()>0)) {
					sensorArgsVbStr = vb.getVariable().toString();
				}
			}
		}

		// retrieve the state of the pdu
		String pduState = null;
		try {
			pduState = TrapUtils.parseArgString(sensorArgsVbStr);
		} catch (IllegalArgumentException e) {
			log.error("Failed to decode over load trap, reason: "+e.getMessage()+ ",  discarding...");
			return null;
		}
		if (log.isDebugEnabled()) {
			log.debug("decodePduOverLoadTrap: state=" + pduState);
		}
		// Only the exact parsed text "cleared." selects the clear config; any other value,
		// including "Cleared.", raises inletOverCurrentCritical.
		if (pduState.equals("cleared.")) {
			event.setEventConfigId(EventConstants.Name.inletOverCurrentCriticalClear.getConfigId());
		} else  {
			event.setEventConfigId(EventConstants.Name.inletOverCurrentCritical.getConfigId());
		}

		List<EventParam> params = null;

		if (snmpVersion == 1) {
			params = varBindsToEventParams(snmpPdu.toArray(), s_oidToParamMapV1);
		} else {
			params = varBindsToEventParams(snmpPdu.toArray(), s_oidToParamMapV2);
		}
		for (EventParam eventParam : params) {
			event.addEventParam(eventParam);
		}

		return event;
	}

	/**
	 * Low-load decoder shared by 272 and 273, mapped to the inlet under-current warning pair with
	 * the same "cleared." test.
	 */
	private Event decodePduLowLoadTrap(Event event, PDU snmpPdu)
	{
		ThreadLogger log =ThreadLogger.getLogger(this.getClass());
		int snmpVersion = 2;
		if (snmpPdu instanceof PDUv1) {
			snmpVersion = 1;
		}
		if (log.isDebugEnabled()) {
			log.debug("decodePduLowLoadTrap: processing snmpv"+snmpVersion+" 'rPDULowLoad/rPDULowLoadCleared' trap...");
		}

		// get the string w/ the supporting information (name of the event inlet and what changed)
		String sensorArgsVbStr = null;
		if (log.isDebugEnabled()) {
			log.debug("decodePduLowLoadTrap: iterating over varbinds...");
		}
		for (VariableBinding vb : snmpPdu.toArray()) {
			if (log.isDebugEnabled()) {
				log.debug("decodePduLowLoadTrap: processing vb: " + vb.getOid());
			}
			if (vb.getOid().startsWith(OID_ARGS_STRING)) {
				if ((vb.getVariable() != null) && (vb.getVariable().toString().length()>0)) {
					sensorArgsVbStr = vb.getVariable().toString();
				}
			}
		}

		// retrieve the state of the pdu
		String pduState = null;
		try {
			pduState = TrapUtils.parseArgString(sensorArgsVbStr);
		} catch (IllegalArgumentException e) {
			log.error("Failed to decode low load trap, reason: "+e.getMessage()+ ",  discarding...");
			return null;
		}
		if (log.isDebugEnabled()) {
			log.debug("decodePduLowLoadTrap: state=" + pduState);
		}
		// Low load maps to a warning-level event, while overload maps to a critical one.
		if (pduState.equals("cleared.")) {
			event.setEventConfigId(EventConstants.Name.inletUnderCurrentWarningClear.getConfigId());
		} else  {
			event.setEventConfigId(EventConstants.Name.inletUnderCurrentWarning.getConfigId());
		}

		List<EventParam> params = null;

		if (snmpVersion == 1) {
			params = varBindsToEventParams(snmpPdu.toArray(), s_oidToParamMapV1);
		} else {
			params = varBindsToEventParams(snmpPdu.toArray(), s_oidToParamMapV2);
		}
		for (EventParam eventParam : params) {
			event.addEventParam(eventParam);
		}

		return event;
	}

	/**
	 * Near-over-load decoder shared by 274 and 275. It maps to the inlet over-current warning
	 * pair, whereas a full overload maps to the critical pair.
	 */
	private Event decodePduNearOverLoadTrap(Event event, PDU snmpPdu)
	{
		ThreadLogger log =ThreadLogger.getLogger(this.getClass());
		int snmpVersion = 2;
		if (snmpPdu instanceof PDUv1) {
			snmpVersion = 1;
		}
		if (log.isDebugEnabled()) {
			log.debug("decodePduNearOverLoadTrap: processing snmpv"+snmpVersion+" 'rPDUNearOverLoad/rPDUNearOverLoadCleared' trap...");
		}

		// get the string w/ the supporting information (name of the event inlet and what changed)
		String sensorArgsVbStr = null;
		if (log.isDebugEnabled()) {
			log.debug("decodePduNearOverLoadTrap: iterating over varbinds...");
		}
		for (VariableBinding vb : snmpPdu.toArray()) {
			if (log.isDebugEnabled()) {
				log.debug("decodePduNearOverLoadTrap: processing vb: " + vb.getOid());
			}
			if (vb.getOid().startsWith(OID_ARGS_STRING)) {
				if ((vb.getVariable() != null) && (vb.getVariable().toString().length()>0)) {
					sensorArgsVbStr = vb.getVariable().toString();
				}
			}
		}

		// retrieve the state of the pdu
		String pduState = null;
		try {
			pduState = TrapUtils.parseArgString(sensorArgsVbStr);
		} catch (IllegalArgumentException e) {
			log.error("Failed to decode near over load trap, reason: "+e.getMessage()+ ",  discarding...");
			return null;
		}
		if (log.isDebugEnabled()) {
			log.debug("decodePduNearOverLoadTrap: state=" + pduState);
		}
		// "cleared." selects inletOverCurrentWarningClear; every other parsed value selects
		// inletOverCurrentWarning.
		if (pduState.equals("cleared.")) {
			event.setEventConfigId(EventConstants.Name.inletOverCurrentWarningClear.getConfigId());
		} else  {
			event.setEventConfigId(EventConstants.Name.inletOverCurrentWarning.getConfigId());
		}

		List<EventParam> params = null;

		if (snmpVersion == 1) {
			params = varBindsToEventParams(snmpPdu.toArray(), s_oidToParamMapV1);
		} else {
			params = varBindsToEventParams(snmpPdu.toArray(), s_oidToParamMapV2);
		}
		for (EventParam eventParam : params) {
			event.addEventParam(eventParam);
		}

		return event;
	}

	/**
	 * High temperature threshold decoder shared by 253 and 254, mapped to the over-temperature
	 * critical pair.
	 */
	private Event decodeEnvHighTempThresholdTrap(Event event, PDU snmpPdu)
	{
		ThreadLogger log =ThreadLogger.getLogger(this.getClass());
		int snmpVersion = 2;
		if (snmpPdu instanceof PDUv1) {
			snmpVersion = 1;
		}
		if (log.isDebugEnabled()) {
			log.debug("decodeEnvHighTempThresholdTrap: processing snmpv"+snmpVersion+" 'envHighTempThresholdViolation/envHighTempThresholdViolationCleared' trap...");
		}

		// get the string w/ the supporting information (name of the event inlet and what changed)
		String sensorArgsVbStr = null;
		if (log.isDebugEnabled()) {
			log.debug("decodeEnvHighTempThresholdTrap: iterating over varbinds...");
		}
		for (VariableBinding vb : snmpPdu.toArray()) {
			if (log.isDebugEnabled()) {
				log.debug("decodeEnvHighTempThresholdTrap: processing vb: " + vb.getOid());
			}
			if (vb.getOid().startsWith(OID_ARGS_STRING)) {
				if ((vb.getVariable() != null) && (vb.getVariable().toString().length()>0)) {
					sensorArgsVbStr = vb.getVariable().toString();
				}
			}
		}

		// retrieve the state of the sensor
		String envState = null;
		try {
			envState = TrapUtils.parseArgString(sensorArgsVbStr);
		} catch (IllegalArgumentException e) {
			log.error("Failed to decode high temp threshold trap, reason: "+e.getMessage()+ ",  discarding...");
			return null;
		}
		if (log.isDebugEnabled()) {
			log.debug("decodeEnvHighTempThresholdTrap: state=" + envState);
		}
		// "cleared." selects envOverTemperatureCriticalClear, and any other value selects
		// envOverTemperatureCritical.
		if (envState.equals("cleared.")) {
			event.setEventConfigId(EventConstants.Name.envOverTemperatureCriticalClear.getConfigId());
		} else  {
			event.setEventConfigId(EventConstants.Name.envOverTemperatureCritical.getConfigId());
		}

		List<EventParam> params = null;

		if (snmpVersion == 1) {
			params = varBindsToEventParams(snmpPdu.toArray(), s_oidToParamMapV1);
		} else {
			params = varBindsToEventParams(snmpPdu.toArray(), s_oidToParamMapV2);
		}
		for (EventParam eventParam : params) {
			event.addEventParam(eventParam);
		}

		return event;
	}

	/**
	 * Low temperature threshold decoder shared by 255 and 256, mapped to the under-temperature
	 * critical pair.
	 */
	private Event decodeEnvLowTempThresholdTrap(Event event, PDU snmpPdu)
	{
		ThreadLogger log =ThreadLogger.getLogger(this.getClass());
		int snmpVersion = 2;
		if (snmpPdu instanceof PDUv1) {
			snmpVersion = 1;
		}
		if (log.isDebugEnabled()) {
			log.debug("decodeEnvHighLowThresholdTrap: processing snmpv"+snmpVersion+" 'envHighLowThresholdViolation/envHighLowThresholdViolationCleared' trap...");
		}

		// get the string w/ the supporting information (name of the event inlet and what changed)
		String sensorArgsVbStr = null;
		if (log.isDebugEnabled()) {
			log.debug("decodeEnvLowTempThresholdTrap: iterating over varbinds...");
		}
		for (VariableBinding vb : snmpPdu.toArray()) {
			if (log.isDebugEnabled()) {
				log.debug("decodeEnvLowTempThresholdTrap: processing vb: " + vb.getOid());
			}
			if (vb.getOid().startsWith(OID_ARGS_STRING)) {
				if ((vb.getVariable() != null) && (vb.getVariable().toString().length()>0)) {
					sensorArgsVbStr = vb.getVariable().toString();
				}
			}
		}

		// retrieve the state of the sensor
		String envState = null;
		try {
			envState = TrapUtils.parseArgString(sensorArgsVbStr);
		} catch (IllegalArgumentException e) {
			log.error("Failed to decode low temp threshold trap, reason: "+e.getMessage()+ ",  discarding...");
			return null;
		}
		if (log.isDebugEnabled()) {
			log.debug("decodeEnvLowTempThresholdTrap: state=" + envState);
		}
		// Same exact "cleared." test as the other threshold decoders; a parsed value in another
		// case raises the violation event.
		if (envState.equals("cleared.")) {
			event.setEventConfigId(EventConstants.Name.envUnderTemperatureCriticalClear.getConfigId());
		} else  {
			event.setEventConfigId(EventConstants.Name.envUnderTemperatureCritical.getConfigId());
		}

		List<EventParam> params = null;

		if (snmpVersion == 1) {
			params = varBindsToEventParams(snmpPdu.toArray(), s_oidToParamMapV1);
		} else {
			params = varBindsToEventParams(snmpPdu.toArray(), s_oidToParamMapV2);
		}
		for (EventParam eventParam : params) {
			event.addEventParam(eventParam);
		}

		return event;
	}


	/**
	 * High humidity threshold decoder shared by 257 and 258, mapped to the over-humidity critical
	 * pair.
	 */
	private Event decodeEnvHighHumidityThresholdTrap(Event event, PDU snmpPdu)
	{
		ThreadLogger log =ThreadLogger.getLogger(this.getClass());
		int snmpVersion = 2;
		if (snmpPdu instanceof PDUv1) {
			snmpVersion = 1;
		}
		if (log.isDebugEnabled()) {
			log.debug("decodeEnvHighHumidityThresholdTrap: processing snmpv"+snmpVersion+" 'envHighHumidityThresholdViolation/envHighHumidityThresholdViolationCleared' trap...");
		}

		// get the string w/ the supporting information (name of the event inlet and what changed)
		String sensorArgsVbStr = null;
		if (log.isDebugEnabled()) {
			log.debug("decodeEnvHighHumidityThresholdTrap: iterating over varbinds...");
		}
		for (VariableBinding vb : snmpPdu.toArray()) {
			if (log.isDebugEnabled()) {
				log.debug("decodeEnvHighHumidityThresholdTrap: processing vb: " + vb.getOid());
			}
			if (vb.getOid().startsWith(OID_ARGS_STRING)) {
				if ((vb.getVariable() != null) && (vb.getVariable().toString().length()>0)) {
					sensorArgsVbStr = vb.getVariable().toString();
				}
			}
		}

		// retrieve the state of the sensor
		String envState = null;
		try {
			envState = TrapUtils.parseArgString(sensorArgsVbStr);
		} catch (IllegalArgumentException e) {
			log.error("Failed to decode high humidity threshold trap, reason: "+e.getMessage()+ ",  discarding...");
			return null;
		}
		if (log.isDebugEnabled()) {
			log.debug("decodeEnvHighHumidityThresholdTrap: state=" + envState);
		}
		// "cleared." selects envOverHumidityCriticalClear, otherwise envOverHumidityCritical.
		if (envState.equals("cleared.")) {
			event.setEventConfigId(EventConstants.Name.envOverHumidityCriticalClear.getConfigId());
		} else  {
			event.setEventConfigId(EventConstants.Name.envOverHumidityCritical.getConfigId());
		}

		List<EventParam> params = null;

		if (snmpVersion == 1) {
			params = varBindsToEventParams(snmpPdu.toArray(), s_oidToParamMapV1);
		} else {
			params = varBindsToEventParams(snmpPdu.toArray(), s_oidToParamMapV2);
		}
		for (EventParam eventParam : params) {
			event.addEventParam(eventParam);
		}

		return event;
	}

	/**
	 * Low humidity threshold decoder shared by 259 and 260, mapped to the under-humidity critical
	 * pair.
	 */
	private Event decodeEnvLowHumidityThresholdTrap(Event event, PDU snmpPdu)
	{
		ThreadLogger log =ThreadLogger.getLogger(this.getClass());
		int snmpVersion = 2;
		if (snmpPdu instanceof PDUv1) {
			snmpVersion = 1;
		}
		if (log.isDebugEnabled()) {
			log.debug("decodeEnvLowHumidityThresholdTrap: processing snmpv"+snmpVersion+" 'envLowHumidityThresholdViolation/envLowHumidityThresholdViolationCleared' trap...");
		}

		// get the string w/ the supporting information (name of the event inlet and what changed)
		String sensorArgsVbStr = null;
		if (log.isDebugEnabled()) {
			log.debug("decodeEnvLowHumidityThresholdTrap: iterating over varbinds...");
		}
		for (VariableBinding vb : snmpPdu.toArray()) {
			if (log.isDebugEnabled()) {
				log.debug("decodeEnvLowHumidityThresholdTrap: processing vb: " + vb.getOid());
			}
			if (vb.getOid().startsWith(OID_ARGS_STRING)) {
				if ((vb.getVariable() != null) && (vb.getVariable().toString().length()>0)) {
					sensorArgsVbStr = vb.getVariable().toString();
				}
			}
		}

		// retrieve the state of the sensor
		String envState = null;
		try {
			envState = TrapUtils.parseArgString(sensorArgsVbStr);
		} catch (IllegalArgumentException e) {
			log.error("Failed to decode low humidity threshold trap, reason: "+e.getMessage()+ ",  discarding...");
			return null;
		}
		if (log.isDebugEnabled()) {
			log.debug("decodeEnvLowHumidityThresholdTrap: state=" + envState);
		}
		// "cleared." selects envUnderHumidityCriticalClear, otherwise envUnderHumidityCritical.
		if (envState.equals("cleared.")) {
			event.setEventConfigId(EventConstants.Name.envUnderHumidityCriticalClear.getConfigId());
		} else  {
			event.setEventConfigId(EventConstants.Name.envUnderHumidityCritical.getConfigId());
		}

		List<EventParam> params = null;

		if (snmpVersion == 1) {
			params = varBindsToEventParams(snmpPdu.toArray(), s_oidToParamMapV1);
		} else {
			params = varBindsToEventParams(snmpPdu.toArray(), s_oidToParamMapV2);
		}
		for (EventParam eventParam : params) {
			event.addEventParam(eventParam);
		}

		return event;
	}

	/**
	 * Critical condition decoder for 750. It classifies the lowercased argument text by substring
	 * and may add a breaker or line label before the mapped varbind parameters.
	 */
	private Event decodePduCriticalConditionTrap(Event event, PDU snmpPdu)
	{
		ThreadLogger log =ThreadLogger.getLogger(this.getClass());
		int snmpVersion = 2;
		if (snmpPdu instanceof PDUv1) {
			snmpVersion = 1;
		}
		if (log.isDebugEnabled()) {
			log.debug("decodePduCriticalConditionTrap: processing snmpv"+snmpVersion+" 'rPduCriticalCondition' trap...");
		}

		// get the string w/ the supporting information (name of the event inlet and what changed)
		String sensorArgsVbStr = null;
		if (log.isDebugEnabled()) {
			log.debug("decodePduCriticalConditionTrap: iterating over varbinds...");
		}
		for (VariableBinding vb : snmpPdu.toArray()) {
			if (log.isDebugEnabled()) {
				log.debug("decodePduCriticalConditionTrap: processing vb: " + vb.getOid());
			}
			if (vb.getOid().startsWith(OID_ARGS_STRING)) {
				if ((vb.getVariable() != null) && (vb.getVariable().toString().length()>0)) {
					sensorArgsVbStr = vb.getVariable().toString();
				}
			}
		}

		// retrieve the state of the pdu
		String sensorType = null;
		String sensorNum = null;
		EventParam param = null;
		// Lowercasing happens inside the try, but only IllegalArgumentException from the two
		// parsers is caught and turned into a null return.
		try {
			// case insensitive comparisions
			sensorArgsVbStr = sensorArgsVbStr.toLowerCase();
			// sensorType is only logged; the config id is chosen below from substrings of the
			// lowercased text itself. sensorNum may be null, and then no label parameter is added.
			sensorType = TrapUtils.parsePduArgString(sensorArgsVbStr);
			sensorNum = TrapUtils.parsePduSensorString(sensorArgsVbStr);
		} catch (IllegalArgumentException e) {
			log.error("Failed to decode  critical condition threshold trap, reason: "+e.getMessage()+ ",  discarding...");
			return null;
		}
		// The branches after this log are tested in the order bank, phase, temperature, humidity,
		// and the first match wins; e.g. text containing both " bank" and " phase" is treated as a
		// breaker. When none matches, this method sets no config id and the event still goes back
		// with its mapped parameters.
		if (log.isDebugEnabled()) {
			log.debug("decodePduCriticalConditionTrap: state=" + sensorType);
		}

		// set the correct EventConfig from the sensor
		if (sensorArgsVbStr.contains(BANK)) {
			// Circuit breaker
			event.setEventConfigId(EventConstants.Name.cbOverCurrentCritical.getConfigId());
			// optional circuit breaker index
			if (sensorNum != null){
				// The label parameter is added before the mapped varbind parameters, so it comes
				// first in the event's parameter list.
				param = new EventParam();
				param.setParamKey(ParamKey.cbLabel.toString());
				param.setParamValue(sensorNum);
				event.addEventParam(param);
				param = null;
			}
		} else if (sensorArgsVbStr.contains(PHASE)) {
			// Line
			event.setEventConfigId(EventConstants.Name.inletOverCurrentCritical.getConfigId());
			// optional line index
			if (sensorNum != null){
				// The line label follows the same rule as the breaker label: it is added only when
				// the parser returned a sensor number.
				param = new EventParam();
				param.setParamKey(ParamKey.lineLabel.toString());
				param.setParamValue(sensorNum);
				event.addEventParam(param);
				param = null;
			}
		} else if (sensorArgsVbStr.contains(TEMPERATURE)) {
			// check WHICH sensor it is as to what event config id to set
			if (sensorArgsVbStr.contains(MINIMUM)) {
				// Temperature and humidity are split by " minimum" versus " maximum"; text with
				// neither leaves the config id unset. No label is added in these branches, because
				// sensorNum is used only for breakers and lines.
				event.setEventConfigId(EventConstants.Name.envUnderTemperatureCritical.getConfigId());
			} else if (sensorArgsVbStr.contains(MAXIMUM)) {
				event.setEventConfigId(EventConstants.Name.envOverTemperatureCritical.getConfigId());
			}
		} else if (sensorArgsVbStr.contains(HUMIDITY)) {
			// check WHICH sensor it is
			if (sensorArgsVbStr.contains(MINIMUM)) {
				event.setEventConfigId(EventConstants.Name.envUnderHumidityCritical.getConfigId());
			} else if (sensorArgsVbStr.contains(MAXIMUM)) {
				event.setEventConfigId(EventConstants.Name.envOverHumidityCritical.getConfigId());
			}
		}

		// The parameter table is chosen by version exactly as in the threshold decoders.
		List<EventParam> params = null;

		if (snmpVersion == 1) {
			params = varBindsToEventParams(snmpPdu.toArray(), s_oidToParamMapV1);
		} else {
			params = varBindsToEventParams(snmpPdu.toArray(), s_oidToParamMapV2);
		}
		for (EventParam eventParam : params) {
			event.addEventParam(eventParam);
		}

		return event;
	}

	/**
	 * Counterpart of decodePduCriticalConditionTrap for 751. It uses the same parsing, branch
	 * order and label rules, but selects the Clear variant of each config id.
	 */
	private Event decodePduCriticalConditionClearedTrap(Event event, PDU snmpPdu)
	{
		ThreadLogger log =ThreadLogger.getLogger(this.getClass());
		int snmpVersion = 2;
		if (snmpPdu instanceof PDUv1) {
			snmpVersion = 1;
		}
		if (log.isDebugEnabled()) {
			log.debug("decodePduCriticalConditionClearedTrap: processing snmpv"+snmpVersion+" 'rPduCriticalCondition' trap...");
		}

		// get the string w/ the supporting information (name of the event inlet and what changed)
		String sensorArgsVbStr = null;
		if (log.isDebugEnabled()) {
			log.debug("decodePduCriticalConditionClearedTrap: iterating over varbinds...");
		}
		for (VariableBinding vb : snmpPdu.toArray()) {
			if (log.isDebugEnabled()) {
				log.debug("decodePduCriticalConditionClearedTrap: processing vb: " + vb.getOid());
			}
			if (vb.getOid().startsWith(OID_ARGS_STRING)) {
				if ((vb.getVariable() != null) && (vb.getVariable().toString().length()>0)) {
					sensorArgsVbStr = vb.getVariable().toString();
				}
			}
		}

		// retrieve the state of the pdu
		String sensorType = null;
		String sensorNum = null;
		EventParam param = null;
		// As in the set decoder, only IllegalArgumentException from the parsers leads to the null
		// return.
		try {
			// case insensitive comparisions
			sensorArgsVbStr = sensorArgsVbStr.toLowerCase();
			sensorType = TrapUtils.parsePduArgString(sensorArgsVbStr);
			sensorNum = TrapUtils.parsePduSensorString(sensorArgsVbStr);
		} catch (IllegalArgumentException e) {
			log.error("Failed to decode  critical condition threshold cleared trap, reason: "+e.getMessage()+ ",  discarding...");
			return null;
		}
		if (log.isDebugEnabled()) {
			log.debug("decodePduCriticalConditionClearedTrap: state=" + sensorType);
		}

		// set the correct EventConfig from the sensor
		if (sensorArgsVbStr.contains(BANK)) {
			// Circuit breaker
			event.setEventConfigId(EventConstants.Name.cbOverCurrentCriticalClear.getConfigId());
			// optional circuit breaker index
			if (sensorNum != null){
				// The breaker label is added under the same rule as in the set event, so a
				// set/clear pair carries the same cbLabel when both texts yield the same number.
				param = new EventParam();
				param.setParamKey(ParamKey.cbLabel.toString());
				param.setParamValue(sensorNum);
				event.addEventParam(param);
				param = null;
			}
		} else if (sensorArgsVbStr.contains(PHASE)) {
			// Line
			event.setEventConfigId(EventConstants.Name.inletOverCurrentCriticalClear.getConfigId());
			// optional line index
			if (sensorNum != null){
				param = new EventParam();
				param.setParamKey(ParamKey.lineLabel.toString());
				param.setParamValue(sensorNum);
				event.addEventParam(param);
				param = null;
			}
		} else if (sensorArgsVbStr.contains(TEMPERATURE)) {
			// check WHICH sensor it is as to what event config id to set
			if (sensorArgsVbStr.contains(MINIMUM)) {
				// " minimum" is checked before " maximum", so text containing both selects the
				// under-temperature clear.
				event.setEventConfigId(EventConstants.Name.envUnderTemperatureCriticalClear.getConfigId());
			} else if (sensorArgsVbStr.contains(MAXIMUM)) {
				event.setEventConfigId(EventConstants.Name.envOverTemperatureCriticalClear.getConfigId());
			}
		} else if (sensorArgsVbStr.contains(HUMIDITY)) {
			// check WHICH sensor it is
			if (sensorArgsVbStr.contains(MINIMUM)) {
				event.setEventConfigId(EventConstants.Name.envUnderHumidityCriticalClear.getConfigId());
			} else if (sensorArgsVbStr.contains(MAXIMUM)) {
				event.setEventConfigId(EventConstants.Name.envOverHumidityCriticalClear.getConfigId());
			}
		}

		List<EventParam> params = null;

		// use the right mapping table for the snmp version
		if (snmpVersion == 1) {
			params = varBindsToEventParams(snmpPdu.toArray(), s_oidToParamMapV1);
		} else {
			params = varBindsToEventParams(snmpPdu.toArray(), s_oidToParamMapV2);
		}
		for (EventParam eventParam : params) {
			event.addEventParam(eventParam);
		}

		return event;
	}


	/**
	 * Warning condition decoder for 752. It parses like the critical decoder, but the breaker and
	 * line branches choose under- or over-current by " low" then " overload", and the temperature
	 * and humidity branches by " low" then " high".
	 */
	private Event decodePduWarningConditionTrap(Event event, PDU snmpPdu)
	{
		ThreadLogger log =ThreadLogger.getLogger(this.getClass());
		int snmpVersion = 2;
		if (snmpPdu instanceof PDUv1) {
			snmpVersion = 1;
		}
		if (log.isDebugEnabled()) {
			log.debug("decodePduWarningConditionTrap: processing snmpv"+snmpVersion+" 'rPduWarningCondition' trap...");
		}

		// get the string w/ the supporting information (name of the event inlet and what changed)
		String sensorArgsVbStr = null;
		if (log.isDebugEnabled()) {
			log.debug("decodePduWarningConditionTrap: iterating over varbinds...");
		}
		for (VariableBinding vb : snmpPdu.toArray()) {
			if (log.isDebugEnabled()) {
				log.debug("decodePduWarningConditionTrap: processing vb: " + vb.getOid());
			}
			if (vb.getOid().startsWith(OID_ARGS_STRING)) {
				if ((vb.getVariable() != null) && (vb.getVariable().toString().length()>0)) {
					sensorArgsVbStr = vb.getVariable().toString();
				}
			}
		}

		// retrieve the state of the pdu
		String sensorType = null;
		String sensorNum = null;
		EventParam param = null;
		try {
			// case insensitive comparisions
			sensorArgsVbStr = sensorArgsVbStr.toLowerCase();
			sensorType = TrapUtils.parsePduArgString(sensorArgsVbStr);
			sensorNum = TrapUtils.parsePduSensorString(sensorArgsVbStr);
		} catch (IllegalArgumentException e) {
			log.error("Failed to decode  warning condition threshold trap, reason: "+e.getMessage()+ ",  discarding...");
			return null;
		}
		if (log.isDebugEnabled()) {
			log.debug("decodePduWarningConditionTrap: state=" + sensorType);
		}

		// set the correct EventConfig from the sensor
		if (sensorArgsVbStr.contains(BANK)) {
			// circuit breaker
			if (sensorArgsVbStr.contains(LOW)) {
				// " low" is tested first, so text containing both " low" and " overload" gives
				// cbUnderCurrentWarning. With neither word the config id stays unset, but the
				// cbLabel is still added.
				event.setEventConfigId(EventConstants.Name.cbUnderCurrentWarning.getConfigId());
			} else if (sensorArgsVbStr.contains(OVERLOAD)) {
				event.setEventConfigId(EventConstants.Name.cbOverCurrentWarning.getConfigId());
			}
			// optional circuit breaker index
			if (sensorNum != null){
				param = new EventParam();
				param.setParamKey(ParamKey.cbLabel.toString());
				param.setParamValue(sensorNum);
				event.addEventParam(param);
				param = null;
			}
		} else if (sensorArgsVbStr.contains(PHASE)) {
			// line
			if (sensorArgsVbStr.contains(LOW)) {
				// Lines use the same low-before-overload order, choosing between inlet
				// under-current and over-current warnings.
				event.setEventConfigId(EventConstants.Name.inletUnderCurrentWarning.getConfigId());
			} else if (sensorArgsVbStr.contains(OVERLOAD)) {
				event.setEventConfigId(EventConstants.Name.inletOverCurrentWarning.getConfigId());
			}
			// optional line index
			if (sensorNum != null){
				param = new EventParam();
				param.setParamKey(ParamKey.lineLabel.toString());
				param.setParamValue(sensorNum);
				event.addEventParam(param);
				param = null;
			}
		} else if (sensorArgsVbStr.contains(TEMPERATURE)) {
			// check WHICH sensor it is as to what event config id to set
			if (sensorArgsVbStr.contains(LOW)) {
				// Environmental warnings match " low"/" high", while critical ones match "
				// minimum"/" maximum"; text saying only " maximum" matches neither here and sets
				// no config id.
				event.setEventConfigId(EventConstants.Name.envUnderTemperatureWarning.getConfigId());
			} else if (sensorArgsVbStr.contains(HIGH)) {
				event.setEventConfigId(EventConstants.Name.envOverTemperatureWarning.getConfigId());
			}
		} else if (sensorArgsVbStr.contains(HUMIDITY)) {
			// check WHICH sensor it is
			if (sensorArgsVbStr.contains(LOW)) {
				event.setEventConfigId(EventConstants.Name.envUnderHumidityWarning.getConfigId());
			} else if (sensorArgsVbStr.contains(HIGH)) {
				event.setEventConfigId(EventConstants.Name.envOverHumidityWarning.getConfigId());
			}
		}

		List<EventParam> params = null;

		if (snmpVersion == 1) {
			params = varBindsToEventParams(snmpPdu.toArray(), s_oidToParamMapV1);
		} else {
			params = varBindsToEventParams(snmpPdu.toArray(), s_oidToParamMapV2);
		}
		for (EventParam eventParam : params) {
			event.addEventParam(eventParam);
		}

		return event;
	}

	/**
	 * Counterpart of decodePduWarningConditionTrap for 753. It uses the same substring order and
	 * label rules but selects the Clear variant of each warning config id.
	 */
	private Event decodePduWarningConditionClearedTrap(Event event, PDU snmpPdu)
	{
		ThreadLogger log =ThreadLogger.getLogger(this.getClass());
		int snmpVersion = 2;
		if (snmpPdu instanceof PDUv1) {
			snmpVersion = 1;
		}
		if (log.isDebugEnabled()) {
			log.debug("decodePduWarningConditionClearedTrap: processing snmpv"+snmpVersion+" 'rPduCriticalCondition' trap...");
		}

		// get the string w/ the supporting information (name of the event inlet and what changed)
		String sensorArgsVbStr = null;
		if (log.isDebugEnabled()) {
			log.debug("decodePduWarningConditionClearedTrap: iterating over varbinds...");
		}
		for (VariableBinding vb : snmpPdu.toArray()) {
			if (log.isDebugEnabled()) {
				log.debug("decodePduWarningConditionClearedTrap: processing vb: " + vb.getOid());
			}
			if (vb.getOid().startsWith(OID_ARGS_STRING)) {
				if ((vb.getVariable() != null) && (vb.getVariable().toString().length()>0)) {
					sensorArgsVbStr = vb.getVariable().toString();
				}
			}
		}

		// retrieve the state and num of the pdu
		String sensorType = null;
		String sensorNum = null;
		EventParam param = null;
		try {
			// case insensitive comparisions
			sensorArgsVbStr = sensorArgsVbStr.toLowerCase();
			sensorType = TrapUtils.parsePduArgString(sensorArgsVbStr);
			sensorNum = TrapUtils.parsePduSensorString(sensorArgsVbStr);
		} catch (IllegalArgumentException e) {
			log.error("Failed to decode  warning condition threshold cleared trap, reason: "+e.getMessage()+ ",  discarding...");
			return null;
		}
		if (log.isDebugEnabled()) {
			log.debug("decodePduWarningConditionClearedTrap: state=" + sensorType);
		}

		// set the correct EventConfig from the sensor
		if (sensorArgsVbStr.contains(BANK)) {
			// circuit breaker
			if (sensorArgsVbStr.contains(LOW)) {
				// The order is low before overload, as in the set decoder, so a set/clear pair
				// built from similar text maps to matching configs.
				event.setEventConfigId(EventConstants.Name.cbUnderCurrentWarningClear.getConfigId());
			} else if (sensorArgsVbStr.contains(OVERLOAD)) {
				event.setEventConfigId(EventConstants.Name.cbOverCurrentWarningClear.getConfigId());
			}
			// optional circuit breaker index
			if (sensorNum != null){
				param = new EventParam();
				param.setParamKey(ParamKey.cbLabel.toString());
				param.setParamValue(sensorNum);
				event.addEventParam(param);
				param = null;
			}
		} else if (sensorArgsVbStr.contains(PHASE)) {
			// line
			if (sensorArgsVbStr.contains(LOW)) {
				event.setEventConfigId(EventConstants.Name.inletUnderCurrentWarningClear.getConfigId());
			} else if (sensorArgsVbStr.contains(OVERLOAD)) {
				event.setEventConfigId(EventConstants.Name.inletOverCurrentWarningClear.getConfigId());
			}
			// optional line index
			if (sensorNum != null){
				param = new EventParam();
				param.setParamKey(ParamKey.lineLabel.toString());
				param.setParamValue(sensorNum);
				event.addEventParam(param);
				param = null;
			}
		} else if (sensorArgsVbStr.contains(TEMPERATURE)) {
			// check WHICH sensor it is as to what event config id to set
			if (sensorArgsVbStr.contains(LOW)) {
				// " low" is tested before " high" here too; text with neither sets no config id.
				event.setEventConfigId(EventConstants.Name.envUnderTemperatureWarningClear.getConfigId());
			} else if (sensorArgsVbStr.contains(HIGH)) {
				event.setEventConfigId(EventConstants.Name.envOverTemperatureWarningClear.getConfigId());
			}
		} else if (sensorArgsVbStr.contains(HUMIDITY)) {
			// check WHICH sensor it is
			if (sensorArgsVbStr.contains(LOW)) {
				event.setEventConfigId(EventConstants.Name.envUnderHumidityWarningClear.getConfigId());
			} else if (sensorArgsVbStr.contains(HIGH)) {
				event.setEventConfigId(EventConstants.Name.envOverHumidityWarningClear.getConfigId());
			}
		}

		List<EventParam> params = null;

		if (snmpVersion == 1) {
			params = varBindsToEventParams(snmpPdu.toArray(), s_oidToParamMapV1);
		} else {
			params = varBindsToEventParams(snmpPdu.toArray(), s_oidToParamMapV2);
		}
		for (EventParam eventParam : params) {
			event.addEventParam(eventParam);
		}

		return event;
	}

	/**
	 * Builds one parameter for each table entry whose OID yields a variable with non-empty text,
	 * using the ParamKey name as key and the variable's string form as value. Entries that are
	 * missing or empty are skipped, so the list can be empty but is never null.
	 */
	private static List<EventParam> varBindsToEventParams(VariableBinding[] varbinds, Map<OID, ParamKey> oidToParamMap) {
		List<EventParam> params = new ArrayList<EventParam>();
		// Iterates the table rather than the varbinds, so each key appears at most once and
		// varbinds not named in the table are ignored.
		for (OID oid : oidToParamMap.keySet()) {
			// Finding the variable for this OID is left to SnmpUtils; a null result just skips the
			// entry.
			Variable variable = SnmpUtils.getVariableFromArray(varbinds, oid);
			if (variable != null && variable.toString().length() > 0) {
				EventParam param = new EventParam();
				param.setParamKey(oidToParamMap.get(oid).toString());
				param.setParamValue(variable.toString());
				params.add(param);
			}
		}
		return params;
	}
}
