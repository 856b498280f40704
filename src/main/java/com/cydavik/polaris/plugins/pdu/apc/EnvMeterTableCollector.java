/*
 * Reads environmental sensor tables from a device over SNMP and turns each returned row into an
 * EnvMeterEntry carrying identifier, name, temperature, humidity, ordinal and one shared reading
 * time. The constructor takes the plugin's shared SNMP session and wraps it in SnmpUtils, which
 * both collection methods use for a tabular walk. collect reads the older sensor table and numbers
 * entries by row position. collectPdu2 reads the PDU2 tables, takes the ordinal from the device's
 * sensor index column, scales temperature, and keeps only rows whose device index equals the
 * requested proxy index.
 */
package com.cydavik.polaris.plugins.pdu.apc;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.polaris.plugins.pdu.api.data.Credentials;
import com.cydavik.polaris.plugins.pdu.api.utils.SnmpUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.snmp4j.Snmp;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * Per-call data lives in locals; the only fields are the session and helper set in the
 * constructor, so collect and collectPdu2 can be called repeatedly on one instance.
 */
class EnvMeterTableCollector {
    // EnvMeter 1 branch below
    // object identifiers
    private static final OID sensorIdOID = new OID(
            new int[] { 1, 3, 6, 1, 4, 1, 318, 1, 1, 10, 3, 13, 1, 1, 1 });
    private static final OID sensorNameOID = new OID(
            new int[] { 1, 3, 6, 1, 4, 1, 318, 1, 1, 10, 3, 13, 1, 1, 2 });
    private static final OID sensorTempValueOID = new OID(
            new int[] { 1, 3, 6, 1, 4, 1, 318, 1, 1, 10, 3, 13, 1, 1, 3 });
    private static final OID sensorHumidityValueOID = new OID(
            new int[] { 1, 3, 6, 1, 4, 1, 318, 1, 1, 10, 3, 13, 1, 1, 6 });

    // PDU2 EnvMeter branch below
    // object identifiers
    private static final OID PDU2_SensorIndexOID =
        new OID( new int[]{1, 3, 6, 1, 4, 1, 318, 1, 1, 26, 10, 2, 1, 1, 1} );
    private static final OID PDU2_SensorDeviceIndexOID =
        new OID( new int[]{1, 3, 6, 1, 4, 1, 318, 1, 1, 26, 10, 2, 1, 1, 2} );
    private static final OID PDU2_SensorNameOID =
        new OID( new int[]{1, 3, 6, 1, 4, 1, 318, 1, 1, 26, 10, 2, 1, 1, 3} );
    /**
     * Identifier, temperature and humidity sit under a different table branch (…26.10.2.2.1) than
     * index, device index and name (…26.10.2.1.1); collectPdu2 requests all six columns in one
     * tabular walk.
     */
    private static final OID PDU2_SensorIdOID =
        new OID( new int[]{1, 3, 6, 1, 4, 1, 318, 1, 1, 26, 10, 2, 2, 1, 4} );
    private static final OID PDU2_SensorTempValueOID =
        new OID( new int[]{1, 3, 6, 1, 4, 1, 318, 1, 1, 26, 10, 2, 2, 1, 8} );
    private static final OID PDU2_SensorHumidityValueOID =
        new OID( new int[]{1, 3, 6, 1, 4, 1, 318, 1, 1, 26, 10, 2, 2, 1, 10} );

    
    // variable bindings
    private static final VariableBinding sensorIDVb = new VariableBinding(
            sensorIdOID);
    /**
     * Each binding wraps the matching column OID and is read only through getOid(), as the prefix
     * that classifies returned varbinds.
     */
    private static final VariableBinding sensorNameVb = new VariableBinding(
            sensorNameOID);
    private static final VariableBinding sensorTempValueVb = new VariableBinding(
            sensorTempValueOID);
    private static final VariableBinding sensorHumidityValueVb = new VariableBinding(
            sensorHumidityValueOID);

    // PDU2 EnvMeter branch below
    // variable bindings
    private static final VariableBinding PDU2_SensorIndexVb= new VariableBinding(PDU2_SensorIndexOID);
    private static final VariableBinding PDU2_SensorDeviceIndexVb = new VariableBinding(PDU2_SensorDeviceIndexOID);
    private static final VariableBinding PDU2_SensorNameVb = new VariableBinding(PDU2_SensorNameOID);
    private static final VariableBinding PDU2_SensorIDVb = new VariableBinding(PDU2_SensorIdOID);
    private static final VariableBinding PDU2_SensorTempValueVb = new VariableBinding(PDU2_SensorTempValueOID);
    private static final VariableBinding PDU2_SensorHumidityValueVb = new VariableBinding(PDU2_SensorHumidityValueOID);
    
    
    // snmp session
    private Snmp m_snmpSession = null;

    // snmp utilities
    private SnmpUtils m_snmpUtils = null;

    public EnvMeterTableCollector() {
        // Requires the Activator instance and its session manager to be ready before any collector
        // is built; the session is fetched once and held for the collector's lifetime.
        m_snmpSession = Activator.getInstance().getSnmpSessionManager()
                .getSnmpSession();
        m_snmpUtils = new SnmpUtils(m_snmpSession);
    }

    /**
     * Collect snmp data for data by transforming the result into valid object.
     * vbRows is a list of rows where each row has a list of varbind array.
     * 
     * @param ipAddress
     * @param credentials
     * @param productFound
     * @return List<EnvMeterEntry>
     */
    public List<EnvMeterEntry> collect(String ipAddress,
            Credentials credentials, int productFound) {
        ThreadLogger log = ThreadLogger.getLogger(getClass());
        List<EnvMeterEntry> envMeters = new ArrayList<EnvMeterEntry>();
        List<VariableBinding[]> vbRows = null;
        Date collectionTime = null;

        // The per-varbind dispatch below matches by OID prefix, so it does not depend on a value's
        // position within the row array.
        OID[] columnOids = new OID[] {sensorIdOID,sensorNameOID,sensorTempValueOID,sensorHumidityValueOID};
        // collect snmp data
        vbRows = m_snmpUtils.collectTabularDataAllRows(ipAddress, credentials,
                columnOids, true);
        
        // set the collection time, used in subsequent sample table for each
        // meter object
        collectionTime = new Date(System.currentTimeMillis());
        // Every entry from this call shares the one collectionTime, taken after the walk finishes
        // rather than per row. The size() calls here rely on collectTabularDataAllRows returning a
        // list, empty when nothing was read.
        log.info("collect: EnvMeter Rows retrieved: " + vbRows.size()
                + " OIDS passed: " + columnOids.toString());
        // create EnvMeter objects based on collection data
        if (vbRows.size() > 0) {

            if (log.isDebugEnabled())
                log.debug("collect: creating EnvMeter objects:  Number of Rows: "
                        + vbRows.size());

            // traverse to row level
            Iterator<VariableBinding[]> iter = vbRows.iterator();
            // Ordinals are 1-based by row position: the first row gets 1, the third row gets 3.
            int meterIndex = 1;
            while (iter.hasNext()) {
                // get variable bindings collected for a row
                VariableBinding[] varBinds = iter.next();
                EnvMeterEntry envMeter = new EnvMeterEntry();
                envMeter.setReadingTime(collectionTime);
                // update ordinal
                envMeter.setOrdinal(meterIndex);
                // The entry is added before its fields are set, so every row yields an entry even
                // when all its varbinds are skipped below.
                envMeters.add(envMeter);
                // traverse to variable binding level
                for (VariableBinding varbind : varBinds) {
                    // The null check must come first because the later branches call methods on
                    // the varbind; isException is true for SNMP exception values such as
                    // noSuchObject or endOfMibView.
                    if (varbind == null) {
                        log.info("collect: skipping NULL varbind...");
                    } else if (varbind.isException()) {
                        log.info("collect: skipping varbind in EXCEPTION state...");
                    } else if (varbind.getOid() == null) {
                        log.error("collect: variable binding missing oid!!!");
                    } else if (varbind.getVariable() == null) {
                        log.error("collect: variable binding for oid "
                                + varbind.getOid() + " missing variable!!!");
                    } else {
                        if (log.isDebugEnabled())
                            log.debug("varbind: " + varbind.toString());
                        // Fields are mapped only for the EMS product; for any other productFound
                        // the row still yields an entry carrying just the reading time and
                        // ordinal.
                        if (productFound == Poller.EMS_PRODUCT) {
                            if (varbind.getOid().startsWith(
                                    sensorIDVb.getOid())) {
                                envMeter.setIdentifier(varbind.getVariable()
                                        .toString());
                                if (log.isDebugEnabled())
                                    log.debug("collect: identifier="
                                            + envMeter.getIdentifier());
                            } else if (varbind.getOid().startsWith(
                                    sensorNameVb.getOid())) {
                                envMeter.setName(varbind.getVariable()
                                        .toString());
                                if (log.isDebugEnabled())
                                    log.debug("collect: name="
                                            + envMeter.getName());
                            } else if (varbind.getOid().startsWith(
                                    sensorTempValueVb.getOid())) {
                                // Temperature is stored as the raw integer here, with no scaling,
                                // unlike the PDU2 path.
                                envMeter.setTemp(varbind.getVariable()
                                        .toInt());
                                if (log.isDebugEnabled())
                                    log.debug("collect: TempValue ="
                                            + envMeter.getTemp());
                            } else if (varbind.getOid().startsWith(
                                    sensorHumidityValueVb.getOid())) {
                                envMeter.setHumidity(varbind.getVariable()
                                        .toInt());
                                if (log.isDebugEnabled())
                                    log.debug("collect: Humidity Value ="
                                            + envMeter.getHumidity());
                            } else {
                                // An OID matching none of the four columns is only logged and
                                // leaves the entry unchanged.
                                if (log.isDebugEnabled()) {
                                    log.debug("unknown object identifier "
                                            + varbind.toString());
                                }
                            }
                        }
                    }

                }
                // Incremented for every row, including rows whose varbinds were all skipped, so an
                // ordinal always reflects the row's position in vbRows.
                meterIndex++;
            }
        }
        // Holds one entry per returned row in walk order; an empty walk gives an empty list, never
        // null.
        return envMeters;
    }

    /**
     * Collect snmp data for data by transforming the result into valid object.
     * vbRows is a list of rows where each row has a list of varbind array.
     * 
     * @param ipAddress
     * @param credentials
     * @param proxyIndex device index whose sensors are kept
     * @param productFound
     * @return List<EnvMeterEntry>
     */
    public List<EnvMeterEntry> collectPdu2(String ipAddress,
            Credentials credentials, Integer proxyIndex, int productFound) {
        ThreadLogger log = ThreadLogger.getLogger(getClass());

        List<EnvMeterEntry> envMeters = new ArrayList<EnvMeterEntry>();
        List<VariableBinding[]> vbRows = null;
        Date collectionTime = null;

        // The device index and sensor index columns are requested beyond the four data columns,
        // because the loop below needs them to filter rows and assign ordinals.
        OID[] columnOids = new OID[] {PDU2_SensorIdOID, PDU2_SensorNameOID,
                PDU2_SensorTempValueOID, PDU2_SensorHumidityValueOID,
                PDU2_SensorDeviceIndexOID, PDU2_SensorIndexOID};
        // collect snmp data
        vbRows = m_snmpUtils.collectTabularDataAllRows(ipAddress, credentials,
                columnOids, true);

        // set the collection time, used in subsequent sample table for each
        // meter object
        collectionTime = new Date(System.currentTimeMillis());
        log.info("collect: EnvMeter Rows retrieved: " + vbRows.size()
                + " OIDS passed: " + columnOids.toString());
        // create EnvMeter objects based on collection data
        if (vbRows.size() > 0) {

            if (log.isDebugEnabled())
                log.debug("collect: creating EnvMeter objects:  Number of Rows: "
                        + vbRows.size());

            // traverse to row level
            Iterator<VariableBinding[]> iter = vbRows.iterator();
            // There is no positional counter here; the ordinal comes only from the sensor index
            // column and stays unset if that column is absent from a row.
            while (iter.hasNext()) {
                // get variable bindings collected for a row
                VariableBinding[] varBinds = iter.next();
                EnvMeterEntry envMeter = new EnvMeterEntry();
                envMeter.setReadingTime(collectionTime);

                // do not add rows if we are not proxy index
                boolean proxyCheck = true;

                // traverse to variable binding level
                for (VariableBinding varbind : varBinds) {
                    if (varbind == null) {
                        log.info("collect: skipping NULL varbind...");
                    } else if (varbind.isException()) {
                        log.info("collect: skipping varbind in EXCEPTION state...");
                    } else if (varbind.getOid() == null) {
                        log.error("collect: variable binding missing oid!!!");
                    } else if (varbind.getVariable() == null) {
                        log.error("collect: variable binding for oid "
                                + varbind.getOid() + " missing variable!!!");
                    } else {
                        if (log.isDebugEnabled())
                            log.debug("varbind: " + varbind.toString());
                        // Fields are mapped only for the RPDU2 product; for any other productFound
                        // no device index is checked, so each row is kept with just its reading
                        // time.
                        if (productFound == Poller.RPDU2_PRODUCT) {
                            if (varbind.getOid().startsWith(
                                    PDU2_SensorIDVb.getOid())) {
                                envMeter.setIdentifier(varbind.getVariable()
                                        .toString());
                                if (log.isDebugEnabled())
                                    log.debug("collect: identifier="
                                            + envMeter.getIdentifier());
                            } else if (varbind.getOid().startsWith(
                                    PDU2_SensorNameVb.getOid())) {
                                envMeter.setName(varbind.getVariable()
                                        .toString());
                                if (log.isDebugEnabled())
                                    log.debug("collect: name="
                                            + envMeter.getName());
                            } else if (varbind.getOid().startsWith(
                                    PDU2_SensorTempValueVb.getOid())) {
                                // temperature is reported in tenths of a degree
                                envMeter.setTemp((double)varbind.getVariable().toInt()/10);
                                // A raw reading of 235 is stored as 23.5 by the division above;
                                // the cast to double keeps the decimal, which integer division
                                // would drop.
                                if (log.isDebugEnabled())
                                    log.debug("collect: TempValue ="
                                            + envMeter.getTemp());
                            } else if (varbind.getOid().startsWith(
                                    PDU2_SensorHumidityValueVb.getOid())) {
                                envMeter.setHumidity(varbind.getVariable()
                                        .toInt());
                                if (log.isDebugEnabled())
                                    log.debug("collect: Humidity Value ="
                                            + envMeter.getHumidity());
                            } else if (varbind.getOid().startsWith(
                                    PDU2_SensorIndexVb.getOid())) {
                                // The ordinal follows the device's own sensor numbering, so
                                // entries may have gaps or be out of order relative to rows.
                                envMeter.setOrdinal(varbind.getVariable()
                                        .toInt());
                            } else if (varbind.getOid().startsWith(
                                    PDU2_SensorDeviceIndexVb.getOid())) {
                                // proxyIndex is unboxed here, so it must be non-null whenever a
                                // device index value is returned. Example: proxyIndex 1 and a row
                                // reporting device index 2 set proxyCheck to false and the entry
                                // is dropped.
                                if (varbind.getVariable().toInt() != proxyIndex.intValue()) {
                                    proxyCheck = false;
                                    // The break leaves only the varbind loop; the row loop
                                    // continues with the next row. Fields already set on this
                                    // entry do not matter because it is discarded.
                                    break; // abort!!!
                                }
                                if (log.isDebugEnabled()) {
                                    log.debug("collect: Device index ="
                                            + varbind.getVariable().toInt());
                                }
                            } else {
                                if (log.isDebugEnabled()) {
                                    log.debug("unknown object identifier "
                                            + varbind.toString());
                                }
                            }
                        }
                    }

                }
                // A row whose device index varbind was missing, null or in an exception state
                // keeps proxyCheck true and is added.
                if (proxyCheck) {
                    envMeters.add(envMeter);
                }
            }
        }
        // Contains only rows that passed the device index check, in walk order; an empty walk
        // gives an empty list.
        return envMeters;
    }
}
