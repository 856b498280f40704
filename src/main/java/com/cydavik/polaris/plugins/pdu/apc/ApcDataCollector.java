/*
 * Reads identity, power and outlet data from a vendor's power devices over SNMP, and writes outlet
 * states and names. The device class comes from the sysObjectID that getDiscoveryInfo fetches.
 * getProductType sorts it by text prefix into rack PDU, environmental card, UPS or rPDU2, and the
 * same product-type constants choose the control OIDs in setOutletState and setOutletName. Scalar
 * reads and table walks go through one SnmpUtils built on the session taken in the constructor,
 * while the two outlet methods drive the SNMP4J TableUtils walker on that session directly. A
 * static map, filled once when the class loads, gives key names to the bindings returned by most
 * reads; the rPDU2 reads append a daisy-chain proxy index to each OID and name the results through
 * a map built per call.
 */
package com.cydavik.polaris.plugins.pdu.apc;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.polaris.data.pdudescriptor.Outlet;
import com.cydavik.polaris.data.pdudescriptor.OutletSensors;
import com.cydavik.polaris.data.pdudescriptor.Outlets;
import com.cydavik.polaris.data.pdudescriptor.PossibleStates;
import com.cydavik.polaris.data.pdudescriptor.SwitchStateSensor;
import com.cydavik.polaris.data.pdudescriptor.types.SensorStateType;
import com.cydavik.polaris.plugins.pdu.api.data.Credentials;
import com.cydavik.polaris.plugins.pdu.api.utils.SnmpApiConstants;
import com.cydavik.polaris.plugins.pdu.api.utils.SnmpProtocolException;
import com.cydavik.polaris.plugins.pdu.api.utils.SnmpUtils;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

/**
 * APC specific data collection class
 * 
 * Uses the SNMP4J Java library
 * 
 * @see SnmpUtils
 */
class ApcDataCollector {
	/**
	 * sysObjectID values compared as text. getProductType requires APC_RPDU_SYSTEM_OID to match
	 * exactly and takes the others as leading prefixes. isrPDU requires an exact match for both
	 * rack-PDU values.
	 */
	private static final String APC_RPDU_SYSTEM_OID = "1.3.6.1.4.1.318.1.3.4";
	private static final String APC_ENVMGMT_OID = "1.3.6.1.4.1.318.1.1.10.3";
	private static final String APC_ALT_ENVMGMT_OID = "1.3.6.1.4.1.318.1.3.8.2";
	private static final String APC_SYMMETRA3PHASE_UPS_OID = "1.3.6.1.4.1.318.1.3.13";
	private static final String APC_SYMMETRAPX_UPS_OID = "1.3.6.1.4.1.318.1.3.23";
	private static final String APC_SYMMETRA_UPS_OID = "1.3.6.1.4.1.318.1.3.5";
	private static final String APC_MASTER_SWITCH_PDU_OID = "1.3.6.1.4.1.318.1.3.4.5";
	private static final String APC_MASTER_SWITCH_PDU2_OID = "1.3.6.1.4.1.318.1.3.4.6";
	
	/**
	 * Keys of the String maps that the collect methods return. Most are paired with a binding in
	 * the static map; the rPDU2 ones are also paired with proxy-suffixed bindings in the per-call
	 * map of collectSystemLevelInfoPDU2.
	 */
	static final String KEY_APC_PRODUCT_MODEL = "productModel";
	static final String KEY_APC_PRODUCT_MODEL_EM = "productModelEM";
	static final String KEY_APC_PRODUCT_MODEL_PDU2 = "rPDU2IdentModelNumber";	
	static final String KEY_APC_PRODUCT_MODEL_UPS = "productModelUPS";
	static final String KEY_APC_FIRMWARE_VERSION_UPS = "firmwareVersionUPS";
	static final String KEY_APC_SERIAL_NUMBER_UPS = "serialNumberUPS";
	
	
	static final String KEY_INPUT_PHASE_CURRENT_UPS = "InputCurrentUPS";
	static final String KEY_INPUT_PHASE_VOLTAGE_UPS = "InputVoltageUPS";
	
	/**
	 * Static-map keys for the main-line current bindings L1 to L3, which sit beneath the UPS input
	 * current column.
	 */
	static final String KEY_MAIN_PHASE_1_CURRENT_UPS = "UPSMainCurrentPhaseOne";
	static final String KEY_MAIN_PHASE_2_CURRENT_UPS = "UPSMainCurrentPhaseTwo";
	static final String KEY_MAIN_PHASE_3_CURRENT_UPS = "UPSMainCurrentPhaseThree";
	
	/**
	 * Static-map keys for the bypass-line current bindings L1 to L3, beneath the same input
	 * current column.
	 */
	static final String KEY_BYPASS_PHASE_1_CURRENT_UPS = "UPSByPassCurrentPhaseOne";
	static final String KEY_BYPASS_PHASE_2_CURRENT_UPS = "UPSByPassCurrentPhaseTwo";
	static final String KEY_BYPASS_PHASE_3_CURRENT_UPS = "UPSBypassCurrentPhaseThree";
	
	
	/**
	 * Static-map keys for the main-line voltage bindings L1 to L3, beneath the UPS input voltage
	 * column.
	 */
	static final String KEY_MAIN_PHASE_1_VOLTAGE_UPS = "UPSMainVoltagePhaseOne";
	static final String KEY_MAIN_PHASE_2_VOLTAGE_UPS = "UPSMainVoltagePhaseTwo";
	static final String KEY_MAIN_PHASE_3_VOLTAGE_UPS = "UPSMainVoltagePhaseThree";
	
	/**
	 * Static-map keys for the bypass-line voltage bindings L1 to L3.
	 */
	static final String KEY_BYPASS_PHASE_1_VOLTAGE_UPS = "UPSByPassVoltagePhaseOne";
	static final String KEY_BYPASS_PHASE_2_VOLTAGE_UPS = "UPSByPassVoltagePhaseTwo";
	static final String KEY_BYPASS_PHASE_3_VOLTAGE_UPS = "UPSBypassVoltagePhaseThree";
	
	static final String KEY_APC_FIRMWARE_VERSION = "firmwareVersion";
	static final String KEY_APC_SERIAL_NUMBER = "serialNumber";
	static final String KEY_APC_FIRMWARE_VERSION_EM = "firmwareVersionEM";
	static final String KEY_APC_SERIAL_NUMBER_EM = "serialNumberEM";
	
	static final String KEY_APC_FIRMWARE_VERSION_PDU2 = "rPDU2IdentFirmwareRev";
	static final String KEY_APC_SERIAL_NUMBER_PDU2 = "rPDU2IdentSerialNumber";
	
	
	/**
	 * Rack-PDU keys. The three load keys name rows .1, .2 and .3 beneath VB_STATUS_LOAD_COLUMN.
	 */
	static final String KEY_ACTIVE_POWER = "rPDUIdentDevicePowerWatts";
	static final String KEY_APPARENT_POWER = "rPDUIdentDevicePowerVA";
	static final String KEY_POWER_FACTOR = "rPDUIdentDevicePowerFactor";
	static final String KEY_PHASE_1_STATUS_LOAD = "rPDULoadStatusLoadOne";
	static final String KEY_PHASE_2_STATUS_LOAD = "rPDULoadStatusLoadTwo";
	static final String KEY_PHASE_3_STATUS_LOAD = "rPDULoadStatusLoadThree";
	static final String KEY_PDU_NUM_PHASES = "rPDUNumPhases";
	
	/**
	 * rPDU2 keys. collectSystemLevelInfoPDU2 fills most of them for one device through bindings
	 * suffixed with the proxy index.
	 */
	static final String KEY_PDU2_ACTIVE_POWER = "rPDU2DeviceStatusPower";
	static final String KEY_PDU2_NUM_OF_DEVICES = "rPDU2DeviceTableSize";
	static final String KEY_PDU2_SYSNAME = "rPDU2IdentName";
	static final String KEY_PDU2_SYSLOCATION = "rPDU2IdentLocation";
	static final String KEY_PDU2_SYSCONTACT = "rPDU2IdentContact";
	
	static final String KEY_PDU2_NUM_OF_OUTLETS = "rPDU2DevicePropertiesNumSwitchedOutlets";
	static final String KEY_PDU2_NUM_OF_PHASES = "rPDU2DevicePropertiesNumPhases";
	static final String KEY_PDU2_NUM_OF_CIRCUIT_BREAKERS = "rPDU2DevicePropertiesNumMeteredBanks";
	
	/**
	 * Filled by phase number 1 to 3 after a row of the phase properties table is matched to the
	 * requested device. A phase number outside that range yields no key.
	 */
	static final String KEY_PDU2_PHASE_1_CURRENT = "rPDU2Phase1StatusCurrent";
	static final String KEY_PDU2_PHASE_2_CURRENT = "rPDU2Phase2StatusCurrent";
	static final String KEY_PDU2_PHASE_3_CURRENT = "rPDU2Phase3StatusCurrent";
	static final String KEY_PDU2_PHASE_1_VOLTAGE = "rPDU2Phase1StatusVoltage";
	static final String KEY_PDU2_PHASE_2_VOLTAGE = "rPDU2Phase2StatusVoltage";
	static final String KEY_PDU2_PHASE_3_VOLTAGE = "rPDU2Phase3StatusVoltage";
	
	/**
	 * Filled by bank number 1 to 3 in the same way, from the bank properties and bank status
	 * tables.
	 */
	static final String KEY_PDU2_CIRCUIT_BREAKER_1_CURRENT = "rPDU2Bank1StatusCurrent";
	static final String KEY_PDU2_CIRCUIT_BREAKER_2_CURRENT = "rPDU2Bank2StatusCurrent";
	static final String KEY_PDU2_CIRCUIT_BREAKER_3_CURRENT = "rPDU2Bank3StatusCurrent";
	
	static final String KEY_PDU2_OUTLET_INDEX = "rPDU2OutletSwitchedConfigNumber";
	static final String KEY_PDU2_OUTLET_NAME = "rPDU2OutletSwitchedConfigName";
	
	/**
	 * Static-map keys for the rPDU2 outlet state and control columns.
	 */
	static final String KEY_PDU2_OUTLET_STATE = "rPDU2OutletSwitchedStatusState";
	static final String KEY_PDU2_OUTLET_CONTROL = "rPDU2OutletSwitchedControlCommand";
	
	/**
	 * UPS identity bindings. getModel appends .0 to the model binding for a GET, while
	 * collectSystemLevelInfoUPS sends all three bare with GETNEXT.
	 */
	private static final VariableBinding VB_APC_PRODUCT_MODEL_UPS = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 1, 1, 1, 1}));
	
	private static final VariableBinding VB_APC_FIRMWARE_VERSION_UPS = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 1, 1, 2, 1}));
	
	private static final VariableBinding VB_APC_SERIAL_NUMBER_UPS = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 1, 1, 2, 3}));
	
	/**
	 * The two UPS input columns walked by collectSystemLevelInfoUPS. The bindings below extend
	 * them: the current column plus .1.1.2 is the main L2 current, and plus .2.1.3 is the bypass
	 * L3 current.
	 */
	private static final VariableBinding VB_APC_INPUT_PHASE_CURRENT_UPS = new VariableBinding(
		new OID(new int[] {1,3,6,1,4,1,318,1,1,1,9,2,3,1,6}));
	
	private static final VariableBinding VB_APC_INPUT_PHASE_VOLTAGE_UPS = new VariableBinding(
		new OID(new int[] {1,3,6,1,4,1,318,1,1,1,9,2,3,1,3}));
	
	private static final VariableBinding VB_APC_MAIN_L1_CURRENT_UPS = new VariableBinding(
		new OID(new int[] {1,3,6,1,4,1,318,1,1,1,9,2,3,1,6,1,1,1}));
	
	private static final VariableBinding VB_APC_MAIN_L1_VOLTAGE_UPS = new VariableBinding(
		new OID(new int[] {1,3,6,1,4,1,318,1,1,1,9,2,3,1,3,1,1,1}));
	
	private static final VariableBinding VB_APC_MAIN_L2_CURRENT_UPS = new VariableBinding(
		new OID(new int[] {1,3,6,1,4,1,318,1,1,1,9,2,3,1,6,1,1,2}));
	
	private static final VariableBinding VB_APC_MAIN_L2_VOLTAGE_UPS = new VariableBinding(
		new OID(new int[] {1,3,6,1,4,1,318,1,1,1,9,2,3,1,3,1,1,2}));
	
	private static final VariableBinding VB_APC_MAIN_L3_CURRENT_UPS = new VariableBinding(
		new OID(new int[] {1,3,6,1,4,1,318,1,1,1,9,2,3,1,6,1,1,3}));
	
	private static final VariableBinding VB_APC_MAIN_L3_VOLTAGE_UPS = new VariableBinding(
		new OID(new int[] {1,3,6,1,4,1,318,1,1,1,9,2,3,1,3,1,1,3}));
	
	
	private static final VariableBinding VB_APC_BYPASS_L1_CURRENT_UPS = new VariableBinding(
		new OID(new int[] {1,3,6,1,4,1,318,1,1,1,9,2,3,1,6,2,1,1}));
	
	private static final VariableBinding VB_APC_BYPASS_L1_VOLTAGE_UPS = new VariableBinding(
		new OID(new int[] {1,3,6,1,4,1,318,1,1,1,9,2,3,1,3,2,1,1}));
	
	private static final VariableBinding VB_APC_BYPASS_L2_CURRENT_UPS = new VariableBinding(
		new OID(new int[] {1,3,6,1,4,1,318,1,1,1,9,2,3,1,6,2,1,2}));
	
	private static final VariableBinding VB_APC_BYPASS_L2_VOLTAGE_UPS = new VariableBinding(
		new OID(new int[] {1,3,6,1,4,1,318,1,1,1,9,2,3,1,3,2,1,2}));
	
	private static final VariableBinding VB_APC_BYPASS_L3_CURRENT_UPS = new VariableBinding(
		new OID(new int[] {1,3,6,1,4,1,318,1,1,1,9,2,3,1,6,2,1,3}));
	
	private static final VariableBinding VB_APC_BYPASS_L3_VOLTAGE_UPS = new VariableBinding(
		new OID(new int[] {1,3,6,1,4,1,318,1,1,1,9,2,3,1,3,2,1,3}));
	
	
	
	/**
	 * Rack-PDU and environmental-card identity bindings. The collect methods send them bare with
	 * GETNEXT; getModel appends .0 to the two model bindings.
	 */
	private static final VariableBinding VB_APC_PRODUCT_MODEL = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 4, 1, 4}));
	
	private static final VariableBinding VB_APC_PRODUCT_MODEL_EM = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 10, 3, 1, 2}));
	
	private static final VariableBinding VB_APC_SERIAL_NUMBER = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 4, 1, 5}));
	
	private static final VariableBinding VB_APC_FIRMWARE_VERSION = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 12, 1, 3}));
	
	private static final VariableBinding VB_APC_SERIAL_NUMBER_EM = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 10, 3, 1, 3}));
	
	private static final VariableBinding VB_APC_FIRMWARE_VERSION_EM = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 10, 3, 1, 6}));
	
	/**
	 * Rack-PDU device power values, fetched by collectSystemLevelInfo in its single scalar
	 * request.
	 */
	private static final VariableBinding VB_ACTIVE_POWER = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 12, 1, 16}));
	
	private static final VariableBinding VB_APPARENT_POWER = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 12, 1, 18}));
	
	private static final VariableBinding VB_POWER_FACTOR = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 12, 1, 17}));
	
	/**
	 * Parent column walked by collectSystemLevelInfo. The three phase load bindings below are its
	 * rows .1, .2 and .3.
	 */
	private static final VariableBinding VB_STATUS_LOAD_COLUMN = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 12, 2, 3, 1, 1, 2}));
	
	private static final VariableBinding VB_PHASE_1_STATUS_LOAD = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 12, 2, 3, 1, 1, 2, 1}));
	
	private static final VariableBinding VB_PHASE_2_STATUS_LOAD = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 12, 2, 3, 1, 1, 2, 2}));
	
	private static final VariableBinding VB_PHASE_3_STATUS_LOAD = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 12, 2, 3, 1, 1, 2, 3}));
	
	/**
	 * Columns of the outlet control table, walked together by getOutlets. The state column is also
	 * the column setOutletState writes for every product other than rPDU2.
	 */
	private static final VariableBinding VB_OUTLET_CONTROL_INDEX = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 12, 3, 3, 1, 1, 1}));
	
	private static final VariableBinding VB_OUTLET_CONTROL_NAME = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 12, 3, 3, 1, 1, 2}));
	
	private static final VariableBinding VB_OUTLET_CONTROL_STATE = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 12, 3, 3, 1, 1, 4}));
	
	/**
	 * Phase count for rack PDUs, read with the other rack-PDU scalars.
	 */
	private static final VariableBinding VB_PDU_NUM_PHASES = new VariableBinding(
		new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 12, 2, 1, 2}));
	
	/**
	 * Outlet-name column for non-rPDU2 devices. setOutletName clones it before appending the
	 * outlet id, because OID.append changes the OID in place and this OID is shared.
	 */
	private static final OID OUTLET_CONFIG_NAME = new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 12, 3, 4, 1, 1, 2});
	
	/**
	 * rPDU2 identity columns. A row is chosen by appending the proxy index; for example, proxy
	 * index 2 reads the model column plus .2.
	 */
	private static final VariableBinding VB_APC_PRODUCT_MODEL_PDU2 = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 26, 2, 1, 8}));
	
	private static final VariableBinding VB_APC_SERIAL_NUMBER_PDU2 = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 26, 2, 1, 9}));
	
	private static final VariableBinding VB_APC_FIRMWARE_VERSION_PDU2 = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 26, 2, 1, 6}));
	
	private static final VariableBinding VB_PDU2_ACTIVE_POWER = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 26, 4, 3, 1, 5}));
	
	/**
	 * Chain size, read with GETNEXT. collectSystemLevelInfoPDU2 compares it against the proxy
	 * index.
	 */
	private static final VariableBinding VB_PDU2_NUM_OF_DEVICES = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 26, 3}));
	
	private static final VariableBinding VB_PDU2_SYSNAME = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 26, 2, 1, 3}));
	
	private static final VariableBinding VB_PDU2_SYSLOCATION = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 26, 2, 1, 4}));
	
	private static final VariableBinding VB_PDU2_SYSCONTACT = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 26, 2, 1, 10}));
	
	private static final VariableBinding VB_PDU2_NUM_OF_OUTLETS = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 26, 4, 2, 1, 4}));
	
	private static final VariableBinding VB_PDU2_NUM_OF_PHASES = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 26, 4, 2, 1, 7}));
	
	private static final VariableBinding VB_PDU2_NUM_OF_CIRCUIT_BREAKERS = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 26, 4, 2, 1, 8}));
	
	/**
	 * Phase properties columns. Each row gives a phase-table number, the owning device number and
	 * the phase number, which together locate the status rows for one device.
	 */
	private static final OID PDU2_PHASE_PROPERTIES_TABLE_PHASE_TABLE_NUM = new OID(
			new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 26, 6, 2, 1, 1});

	private static final OID PDU2_PHASE_PROPERTIES_TABLE_DEVICE_NUM = new OID(
			new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 26, 6, 2, 1, 2});
	
	private static final OID PDU2_PHASE_PROPERTIES_TABLE_PHASE_NUM = new OID(
			new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 26, 6, 2, 1, 3});
	
	/**
	 * Phase status columns. A single cell is read by appending the phase-table number taken from
	 * the properties table.
	 */
	private static final OID PDU2_PHASE_STATUS_TABLE_CURRENT = new OID(
			new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 26, 6, 3, 1, 5});
	
	private static final OID PDU2_PHASE_STATUS_TABLE_VOLTAGE = new OID(
			new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 26, 6, 3, 1, 6});
	
	/**
	 * Fixed rows 1 to 3 of the phase status columns, named in the static map.
	 * collectSystemLevelInfoPDU2 writes the same keys itself once it has resolved the row for its
	 * device.
	 */
	private static final VariableBinding VB_PDU2_PHASE_1_CURRENT = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 26, 6, 3, 1, 5, 1}));
	
	private static final VariableBinding VB_PDU2_PHASE_2_CURRENT = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 26, 6, 3, 1, 5, 2}));
	
	private static final VariableBinding VB_PDU2_PHASE_3_CURRENT = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 26, 6, 3, 1, 5, 3}));
	
	private static final VariableBinding VB_PDU2_PHASE_1_VOLTAGE = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 26, 6, 3, 1, 6, 1}));
	
	private static final VariableBinding VB_PDU2_PHASE_2_VOLTAGE = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 26, 6, 3, 1, 6, 2}));
	
	private static final VariableBinding VB_PDU2_PHASE_3_VOLTAGE = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 26, 6, 3, 1, 6, 3}));
	
	/**
	 * Bank properties columns, read like the phase ones to map a bank-table number to a device
	 * number and a bank number.
	 */
	private static final OID PDU2_BANK_PROPERTIES_TABLE_BANK_TABLE_NUM = new OID(
			new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 26, 8, 2, 1, 1});
	
	private static final OID PDU2_BANK_PROPERTIES_TABLE_DEVICE_NUM = new OID(
			new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 26, 8, 2, 1, 2});
	
	private static final OID PDU2_BANK_PROPERTIES_TABLE_BANK_NUM = new OID(
			new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 26, 8, 2, 1, 3});
	
	/**
	 * Bank status current column. Its row is chosen by the bank-table number.
	 */
	private static final OID PDU2_BANK_STATUS_TABLE_CURRENT = new OID(
			new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 26, 8, 3, 1, 5});
	
	private static final VariableBinding VB_PDU2_CIRCUIT_BREAKER_1_CURRENT = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 26, 8, 3, 1, 5, 1}));
	
	private static final VariableBinding VB_PDU2_CIRCUIT_BREAKER_2_CURRENT = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 26, 8, 3, 1, 5, 2}));
	
	private static final VariableBinding VB_PDU2_CIRCUIT_BREAKER_3_CURRENT = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 26, 8, 3, 1, 5, 3}));
	
	/**
	 * Outlet columns walked by getPdu2Outlets, in the order index, name, state.
	 */
	private static final VariableBinding VB_PDU2_OUTLET_INDEX = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 26, 9, 2, 2, 1, 4}));
	
	private static final VariableBinding VB_PDU2_OUTLET_NAME = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 26, 9, 2, 2, 1, 3}));
	
	/**
	 * Outlet-name column that setOutletName uses for rPDU2. The outlet id is appended to a copy of
	 * this OID.
	 */
	private static final VariableBinding VB_PDU2_OUTLET_NAME_CONTROL = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 4, 5, 2, 1, 3}));
	
	private static final VariableBinding VB_PDU2_OUTLET_STATE = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 26, 9, 2, 3, 1, 5}));
	
	/**
	 * Control column written by setOutletState when the product is rPDU2.
	 */
	private static final VariableBinding VB_PDU2_OUTLET_CONTROL = new VariableBinding(
			new OID(new int[] {1, 3, 6, 1, 4, 1, 318, 1, 1, 26, 9, 2, 4, 1, 5}));
	
	/**
	 * Outlet state codes read from the outlet control table. 0 is the local value for "no state
	 * read", and getOutlets and getPdu2Outlets use it to decide whether to build a switch sensor.
	 */
	static final int OUTLET_STATE_UNKNOWN = 0;
	static final int OUTLET_STATE_IMMEDIATE_ON = 1;
	static final int OUTLET_STATE_IMMEDIATE_OFF = 2;
	static final int OUTLET_STATE_IMMEDIATE_REBOOT = 3;
	/**
	 * The rPDU2 codes run the other way round: 1 is off and 2 is on. getPdu2Outlets maps them to
	 * its sensor states with this in mind.
	 */
	static final int PDU2_OUTLET_STATE_IMMEDIATE_OFF = 1;
	static final int PDU2_OUTLET_STATE_IMMEDIATE_ON = 2;	
	
	// static mapping of VariableBinding to key name - used in SNMP calls
	private static Map<VariableBinding, String> s_varbindToNameMapping = new HashMap<VariableBinding, String>();
	
	// core sensor OIDs grouped to support SNMP get calls
	static {
		// populate standard OIDs
		s_varbindToNameMapping.put(SnmpApiConstants.VB_SYSOBJECTID, "sysobjectID");
		// Standard system-group names. The rPDU2 per-call map reuses "sysName", "sysContact" and
		// "sysLocation" so that result keys match across product types.
		s_varbindToNameMapping.put(SnmpApiConstants.VB_SYSNAME, "sysName");
		s_varbindToNameMapping.put(SnmpApiConstants.VB_SYSDESC, "sysDescr");
		s_varbindToNameMapping.put(SnmpApiConstants.VB_SYSCONTACT, "sysContact");
		s_varbindToNameMapping.put(SnmpApiConstants.VB_SYSLOCATION, "sysLocation");
		
		// populate APC specific OIDs
		s_varbindToNameMapping.put(VB_APC_PRODUCT_MODEL, KEY_APC_PRODUCT_MODEL);
		s_varbindToNameMapping.put(VB_APC_PRODUCT_MODEL_EM, KEY_APC_PRODUCT_MODEL_EM);
		s_varbindToNameMapping.put(VB_APC_PRODUCT_MODEL_UPS, KEY_APC_PRODUCT_MODEL_UPS);
		s_varbindToNameMapping.put(VB_APC_PRODUCT_MODEL_PDU2, KEY_APC_PRODUCT_MODEL_PDU2);
		
		s_varbindToNameMapping.put(VB_APC_SERIAL_NUMBER_EM, KEY_APC_SERIAL_NUMBER_EM);
		s_varbindToNameMapping.put(VB_APC_SERIAL_NUMBER, KEY_APC_SERIAL_NUMBER);
		s_varbindToNameMapping.put(VB_APC_SERIAL_NUMBER_UPS, KEY_APC_SERIAL_NUMBER_UPS);
		
		s_varbindToNameMapping.put(VB_APC_SERIAL_NUMBER_PDU2, KEY_APC_SERIAL_NUMBER_PDU2);
		
		s_varbindToNameMapping.put(VB_ACTIVE_POWER, KEY_ACTIVE_POWER);
		s_varbindToNameMapping.put(VB_APPARENT_POWER, KEY_APPARENT_POWER);
		s_varbindToNameMapping.put(VB_POWER_FACTOR, KEY_POWER_FACTOR);
		
		s_varbindToNameMapping.put(VB_PHASE_1_STATUS_LOAD, KEY_PHASE_1_STATUS_LOAD);
		s_varbindToNameMapping.put(VB_PHASE_2_STATUS_LOAD, KEY_PHASE_2_STATUS_LOAD);
		s_varbindToNameMapping.put(VB_PHASE_3_STATUS_LOAD, KEY_PHASE_3_STATUS_LOAD);
		
		s_varbindToNameMapping.put(VB_APC_MAIN_L1_CURRENT_UPS, KEY_MAIN_PHASE_1_CURRENT_UPS);
		s_varbindToNameMapping.put(VB_APC_MAIN_L2_CURRENT_UPS, KEY_MAIN_PHASE_2_CURRENT_UPS);
		s_varbindToNameMapping.put(VB_APC_MAIN_L3_CURRENT_UPS, KEY_MAIN_PHASE_3_CURRENT_UPS);
		
		s_varbindToNameMapping.put(VB_APC_MAIN_L1_VOLTAGE_UPS, KEY_MAIN_PHASE_1_VOLTAGE_UPS);
		s_varbindToNameMapping.put(VB_APC_MAIN_L2_VOLTAGE_UPS, KEY_MAIN_PHASE_2_VOLTAGE_UPS);
		s_varbindToNameMapping.put(VB_APC_MAIN_L3_VOLTAGE_UPS, KEY_MAIN_PHASE_3_VOLTAGE_UPS);
		
		
		s_varbindToNameMapping.put(VB_APC_BYPASS_L1_CURRENT_UPS, KEY_BYPASS_PHASE_1_CURRENT_UPS);
		s_varbindToNameMapping.put(VB_APC_BYPASS_L2_CURRENT_UPS, KEY_BYPASS_PHASE_2_CURRENT_UPS);
		s_varbindToNameMapping.put(VB_APC_BYPASS_L3_CURRENT_UPS, KEY_BYPASS_PHASE_3_CURRENT_UPS);
		
		
		s_varbindToNameMapping.put(VB_APC_BYPASS_L1_VOLTAGE_UPS, KEY_BYPASS_PHASE_1_VOLTAGE_UPS);
		s_varbindToNameMapping.put(VB_APC_BYPASS_L2_VOLTAGE_UPS, KEY_BYPASS_PHASE_2_VOLTAGE_UPS);
		s_varbindToNameMapping.put(VB_APC_BYPASS_L3_VOLTAGE_UPS, KEY_BYPASS_PHASE_3_VOLTAGE_UPS);
		
		
		s_varbindToNameMapping.put(VB_APC_FIRMWARE_VERSION_EM, KEY_APC_FIRMWARE_VERSION_EM);
		s_varbindToNameMapping.put(VB_APC_FIRMWARE_VERSION, KEY_APC_FIRMWARE_VERSION);
		s_varbindToNameMapping.put(VB_APC_FIRMWARE_VERSION_UPS, KEY_APC_FIRMWARE_VERSION_UPS);
		
		s_varbindToNameMapping.put(VB_APC_FIRMWARE_VERSION_PDU2, KEY_APC_FIRMWARE_VERSION_PDU2);
		
		s_varbindToNameMapping.put(VB_PDU_NUM_PHASES, KEY_PDU_NUM_PHASES);
		
		s_varbindToNameMapping.put(VB_PDU2_ACTIVE_POWER, KEY_PDU2_ACTIVE_POWER);
		s_varbindToNameMapping.put(VB_PDU2_NUM_OF_DEVICES, KEY_PDU2_NUM_OF_DEVICES);
		s_varbindToNameMapping.put(VB_PDU2_SYSNAME, KEY_PDU2_SYSNAME);
		s_varbindToNameMapping.put(VB_PDU2_SYSLOCATION, KEY_PDU2_SYSLOCATION);
		s_varbindToNameMapping.put(VB_PDU2_SYSCONTACT, KEY_PDU2_SYSCONTACT);
		s_varbindToNameMapping.put(VB_PDU2_NUM_OF_OUTLETS, KEY_PDU2_NUM_OF_OUTLETS);
		s_varbindToNameMapping.put(VB_PDU2_NUM_OF_PHASES, KEY_PDU2_NUM_OF_PHASES);
		s_varbindToNameMapping.put(VB_PDU2_NUM_OF_CIRCUIT_BREAKERS, KEY_PDU2_NUM_OF_CIRCUIT_BREAKERS);
		s_varbindToNameMapping.put(VB_PDU2_PHASE_1_CURRENT, KEY_PDU2_PHASE_1_CURRENT);
		s_varbindToNameMapping.put(VB_PDU2_PHASE_2_CURRENT, KEY_PDU2_PHASE_2_CURRENT);
		s_varbindToNameMapping.put(VB_PDU2_PHASE_3_CURRENT, KEY_PDU2_PHASE_3_CURRENT);
		s_varbindToNameMapping.put(VB_PDU2_PHASE_1_VOLTAGE, KEY_PDU2_PHASE_1_VOLTAGE);
		s_varbindToNameMapping.put(VB_PDU2_PHASE_2_VOLTAGE, KEY_PDU2_PHASE_2_VOLTAGE);
		s_varbindToNameMapping.put(VB_PDU2_PHASE_3_VOLTAGE, KEY_PDU2_PHASE_3_VOLTAGE);
		s_varbindToNameMapping.put(VB_PDU2_CIRCUIT_BREAKER_1_CURRENT, KEY_PDU2_CIRCUIT_BREAKER_1_CURRENT);
		s_varbindToNameMapping.put(VB_PDU2_CIRCUIT_BREAKER_2_CURRENT, KEY_PDU2_CIRCUIT_BREAKER_2_CURRENT);
		s_varbindToNameMapping.put(VB_PDU2_CIRCUIT_BREAKER_3_CURRENT, KEY_PDU2_CIRCUIT_BREAKER_3_CURRENT);
		s_varbindToNameMapping.put(VB_PDU2_OUTLET_NAME, KEY_PDU2_OUTLET_NAME);
		s_varbindToNameMapping.put(VB_PDU2_OUTLET_STATE, KEY_PDU2_OUTLET_STATE);
		s_varbindToNameMapping.put(VB_PDU2_OUTLET_CONTROL, KEY_PDU2_OUTLET_CONTROL);
	}
	
	// our SNMP session manager
	private SnmpUtils m_snmpUtils = null;
	
	// our SNMP session
	private Snmp m_snmp = null;
	
	/**
	 * Constructor: sets up the SNMP session and utilities.
	 */
	public ApcDataCollector() {
		// get the default SNMP session
		m_snmp = Activator.getInstance().getSnmpSessionManager().getSnmpSession();
		// Both fields hold the same session. m_snmp feeds the direct table walks in the outlet
		// methods; m_snmpUtils carries every other request. If the session is null, the outlet
		// methods return null at their first check.
		m_snmpUtils = new SnmpUtils(m_snmp);
	}
	
	/**
	 * Gets the discovery info from the device.
	 * @param ipAddress - network address of the target device
	 * @param credentials - credentials for establishing the SNMP session
	 * @return a Map of String (key) and String (value) representing the sensed data, or null on failure
	 * @see SnmpUtils#collectScalarData(String, Credentials, VariableBinding[], Map, int, boolean)
	 */
	Map<String,String> getDiscoveryInfo(String ipAddress, Credentials credentials) {
		// Only the sysObjectID is asked for. With GETNEXT the agent answers with the next OID
		// after the bare object, and the result is expected under the key "sysobjectID".
		VariableBinding[] varbinds = new VariableBinding[] {SnmpApiConstants.VB_SYSOBJECTID};
		
		Map<String,String> values = null;
		
		try {
			// A protocol failure leaves values null. Each caller in this class treats null the
			// same as an empty map.
			values = m_snmpUtils.collectScalarData(ipAddress, credentials, varbinds, s_varbindToNameMapping, PDU.GETNEXT, true);
		} catch (SnmpProtocolException spe) {
			// values stay null
		}
		
		return values;
	}
	
	/**
	 * Gets the product model number from the device.
	 * @param ipAddress - network address of the target device
	 * @param credentials - credentials for establishing the SNMP session
	 * @param proxyIndex - index of the device in an rPDU2 daisy chain
	 * @return the model string, or null if it could not be determined
	 */
	String getModel(String ipAddress, Credentials credentials, Integer proxyIndex) {
		// logger
		ThreadLogger l = ThreadLogger.getLogger(ApcDataCollector.class);
		
		// get product type
		int productType = getProductType(ipAddress, credentials);
		l.info("getModel: productType=" + productType);
		
		VariableBinding[] varbinds = null;
		// One model binding is chosen per product class. The scalar ones get the instance suffix
		// .0 and the rPDU2 one gets the proxy index. Copying through new OID is needed because
		// OID.append changes the OID it is called on.
		switch(productType) {
		// 1 = rack PDU
		case Poller.RPDU_PRODUCT:
			varbinds = new VariableBinding[] {
					new VariableBinding(new OID(VB_APC_PRODUCT_MODEL.getOid()).append(0))
			};
			break;
		// 2 = environmental monitoring card (ENV) and alternative ENV
		case Poller.EMS_PRODUCT:
			varbinds = new VariableBinding[] {
					new VariableBinding(new OID(VB_APC_PRODUCT_MODEL_EM.getOid()).append(0))
			};
			break;
		// 3 = symmetra UPS, 3-phase UPS, and symmetra Px UPS
		case Poller.UPS_PRODUCT:
			varbinds = new VariableBinding[] {
					new VariableBinding(new OID(VB_APC_PRODUCT_MODEL_UPS.getOid()).append(0))	
			};
			break;
		// 4 = master and slave pdu2	(using a proxy index)				
		case Poller.RPDU2_PRODUCT:
			// proxyIndex must not be null here: append takes an int, so unboxing a null Integer
			// throws NullPointerException.
			varbinds = new VariableBinding[] {
					new VariableBinding(new OID(VB_APC_PRODUCT_MODEL_PDU2.getOid()).append(proxyIndex))	
			};
			break;
		// 0 = unknown vendor/type
		case Poller.UNKNOWN_PRODUCT:
			l.warn("getModel: Failed to determine product type.");
		default:
			l.warn("getModel: Unexpected product type encountered, productType=" + productType);
			break;
		}
		
		List<VariableBinding> values = null;
		
		try {
			// This is a GET rather than a GETNEXT because each binding already names an exact
			// instance.
			values = this.m_snmpUtils.collectScalarData(ipAddress, credentials, varbinds, PDU.GET, true);
			if(l.isDebugEnabled()) l.debug("Model Found: " + values.toString());
		} catch(SnmpProtocolException spe) {
			l.warn("getModel: Failed to retrieve model string via SNMP");
			return null;
		}
		
		// extract the model string from the SNMP values list
		if (values == null || values.size() == 0) {
			l.warn("getModel: Unable to determine model because product type did not return a value.");
			return null;
		}
		// Only the first returned binding is used. Its variable's toString gives the model text.
		return values.get(0).getVariable().toString();
	}
	
	/**
	 * Determines the type of APC product from its sysObjectID.
	 * @param ipAddress - network address of target device
	 * @param credentials - credentials for establishing the SNMP session
	 * @return integer representing the type of APC product found:<br>
	 * <ol>
	 * <li>rack PDU</li>
	 * <li>environmental management card</li> 
	 * <li>UPS</li>
	 * <li>rPDU2</li>
	 * </ol>
	 * 0 if the type is unknown, -1 if no sysObjectID was found
	 */
	int getProductType(String ipAddress, Credentials credentials) {
		// logger
		ThreadLogger l = ThreadLogger.getLogger(ApcDataCollector.class);

		// get basic discovery data
		Map<String,String> values = getDiscoveryInfo(ipAddress, credentials);
		
		// extract product information from the discovery values list
		if (values == null || values.size() == 0) return Poller.PRODUCT_RETRIEVAL_FAILED;
		// Every other key in the discovery map is ignored; the class is decided by this single
		// value.
		String sysobj = values.get("sysobjectID");
		l.info("sysobj = " + sysobj);
		
		// A missing sysObjectID counts as a failed retrieval, the same as a null or empty
		// discovery map.
		if (sysobj == null) return Poller.PRODUCT_RETRIEVAL_FAILED;
		
		// if rack pdu e.g. 1.3.6.1.4.1.318.1.3.4 or 1.3.6.1.4.1.318.1.3.4.5
		// then the product type is 1
		// else
		// if env monitor e.g. 1.3.6.1.4.1.318.1.1.10.3
		// then the product type is 2
		// else
		// if ups e.g. 1.3.6.1.4.1.318.1.3.13,1.3.6.1.4.1.318.1.3.23,1.3.6.1.4.1.318.1.3.5
		// then the product type is 3
		// else
		// if pdu2 e.g. 1.3.6.1.4.1.318.1.3.4.6
		// then the product type is 4
		// else
		// the product type is indeterminate (0)
		
		if(sysobj.equals(APC_RPDU_SYSTEM_OID) || sysobj.startsWith(APC_MASTER_SWITCH_PDU_OID)) return Poller.RPDU_PRODUCT;
		else if(sysobj.startsWith(APC_ENVMGMT_OID) || sysobj.startsWith(APC_ALT_ENVMGMT_OID)) return Poller.EMS_PRODUCT;
		else if(sysobj.startsWith(APC_SYMMETRA3PHASE_UPS_OID) || sysobj.startsWith(APC_SYMMETRAPX_UPS_OID) || sysobj.startsWith(APC_SYMMETRA_UPS_OID)) return Poller.UPS_PRODUCT;
		else if(sysobj.startsWith(APC_MASTER_SWITCH_PDU2_OID)) return Poller.RPDU2_PRODUCT;
		
		// Reached when no test above matched. The tests run in order and the first match wins. For
		// example, 1.3.6.1.4.1.318.1.3.4.5.1 starts with APC_MASTER_SWITCH_PDU_OID, so it returns
		// RPDU_PRODUCT before the rPDU2 test is reached.
		return Poller.UNKNOWN_PRODUCT;
	}
	
	/**
	 * Check if the APC device is an environmental management card.
	 * @param ipAddress - network address of target device
	 * @param credentials - credentials for establishing the SNMP session
	 * @return truth check
	 */
	boolean isEMS(String ipAddress, Credentials credentials) {
		// get basic discovery data
		Map<String, String> values = getDiscoveryInfo(ipAddress, credentials);

		// extract product information from the discovery values list
		if (values == null || values.size() == 0)
			return false;
		// Each of the is-checks calls getDiscoveryInfo again, so every check costs its own SNMP
		// request.
		String sysobj = values.get("sysobjectID");
		if (sysobj == null)
			return false;
		// Uses the same two prefixes as the environmental-card branch of getProductType.
		if (sysobj.startsWith(APC_ENVMGMT_OID) || sysobj.startsWith(APC_ALT_ENVMGMT_OID))
			return true;
		return false;

	}
	
	/**
	 * Check if the APC device is a horizontal, rack-mountable PDU.
	 * @param ipAddress - network address of target device
	 * @param credentials - credentials for establishing the SNMP session
	 * @return truth check
	 */
	boolean isrPDU(String ipAddress, Credentials credentials) {
		// get basic discovery data
		Map<String, String> values = getDiscoveryInfo(ipAddress, credentials);

		// extract product information from the discovery values list
		if (values == null || values.size() == 0)
			return false;
		String sysobj = values.get("sysobjectID");
		if (sysobj == null)
			return false;
		// Exact matches only. An ID that merely starts with APC_MASTER_SWITCH_PDU_OID is not
		// accepted here, although getProductType would report it as a rack PDU.
		if (sysobj.equals(APC_RPDU_SYSTEM_OID) || sysobj.equals(APC_MASTER_SWITCH_PDU_OID))
			return true;
		return false;

	}

	/**
	 * Check if the APC device is a "Master" rPDU2
	 * @param ipAddress - network address of target device
	 * @param credentials - credentials for establishing the SNMP session
	 * @return truth check
	 */
	boolean isrPDU2(String ipAddress, Credentials credentials) {
		// get basic discovery data
		Map<String, String> values = getDiscoveryInfo(ipAddress, credentials);

		// extract product information from the discovery values list
		if (values == null || values.size() == 0)
			return false;
		String sysobj = values.get("sysobjectID");
		if (sysobj == null)
			return false;
		// A prefix test, so any ID below APC_MASTER_SWITCH_PDU2_OID counts.
		if (sysobj.startsWith(APC_MASTER_SWITCH_PDU2_OID))
			return true;
		return false;

	}
	
	/**
	 * Reads the system group together with the environmental card's firmware, model and serial in
	 * one GETNEXT request, so each value is the first instance after its bare OID. A protocol
	 * failure yields an empty map, never null and never partial data.
	 */
	Map<String, String> collectSystemLevelInfoEMS(String ipAddress, Credentials credentials) {
		// build a VariableBinding list to query the device
		VariableBinding[] varbinds = new VariableBinding[] {
			SnmpApiConstants.VB_SYSNAME,
			SnmpApiConstants.VB_SYSDESC,
			SnmpApiConstants.VB_SYSCONTACT,
			SnmpApiConstants.VB_SYSLOCATION,
			VB_APC_FIRMWARE_VERSION_EM,
			VB_APC_PRODUCT_MODEL_EM,
			VB_APC_SERIAL_NUMBER_EM
		};
		
		// query the device for basic device level info
		Map<String, String> values  = null;
		
		try{
			values = m_snmpUtils.collectScalarData(ipAddress, credentials, varbinds, s_varbindToNameMapping, PDU.GETNEXT, true);
		}
		catch(SnmpProtocolException spe){
			// An empty map instead of null keeps the method's result non-null for callers.
			values = new HashMap<String,String>();
		}

		return values;
	}

	/**
	 * Reads the UPS system group and identity values with one GETNEXT request, then passes the
	 * same map to a walk of the two input columns. The walk runs even when the scalar read failed;
	 * in that case it receives the fresh empty map created in the catch.
	 */
	Map<String, String> collectSystemLevelInfoUPS(String ipAddress, Credentials credentials)
	{
		// build a VariableBinding list to query the UPS
		VariableBinding[] varbinds = new VariableBinding[] {
			SnmpApiConstants.VB_SYSNAME,
			SnmpApiConstants.VB_SYSDESC,
			SnmpApiConstants.VB_SYSCONTACT,
			SnmpApiConstants.VB_SYSLOCATION,
			VB_APC_FIRMWARE_VERSION_UPS,
			VB_APC_PRODUCT_MODEL_UPS,
			VB_APC_SERIAL_NUMBER_UPS
		};
		
		// query the UPS for basic device level info
		Map<String, String> values  = null;
		
		try{
			values = m_snmpUtils.collectScalarData(ipAddress, credentials, varbinds, s_varbindToNameMapping, PDU.GETNEXT, true);
		}
		catch(SnmpProtocolException spe){
			// The replacement map is the map the table walk below receives, so it has to be
			// non-null.
			values = new HashMap<String,String>();
		}
		
		// CODE SECTION: get input phase current and voltage tabular data
		OID[] columnOids = new OID[] {
				VB_APC_INPUT_PHASE_CURRENT_UPS.getOid(),
				VB_APC_INPUT_PHASE_VOLTAGE_UPS.getOid()
		};
		
		// perform SNMP walk to collect phase tabular data
		m_snmpUtils.collectTabularDataAllRows(ipAddress, credentials, columnOids, s_varbindToNameMapping, values, true);
		
		return values;
	}

	/**
	 * Collect system level data from an APC RPDU.
	 * @param ipAddress - network address of target device
	 * @param credentials - credentials for establishing the SNMP session
	 * @return a Map of String (key) and String (value) representing the sensed data
	 */
	Map<String,String> collectSystemLevelInfo(String ipAddress, Credentials credentials) {
		// build a VariableBinding list to query the RPDU
		VariableBinding[] varbinds = new VariableBinding[] {
			SnmpApiConstants.VB_SYSNAME,
			SnmpApiConstants.VB_SYSDESC,
			SnmpApiConstants.VB_SYSCONTACT,
			SnmpApiConstants.VB_SYSLOCATION,
			VB_ACTIVE_POWER,
			VB_APPARENT_POWER,
			VB_POWER_FACTOR,
			VB_APC_FIRMWARE_VERSION,
			VB_APC_PRODUCT_MODEL,
			VB_APC_SERIAL_NUMBER,
			VB_PDU_NUM_PHASES
		};
		
		// query the RPDU for basic device level info
		Map<String, String> values  = null;
		
		try{
			values = m_snmpUtils.collectScalarData(ipAddress, credentials, varbinds, s_varbindToNameMapping, PDU.GETNEXT, true);
		}
		catch(SnmpProtocolException spe){
			// Replacing null with an empty map keeps the table walk below usable after a failed
			// scalar read.
			values = new HashMap<String,String>();
		}
		
		// CODE SECTION: get information from the phase status load tabular data
		// build OID list for RPDU phase status load data	
		OID[] columnOids = new OID[] {
				VB_STATUS_LOAD_COLUMN.getOid()
		};
		
		// perform SNMP walk to collect phase tabular data
		m_snmpUtils.collectTabularDataAllRows(ipAddress, credentials, columnOids, s_varbindToNameMapping, values, true);
		
		// The map holds the scalar results and whatever the phase-load walk put into it.
		return values;
	}
	
	/**
	 * Collects data for one device of an rPDU2 chain, selected by proxyIndex, in three stages.
	 * First it reads sysDescr and the chain size. Next it reads identity and count values at the
	 * proxy row. Last it resolves phase and bank currents through the properties tables.
	 * proxyIndex must be non-null, since it is unboxed in comparisons and appends. A protocol
	 * failure in the second or third stage replaces the whole map with an empty one.
	 */
	Map<String, String> collectSystemLevelInfoPDU2(String ipAddress, Credentials credentials, Integer proxyIndex) {
		//logger
		ThreadLogger l = ThreadLogger.getLogger(ApcDataCollector.class);
		
		// query the rPDU2 for number of pdus/devices in chain
		VariableBinding[] varbinds = new VariableBinding[] {
			SnmpApiConstants.VB_SYSDESC,
			VB_PDU2_NUM_OF_DEVICES
		};
		
		Map<String, String> values  = null;
		
		try{
			values = m_snmpUtils.collectScalarData(ipAddress, credentials, varbinds, s_varbindToNameMapping, PDU.GETNEXT, true);
		}
		catch(SnmpProtocolException spe){
			values = new HashMap<String,String>();
		}
		
		// validate proxyIndex: if number of daisychained devices is smaller than proxyIndex, proxyIndex is invalid
		if(values.get(KEY_PDU2_NUM_OF_DEVICES) != null){
			try{
				Integer proxyCheck = Integer.parseInt(values.get(KEY_PDU2_NUM_OF_DEVICES));
				if(proxyCheck < proxyIndex)
					l.error("collectSystemLevelInfoPDU2: provided proxyIndex is greater than number of devices in daisy chain.");
			}
			catch(NumberFormatException e){
				l.error("collectSystemLevelInfoPDU2: number of devices is in unrecognized format, not an integer.");
			}
		}
		
		
		// build a VariableBinding list to query the RPDU for basic info
		
		// get all the relevant OIDs
		VariableBinding tempSysName = new VariableBinding(new OID(VB_PDU2_SYSNAME.getOid()).append(proxyIndex));
		// Each binding is the column OID from the static constants plus the proxy index. With
		// proxyIndex 3, for example, the sysName column gets row .3.
		VariableBinding tempSysContact = new VariableBinding(new OID(VB_PDU2_SYSCONTACT.getOid()).append(proxyIndex));
		VariableBinding tempSysLocation = new VariableBinding(new OID(VB_PDU2_SYSLOCATION.getOid()).append(proxyIndex));
		VariableBinding tempActivePower = new VariableBinding(new OID(VB_PDU2_ACTIVE_POWER.getOid()).append(proxyIndex));
		VariableBinding tempFirmwareVersion = new VariableBinding(new OID(VB_APC_FIRMWARE_VERSION_PDU2.getOid()).append(proxyIndex));
		VariableBinding tempProductModel = new VariableBinding(new OID(VB_APC_PRODUCT_MODEL_PDU2.getOid()).append(proxyIndex));
		VariableBinding tempSerialNumber = new VariableBinding(new OID(VB_APC_SERIAL_NUMBER_PDU2.getOid()).append(proxyIndex));
		VariableBinding tempNumberOutlets = new VariableBinding(new OID(VB_PDU2_NUM_OF_OUTLETS.getOid()).append(proxyIndex));
		VariableBinding tempNumberCircuitBreakers = new VariableBinding(new OID(VB_PDU2_NUM_OF_CIRCUIT_BREAKERS.getOid()).append(proxyIndex));
		VariableBinding tempNumberPhases = new VariableBinding(new OID(VB_PDU2_NUM_OF_PHASES.getOid()).append(proxyIndex));
		
		varbinds = new VariableBinding[] {tempSysName,
				tempSysContact,
				tempSysLocation,
				tempActivePower,
				tempFirmwareVersion,
				tempProductModel,
				tempSerialNumber,
				tempNumberOutlets,
				tempNumberCircuitBreakers,
				tempNumberPhases
		};
		
		// The static map cannot name these bindings because their OIDs carry the proxy suffix.
		// This per-call map gives them the same key names the other collect methods use.
		Map<VariableBinding, String> temp_varbindToNameMapping = new HashMap<VariableBinding, String>();
		temp_varbindToNameMapping.put(tempSysName, "sysName");
		temp_varbindToNameMapping.put(tempSysContact, "sysContact");
		temp_varbindToNameMapping.put(tempSysLocation, "sysLocation");
		temp_varbindToNameMapping.put(tempActivePower, KEY_PDU2_ACTIVE_POWER);
		temp_varbindToNameMapping.put(tempFirmwareVersion, KEY_APC_FIRMWARE_VERSION_PDU2);
		temp_varbindToNameMapping.put(tempProductModel, KEY_APC_PRODUCT_MODEL_PDU2);
		temp_varbindToNameMapping.put(tempSerialNumber, KEY_APC_SERIAL_NUMBER_PDU2);
		temp_varbindToNameMapping.put(tempNumberOutlets, KEY_PDU2_NUM_OF_OUTLETS);
		temp_varbindToNameMapping.put(tempNumberCircuitBreakers, KEY_PDU2_NUM_OF_CIRCUIT_BREAKERS);
		temp_varbindToNameMapping.put(tempNumberPhases, KEY_PDU2_NUM_OF_PHASES);
		
		try{
			// A GET on exact instances. putAll merges the results into the first-stage map, and a
			// later value replaces an earlier one under the same key.
			values.putAll(m_snmpUtils.collectScalarData(ipAddress, credentials, varbinds, temp_varbindToNameMapping, PDU.GET, true));
		
			// build OID list for RPDU phase properties table
			OID[] columnOids = new OID[] {
					PDU2_PHASE_PROPERTIES_TABLE_PHASE_TABLE_NUM,
					PDU2_PHASE_PROPERTIES_TABLE_DEVICE_NUM,
					PDU2_PHASE_PROPERTIES_TABLE_PHASE_NUM	
			};
			
			// perform SNMP walk to collect phase properties tabular data
			List<VariableBinding[]> vbRows = m_snmpUtils.collectTabularDataAllRows(ipAddress, credentials, columnOids, true);
		
			// examine each row
			for(VariableBinding[] varBindArray: vbRows){
				// These defaults apply when a row lacks a column, so such a row counts as phase 1
				// of device 1 at phase-table row 1.
				int phaseNum = 1;
				int deviceNum = 1;
				int phaseTableNum = 1;
				
				// Columns are told apart by OID prefix, because each binding's OID is its column
				// OID followed by the row index.
				for(VariableBinding varbind: varBindArray){
					// obtain the relevant table info
					if(varbind.getOid().startsWith(PDU2_PHASE_PROPERTIES_TABLE_PHASE_TABLE_NUM))
						phaseTableNum = varbind.getVariable().toInt();
					if(varbind.getOid().startsWith(PDU2_PHASE_PROPERTIES_TABLE_DEVICE_NUM))
						deviceNum = varbind.getVariable().toInt();
					if(varbind.getOid().startsWith(PDU2_PHASE_PROPERTIES_TABLE_PHASE_NUM))
						phaseNum = varbind.getVariable().toInt();
				}
				
				//debug info
				l.debug("phaseNum = " + phaseNum);
				l.debug("phaseTableNum = " + phaseTableNum);	
				l.debug("deviceNum = " + deviceNum);	
				
				// Only rows owned by the requested device cause a further GET. The int is compared
				// with the unboxed proxyIndex.
				if(deviceNum == proxyIndex) {
					// For example, a row with phaseTableNum 5, deviceNum 2 and phaseNum 1, under
					// proxyIndex 2, reads current .5 and voltage .5 and stores them under the
					// phase 1 keys.
					VariableBinding[] tempValues = {
							new VariableBinding(new OID(PDU2_PHASE_STATUS_TABLE_CURRENT).append(phaseTableNum)),
							new VariableBinding(new OID(PDU2_PHASE_STATUS_TABLE_VOLTAGE).append(phaseTableNum))
					};
					
					List<VariableBinding> phaseValues = m_snmpUtils.collectScalarData(ipAddress, credentials, tempValues, PDU.GET, true);
					// A phaseNum outside 1 to 3 writes nothing. A later row for the same device
					// with the same phaseNum overwrites the earlier values.
					for(VariableBinding phaseVarBind: phaseValues){
						if(phaseVarBind.getOid().startsWith(PDU2_PHASE_STATUS_TABLE_CURRENT)){
							if(phaseNum == 1)
								values.put(KEY_PDU2_PHASE_1_CURRENT, phaseVarBind.getVariable().toString());
							if(phaseNum == 2)
								values.put(KEY_PDU2_PHASE_2_CURRENT, phaseVarBind.getVariable().toString());
							if(phaseNum == 3)
								values.put(KEY_PDU2_PHASE_3_CURRENT, phaseVarBind.getVariable().toString());
						}
						if(phaseVarBind.getOid().startsWith(PDU2_PHASE_STATUS_TABLE_VOLTAGE)){
							if(phaseNum == 1)
								values.put(KEY_PDU2_PHASE_1_VOLTAGE, phaseVarBind.getVariable().toString());
							if(phaseNum == 2)
								values.put(KEY_PDU2_PHASE_2_VOLTAGE, phaseVarBind.getVariable().toString());
							if(phaseNum == 3)
								values.put(KEY_PDU2_PHASE_3_VOLTAGE, phaseVarBind.getVariable().toString());
						}
					}
				}
			}
			
			// build OID list for RPDU bank properties table	
			columnOids = new OID[] {
					PDU2_BANK_PROPERTIES_TABLE_BANK_TABLE_NUM,
					PDU2_BANK_PROPERTIES_TABLE_DEVICE_NUM,
					PDU2_BANK_PROPERTIES_TABLE_BANK_NUM	
			};
			
			// perform SNMP walk to collect bank properties tabular data
			vbRows = m_snmpUtils.collectTabularDataAllRows(ipAddress, credentials, columnOids, true);
		
			// examine each row
			for(VariableBinding[] varBindArray: vbRows){
				// Same defaults as in the phase loop: a missing column counts as bank 1 of device
				// 1 at bank-table row 1.
				int bankNum = 1;
				int deviceNum = 1;
				int bankTableNum = 1;
				
				for(VariableBinding varbind: varBindArray){
					// obtain the relevant table info
					if(varbind.getOid().startsWith(PDU2_BANK_PROPERTIES_TABLE_BANK_TABLE_NUM))
						bankTableNum = varbind.getVariable().toInt();
					if(varbind.getOid().startsWith(PDU2_BANK_PROPERTIES_TABLE_DEVICE_NUM))
						deviceNum = varbind.getVariable().toInt();
					if(varbind.getOid().startsWith(PDU2_BANK_PROPERTIES_TABLE_BANK_NUM))
						bankNum = varbind.getVariable().toInt();
				}
				
				//debug info
				l.debug("bankNum = " + bankNum);
				l.debug("bankTableNum = " + bankTableNum);	
				l.debug("deviceNum = " + deviceNum);	
				
				// For example, bankTableNum 4, deviceNum 1 and bankNum 2, under proxyIndex 1, read
				// bank current .4 and store it under rPDU2Bank2StatusCurrent.
				if(deviceNum == proxyIndex) {
					VariableBinding[] tempValues = {
							new VariableBinding(new OID(PDU2_BANK_STATUS_TABLE_CURRENT).append(bankTableNum))
					};
					
					List<VariableBinding> bankValues = m_snmpUtils.collectScalarData(ipAddress, credentials, tempValues, PDU.GET, true);
					for(VariableBinding bankVarBind: bankValues){
						if(bankVarBind.getOid().startsWith(PDU2_BANK_STATUS_TABLE_CURRENT)){
							if(bankNum == 1)
								values.put(KEY_PDU2_CIRCUIT_BREAKER_1_CURRENT, bankVarBind.getVariable().toString());
							if(bankNum == 2)
								values.put(KEY_PDU2_CIRCUIT_BREAKER_2_CURRENT, bankVarBind.getVariable().toString());
							if(bankNum == 3)
								values.put(KEY_PDU2_CIRCUIT_BREAKER_3_CURRENT, bankVarBind.getVariable().toString());
						}
					}
				}
			}
		}
		catch(SnmpProtocolException spe){
			// Everything gathered so far is dropped, including sysDescr and the chain size, and an
			// empty map is returned.
			values = new HashMap<String,String>();	
		}
		// Keys that were never set print as null in these debug lines.
		l.debug("sysname = " + values.get("sysName"));
		l.debug("syscontact = " + values.get("sysContact"));
		l.debug("syslocation = " + values.get("sysLocation"));
		l.debug("active power = " + values.get(KEY_PDU2_ACTIVE_POWER));
		l.debug("fw version = " + values.get(KEY_APC_FIRMWARE_VERSION_PDU2));
		l.debug("model = " + values.get(KEY_APC_PRODUCT_MODEL_PDU2));
		l.debug("ser number = " + values.get(KEY_APC_SERIAL_NUMBER_PDU2));
		l.debug("num outlets = " + values.get(KEY_PDU2_NUM_OF_OUTLETS));
		l.debug("num circuit = " + values.get(KEY_PDU2_NUM_OF_CIRCUIT_BREAKERS));
		l.debug("num phases = " + values.get(KEY_PDU2_NUM_OF_PHASES));
		
		return values;
	}
	
	/**
	 * Sets the requested outlet state.
	 * @param ipAddress - network address of target device
	 * @param credentials - credentials for establishing the SNMP session
	 * @param outletId - numerical identifier of the outlet
	 * @param requestedState - numerical identifier of the requested outlet state
	 * @param productFound - APC product type; 4 selects the rPDU2 control OID
	 * @throws SnmpProtocolException - indicates an SNMP communication failure
	 * @throws UnknownHostException - indicates a network lookup failure
	 * @see SnmpUtils#setOutletState(String, Credentials, VariableBinding, int, int)
	 */
	synchronized void setOutletState(String ipAddress, Credentials credentials, int outletId, int requestedState,
			int productFound) 
		throws UnknownHostException
		, SnmpProtocolException {
		//check for rPDU2
		if(productFound == Poller.RPDU2_PRODUCT){
			// The rPDU2 control column is used only for RPDU2_PRODUCT; every other value, unknown
			// included, goes to the outlet control state column. The method is synchronized on
			// this collector, so two state changes through one instance do not overlap.
			m_snmpUtils.setOutletState(ipAddress, credentials, VB_PDU2_OUTLET_CONTROL, outletId, requestedState);
		}
		else
			m_snmpUtils.setOutletState(ipAddress, credentials, VB_OUTLET_CONTROL_STATE, outletId, requestedState);
	}
	
	/**
	 * Walks the outlet control table's index, name and state columns in one getTable pass and
	 * builds one Outlet for each row that comes back OK. It returns null only when there is no
	 * session; otherwise it returns an Outlets object, which may be empty.
	 */
	Outlets getOutlets(String ipAddress, Credentials credentials) {		
		// log based on the thread
		ThreadLogger l = ThreadLogger.getLogger(this.getClass());
		
		if(m_snmp == null) {
			l.fatal("SNMP session not available!!!");
			return null;
		}
		
		if(l.isDebugEnabled()) l.debug("getOutlets: collecting outlet info for " + ipAddress);
		
		Outlets outlets = new Outlets();
		
		// Only version 2c is switched, and only for this walk; other versions from the credentials
		// are used unchanged.
		Target target = SnmpUtils.credentialsToTarget(m_snmp, credentials, ipAddress);
		if (target.getVersion() == SnmpConstants.version2c) {
			if(l.isDebugEnabled()) l.debug("getOutlets: override v2 w/ v1 flag is enabled, switching SNMP version from SNMPv2 to SNMPv1");
			target.setVersion(SnmpConstants.version1);
		}
		
		// Uses the read timeouts and retry counts, since this pass only reads.
		SnmpUtils.setTargetTimeoutAndRetries(target, SnmpApiConstants.RequestType.SNMP_READ);
		TableUtils walker = SnmpUtils.getTableWalker(m_snmp);
		// Null lower and upper bounds make TableUtils walk the whole table.
		List<?> results = walker.getTable(target, new OID[] { VB_OUTLET_CONTROL_INDEX.getOid(),
														  	  VB_OUTLET_CONTROL_NAME.getOid(),
															  VB_OUTLET_CONTROL_STATE.getOid()}, 
											null, null);
		
		// A null or empty result only logs a warning, and an empty Outlets is returned below.
		if (results != null && results.size() > 0) {
			if(l.isDebugEnabled()) l.debug("getOutlets: results from getTable() are not null, results.size()=" + results.size());
						
			Iterator<?> iterator = results.iterator();
			int tableEventCount = 0;
			
			while(iterator.hasNext()) {
				Object obj = iterator.next();
				// Elements that are not TableEvent are ignored and are not counted in
				// tableEventCount.
				if(obj instanceof TableEvent) {
					tableEventCount++;
					
					TableEvent event = (TableEvent)obj;
					
					// A row with an error status is skipped, and the rows after it are still
					// processed.
					if(event.getStatus() != TableEvent.STATUS_OK) {
						l.info("getOutlets: skipping TableEvent " + tableEventCount + ", status: " + event.getStatus() + ", errorMsg: " + event.getErrorMessage());
						continue;
					}
					
					// getColumns holds one binding per requested column, in request order. A cell
					// missing from the agent shows up as null, which is why the checks below
					// exist.
					VariableBinding[] varBinds = event.getColumns();					
					if (varBinds != null) {
						if(l.isDebugEnabled()) l.debug("getOutlets: TableEvent " + tableEventCount + " has " + varBinds.length + " variable bindings");
						
						// If the index column is missing, the outlet keeps ordinal -1 and gets the
						// label "O-1". The name stays null and the state stays unknown.
						int outletIndex = -1;
						String outletName = null;
						int outletState = OUTLET_STATE_UNKNOWN;
						
						for (VariableBinding vb : varBinds) {
							if(vb == null) {
								l.info("getOutlets: skipping NULL varbind...");
							} else if(vb.isException()) {
								l.info("getOutlets: skipping varbind in EXCEPTION state...");
							} else if(vb.getOid() == null) {
								l.error("getOutlets: variable binding missing oid!!!");
							} else if(vb.getVariable() == null) {
								l.error("getOutlets: variable binding for oid " + vb.getOid() + " missing variable!!!");
							} else {
								// Each cell is matched to its column by OID prefix.
								if(vb.getOid().startsWith(VB_OUTLET_CONTROL_INDEX.getOid())) {
									Variable variable = vb.getVariable();
									if(variable != null) {
										outletIndex = variable.toInt();
										
										if(l.isDebugEnabled()) l.debug("getOutlets: outletIndex=" + outletIndex);
									}
								} else if(vb.getOid().startsWith(VB_OUTLET_CONTROL_NAME.getOid())) {
									Variable variable = vb.getVariable();
									// An empty name string leaves outletName null.
									if(variable != null && variable.toString() != null && variable.toString().length() > 0) {
										outletName = variable.toString();
									}
								} else if(vb.getOid().startsWith(VB_OUTLET_CONTROL_STATE.getOid())) {
									Variable variable = vb.getVariable();						
									if(variable != null) {
										outletState = variable.toInt();
									}					
								}
							}												
						}
						
						if(l.isDebugEnabled()) l.debug("getOutlets: create outlet with ordinal/index=" + outletIndex);
						
						// For example, a row with index 4, an empty name and state 2 gives ordinal
						// 4, label "O4", a null name and a switch sensor in the OPEN state.
						Outlet outlet = new Outlet();
						outlet.setOrdinal(outletIndex);
						outlet.setLabel("O" + outletIndex);
						outlet.setName(outletName);
						
						OutletSensors sensors = new OutletSensors();
						
						// With an unknown state no switch sensor is made, but an empty
						// OutletSensors is still attached to the outlet.
						if(outletState != OUTLET_STATE_UNKNOWN) {
							SwitchStateSensor sensor = new SwitchStateSensor();
							
							if(l.isDebugEnabled()) l.debug("getOutlets: we have outlet state: " + outletState);
							
							sensor.setAvailable(true);
							
							PossibleStates pStates = new PossibleStates();
							pStates.addPossibleState("OPEN");
							pStates.addPossibleState("CLOSE");
							
							sensor.setPossibleStates(pStates);
							
							// State 1 maps to CLOSED and 2 to OPEN. A reboot code of 3, or any
							// other nonzero code, leaves the sensor available with its possible
							// states but with no state set.
							if(outletState == OUTLET_STATE_IMMEDIATE_ON) {
								sensor.setState(SensorStateType.CLOSED);
							} else if (outletState == OUTLET_STATE_IMMEDIATE_OFF) {
								sensor.setState(SensorStateType.OPEN);
							}

							sensors.setSwitchStateSensor(sensor);
						}
						
						outlet.setSensors(sensors);
						
						outlets.addOutlet(outlet);
					} else {
						l.warn("No VariableBindings associated with TableEvent " + tableEventCount);
					}
				}
			}
		} else {
			l.warn("Table query response: returned null results");
		}
		
		if(l.isDebugEnabled()) l.debug("getOutlets: collected outlet info for " + outlets.getOutletCount() + " outlets");
		
		return outlets;
	}
	
	/**
	 * Same walk and outlet building as getOutlets, but over the rPDU2 outlet columns and with the
	 * reversed rPDU2 state codes. Outlets are not filtered by proxy index, so every row of the
	 * table becomes an outlet.
	 */
	Outlets getPdu2Outlets(String ipAddress, Credentials credentials) {		
		// log based on the thread
		ThreadLogger l = ThreadLogger.getLogger(this.getClass());
		
		if(m_snmp == null) {
			l.fatal("SNMP session not available!!!");
			return null;
		}
		
		if(l.isDebugEnabled()) l.debug("getPdu2Outlets: collecting outlet info for " + ipAddress);
		
		Outlets outlets = new Outlets();
		
		// As in getOutlets, a 2c target is switched to version 1 for this walk only.
		Target target = SnmpUtils.credentialsToTarget(m_snmp, credentials, ipAddress);
		if (target.getVersion() == SnmpConstants.version2c) {
			if(l.isDebugEnabled()) l.debug("getPdu2Outlets: override v2 w/ v1 flag is enabled, switching SNMP version from SNMPv2 to SNMPv1");
			target.setVersion(SnmpConstants.version1);
		}
		
		SnmpUtils.setTargetTimeoutAndRetries(target, SnmpApiConstants.RequestType.SNMP_READ);
		TableUtils walker = SnmpUtils.getTableWalker(m_snmp);
		List<?> results = walker.getTable(target, new OID[] { VB_PDU2_OUTLET_INDEX.getOid(),
														  	  VB_PDU2_OUTLET_NAME.getOid(),
															  VB_PDU2_OUTLET_STATE.getOid()}, 
											null, null);
		
		if (results != null && results.size() > 0) {
			if(l.isDebugEnabled()) l.debug("getPdu2Outlets: results from getTable() are not null, results.size()=" + results.size());
						
			Iterator<?> iterator = results.iterator();
			int tableEventCount = 0;
			
			while(iterator.hasNext()) {
				Object obj = iterator.next();
				if(obj instanceof TableEvent) {
					tableEventCount++;
					
					TableEvent event = (TableEvent)obj;
					
					if(event.getStatus() != TableEvent.STATUS_OK) {
						l.info("getPdu2Outlets: skipping TableEvent " + tableEventCount + ", status: " + event.getStatus() + ", errorMsg: " + event.getErrorMessage());
						continue;
					}
					
					VariableBinding[] varBinds = event.getColumns();					
					if (varBinds != null) {
						if(l.isDebugEnabled()) l.debug("getPdu2Outlets: TableEvent " + tableEventCount + " has " + varBinds.length + " variable bindings");
						
						// Same defaults as in getOutlets: a missing index gives ordinal -1 and
						// label "O-1".
						int outletIndex = -1;
						String outletName = null;
						int outletState = OUTLET_STATE_UNKNOWN;
						
						for (VariableBinding vb : varBinds) {
							if(vb == null) {
								l.info("getPdu2Outlets: skipping NULL varbind...");
							} else if(vb.isException()) {
								l.info("getPdu2Outlets: skipping varbind in EXCEPTION state...");
							} else if(vb.getOid() == null) {
								l.error("getPdu2Outlets: variable binding missing oid!!!");
							} else if(vb.getVariable() == null) {
								l.error("getPdu2Outlets: variable binding for oid " + vb.getOid() + " missing variable!!!");
							} else {
								if(vb.getOid().startsWith(VB_PDU2_OUTLET_INDEX.getOid())) {
									Variable variable = vb.getVariable();
									if(variable != null) {
										outletIndex = variable.toInt();
										
										if(l.isDebugEnabled()) l.debug("getPdu2Outlets: outletIndex=" + outletIndex);
									}
								} else if(vb.getOid().startsWith(VB_PDU2_OUTLET_NAME.getOid())) {
									Variable variable = vb.getVariable();
									if(variable != null && variable.toString() != null && variable.toString().length() > 0) {
										outletName = variable.toString();
									}
								} else if(vb.getOid().startsWith(VB_PDU2_OUTLET_STATE.getOid())) {
									Variable variable = vb.getVariable();						
									if(variable != null) {
										outletState = variable.toInt();
									}					
								}
							}												
						}
						
						if(l.isDebugEnabled()) l.debug("getPdu2Outlets: create outlet with ordinal/index=" + outletIndex);
						
						Outlet outlet = new Outlet();
						outlet.setOrdinal(outletIndex);
						outlet.setLabel("O" + outletIndex);
						outlet.setName(outletName);
						
						OutletSensors sensors = new OutletSensors();
						
						// Zero is still the shared "unknown" marker here, even though the rPDU2
						// codes differ from the others.
						if(outletState != OUTLET_STATE_UNKNOWN) {
							SwitchStateSensor sensor = new SwitchStateSensor();
							
							if(l.isDebugEnabled()) l.debug("getPdu2Outlets: we have outlet state: " + outletState);
							
							sensor.setAvailable(true);
							
							PossibleStates pStates = new PossibleStates();
							pStates.addPossibleState("OPEN");
							pStates.addPossibleState("CLOSE");
							
							sensor.setPossibleStates(pStates);
							
							// For rPDU2, 2 maps to CLOSED and 1 to OPEN. For example, state 1
							// gives an OPEN sensor, and any other nonzero code gives a sensor with
							// no state set.
							if(outletState == PDU2_OUTLET_STATE_IMMEDIATE_ON) {
								sensor.setState(SensorStateType.CLOSED);
							} else if (outletState == PDU2_OUTLET_STATE_IMMEDIATE_OFF) {
								sensor.setState(SensorStateType.OPEN);
							}

							sensors.setSwitchStateSensor(sensor);
						}
						
						outlet.setSensors(sensors);
						
						outlets.addOutlet(outlet);
					} else {
						l.warn("No VariableBindings associated with TableEvent " + tableEventCount);
					}
				}
			}
		} else {
			l.warn("Table query response: returned null results");
		}
		
		if(l.isDebugEnabled()) l.debug("getPdu2Outlets: collected outlet info for " + outlets.getOutletCount() + " outlets");
		
		return outlets;
	}
	
	/**
	 * Communicates with the remote agent and attempts to set the name of the specified outlet
	 * @param ipAddress The IP address of the remote PDU agent
	 * @param credentials The authentication information for the remote PDU agent
	 * @param outletId The ordinal number of the outlet who should accept the set name operation
	 * @param outletName The name to be set 
	 * @param productFound The APC product type; 4 selects the rPDU2 name OID
	 * @return True, if the name was set and verified, false otherwise
	 */
	public boolean setOutletName(String ipAddress, Credentials credentials, int outletId, String outletName, int productFound)
	throws SnmpProtocolException, UnknownHostException {
		// Matched by popPrefix in the finally block below, so the prefix is removed on every path
		// through the try.
		ThreadLogger.pushPrefix("Polaris.Apc.Plugin");
		ThreadLogger l = ThreadLogger.getLogger(this.getClass());
		if(l.isDebugEnabled()) l.debug("setOutletName: setting outlet {0,Number} name to \"{1}\" on pdu {2}", new Object[] {outletId, outletName, ipAddress});
		
		//check for rPDU2
		OID oid = null;
		// rPDU2 uses its own name column; every other product type uses OUTLET_CONFIG_NAME.
		if(productFound == Poller.RPDU2_PRODUCT){
			oid = ((VariableBinding) VB_PDU2_OUTLET_NAME_CONTROL.clone()).getOid();
		}
		else
			oid = (OID) OUTLET_CONFIG_NAME.clone();
		
		// append changes the cloned OID in place. For example, outletId 5 targets the chosen name
		// column's row .5.
		oid.append(outletId);
		if(l.isDebugEnabled()) l.debug("setOutletName: using OID {0} as set target", new Object[] {oid});
		
		OctetString variable = new OctetString(outletName);
		if(l.isDebugEnabled()) l.debug("setOutletName: OctetString is \"{0}\"", new Object[] {variable.toString()});
		
		try {
			if(l.isTraceEnabled()) l.trace("Sending SNMP set to agent {0} target {1} value {2}", new Object[] {ipAddress, oid, variable}); 
			// The value is set first and then read back from the same OID; the result depends only
			// on that read-back.
			m_snmpUtils.setOidValue(ipAddress, credentials, oid, variable);
			
			//sleep for a lil bit to give the system time to process the change request
			try {
				// An interrupt ends the pause early, is logged and is kept for the caller; the
				// read-back still follows.
				Thread.sleep(500);
			} catch (InterruptedException ie) { l.warn("Thread interrupted during sleep between set and get operations"); Thread.currentThread().interrupt(); }
			
			// The 500 ms pause before this read gives the agent time to apply the set.
			if(l.isTraceEnabled()) l.trace("Sending SNMP get to agent {0} target {1} to verify the previous set request", new Object[] {ipAddress, oid});
			Variable var = m_snmpUtils.getOidValue(ipAddress, credentials, oid, oid.size());
			if(var != null) {
				// An exact match of the returned variable against the OctetString that was sent
				// counts as success.
				if(var.equals(variable)) return true;
				else {
					if(l.isTraceEnabled()) {
						l.trace("The resulting octet string did not validate, attempting padding validation if the return variable is an octet string");
						l.trace("The returned variable is type {1} ({0,Number}) with a value of \"{2}\"", new Object[] {var.getSyntax(), var.getSyntaxString(), var.toString()});
					}
					// compare against the requested name padded with spaces to the length of the returned string
					if(var.getSyntax() == SMIConstants.SYNTAX_OCTET_STRING) {
						OctetString varos = (OctetString) var;
						if(varos.length() > variable.length()) {
							StringBuilder oss = new StringBuilder(varos.length()).append(variable.toString());
							// Pads the sent name with spaces up to the returned length. For
							// example, "Web" sent and "Web   " returned builds "Web" plus three
							// spaces, which matches, so true is returned.
							for(int i = outletName.length(), j = varos.length(); i < j; i++) oss.append(' ');
							OctetString cmpos = new OctetString(oss.toString());
							if(var.equals(cmpos)) return true;
						}
					} 
				}
				
				// A mismatch is logged with both values, and the method then returns false at its
				// end.
				l.warn("Attempted to set the outlet name for {0} with outletId({1,Number}) which corresponds to OID({2}); requested name = \"{3}\" but the agent is reporting \"{4}\"", new Object[] {ipAddress, outletId, oid, outletName, var});
			}
			else l.warn("Attemped to set the outlet name for {0} with outletId({1,Number}) which corresponds to OID({2}); the remote agent did not return value", new Object[] {ipAddress, outletId, oid});
		} catch (SnmpProtocolException ex) {
			l.warn("An error occurred setting the outlet name for {0}, error {1}", new Object[] {ipAddress, ex.getMessage()});
			if (l.isTraceEnabled()) l.trace(ex.getMessage(), ex);
			return false;			
		} catch (UnknownHostException ex) {
			l.warn("An error occurred setting the outlet name for {0}, error {1}", new Object[] {ipAddress, ex.getMessage()});
			if (l.isTraceEnabled()) l.trace(ex.getMessage(), ex);
			return false;
		} finally { ThreadLogger.popPrefix(); }
		// Reached when the agent returned no value or a value that did not match, even after
		// padding.
		return false;
	}
}
