/*
 * Answers the plugin core's capability questions for APC PDUs. Most answers are fixed constants.
 * Outlet power control is decided from the stored model name, and environmental sensor renaming is
 * decided by reading a sensor-name OID from the device over SNMP. The SNMP session is taken from
 * the activator's session manager when an instance is built, and the SnmpUtils wrapping it is
 * reused for every probe. Methods that log push a thread log prefix and pop it in a finally block.
 */
package com.cydavik.polaris.plugins.pdu.apc;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.polaris.plugins.pdu.api.AbstractAccountFactory;
import com.cydavik.polaris.plugins.pdu.api.AbstractIdentityFactory;
import com.cydavik.polaris.plugins.pdu.api.AccountFactory;
import com.cydavik.polaris.plugins.pdu.api.IdentityFactory;
import com.cydavik.polaris.plugins.pdu.api.PluginApiPersistenceException;
import com.cydavik.polaris.plugins.pdu.api.data.Credentials;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;
import com.cydavik.polaris.plugins.pdu.api.utils.SnmpProtocolException;
import com.cydavik.polaris.plugins.pdu.api.utils.SnmpResultOutOfScopeException;
import com.cydavik.polaris.plugins.pdu.api.utils.SnmpUtils;
import com.cydavik.polaris.plugins.pdu.core.IPduCapabilities;

import org.snmp4j.Snmp;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

@SuppressWarnings("unused")
public class Capabilities implements IPduCapabilities {

    private static final String LOG4J_CATEGORY = "Polaris.Apc.Plugin";
    /**
     * Probe-name OID queried for models without the AP88 prefix; a value there is taken as proof
     * that sensors can be renamed.
     */
    static final OID APC_EMS_PROBE_CONFIG_PROBE_NAME = new OID(new int[]{1, 3, 6, 1, 4, 1, 318, 1, 1, 10, 3, 7, 1, 1, 2});
    /**
     * Environmental sensor name OID, queried instead when the model name contains the AP88 prefix.
     */
    static final OID APC_PDU2_ENV_SENSOR_NAME = new OID(new int[]{1,3,6,1,4,1,318,1,1,26,10,2,1,1,3});

    /**
     * Prefixes are matched with contains, not startsWith, so a model name such as "SMART-AP7900"
     * still counts as an AP79 model.
     */
    private static String MODEL_NAME_AP79XX_PREFIX="AP79";
    private static String MODEL_NAME_AP88XX_PREFIX="AP88";

    private Snmp m_snmpSession = null;
    private SnmpUtils m_snmpUtils = null;

    public Capabilities() {
        super();

        // set the snmp session and utils
        m_snmpSession = Activator.getInstance().getSnmpSessionManager().getSnmpSession();
        m_snmpUtils = new SnmpUtils(m_snmpSession);
    }

    @Override
    public boolean supportsSingleSignOn(Identity identity) {
        return false;
    }

    @Override
    public boolean supportsFirmwareUpgrades(Identity identity) {
        return false;
    }

    @Override
    public boolean supportsBulkConfiguration(Identity identity) {
        return false;
    }

    @Override
    public boolean supportsOutletPowerControl(Identity identity) {
        ThreadLogger.pushPrefix(LOG4J_CATEGORY);
        ThreadLogger log = ThreadLogger.getLogger(this.getClass());
        // Defaults to true, so only a known model name lacking AP79 turns support off; a null
        // model name is logged as an error yet still yields true.
        boolean supported = true;
        
        try {
            IdentityFactory ifactory = AbstractIdentityFactory.getInstance();
            String ipAddress = ifactory.getIpAddress(identity);
            String modelName = ifactory.getModelName(identity);
            if (modelName == null) {
            	log.error("Failed to retrieve model name for PDU at " + ipAddress);
            } else {
            	// only 79xx models support power control
            	if (modelName.contains(MODEL_NAME_AP79XX_PREFIX) == false) {
            		if (log.isDebugEnabled()) {
            			log.debug("supportsOutletPowerControl: model " + modelName + " does NOT support outlet power control.");
            		}
            		supported = false;
            	}
            }
        } finally {
            ThreadLogger.popPrefix();
        }

        return supported;
    }

    @Override
    public boolean supportsOutletRenaming(Identity identity) {
        return true;
    }

    @Override
    public boolean supportsReadingsOnlyPoll(Identity identity) {
        return false;
    }

    @Override
    public boolean supportsDataLogging(Identity identity) {
        return false;
    }

    @Override
    public boolean supportsEnvironmentalSensorRenaming(Identity identity) throws PluginApiPersistenceException {
        ThreadLogger.pushPrefix(LOG4J_CATEGORY);
        ThreadLogger log = ThreadLogger.getLogger(Capabilities.class);
        try{
            // Any PluginApiPersistenceException from the identity or credential lookups is not
            // caught here and reaches the caller, after the finally pops the prefix.
            IdentityFactory idFactory = AbstractIdentityFactory.getInstance();
            String ipAddress = idFactory.getIpAddress(identity);
            String modelName = idFactory.getModelName(identity);

            if (log.isTraceEnabled()) {
                log.trace("preparing to contract device {0} to determine if it support environmental sensor renaming", new Object[]{ipAddress});
            }
            // Try the SNMPv3 credentials first and fall back to the SNMPv1/v2c ones
            AccountFactory actFactory = AbstractAccountFactory.getInstance();
            Credentials cred = actFactory.getCredentials(AccountFactory.AccountType.SNMPV3, identity);
            // SNMPv3 credentials win when present; only their absence triggers the SNMPv1/v2c
            // lookup, and missing both returns false without contacting the device.
            if (cred == null) {
                cred = actFactory.getCredentials(AccountFactory.AccountType.SNMP, identity);
                if (cred == null) {
                    log.error("Failed to get the SNMPv3/SNMP credentials for {0}, unable to determine its support for environmental sensor renaming", new Object[]{ipAddress});
                    return false;
                }
            }

            try {
                Variable result = null;
                // A null model name takes the EMS probe branch, because the null check runs before
                // contains.
                if (modelName != null && modelName.contains(MODEL_NAME_AP88XX_PREFIX))
                	result = this.m_snmpUtils.getOidValue(ipAddress, cred, APC_PDU2_ENV_SENSOR_NAME, APC_PDU2_ENV_SENSOR_NAME.size(), false, true);
                else
                	result = this.m_snmpUtils.getOidValue(ipAddress, cred, APC_EMS_PROBE_CONFIG_PROBE_NAME, APC_EMS_PROBE_CONFIG_PROBE_NAME.size(), false, true);
                // A null Variable means the agent returned nothing for the OID, which is read as
                // no renaming support.
                if(null == result) {
                	log.info("Apc system doesn't support renaming");
            		return false;
            	}
                log.info("Apc system does support renaming");
                if (log.isDebugEnabled()) {
                    log.debug("APC system {0} supports environmental sensor renaming", new Object[]{ipAddress});
                }
                return true;
            }catch (SnmpResultOutOfScopeException ex ) {
            	if (log.isTraceEnabled()) {
            		log.trace("Agent {0} reports that the requested OID({1}) was out of scope; sensor renaming not supported by the agent"
            		, new Object[]{ipAddress, APC_EMS_PROBE_CONFIG_PROBE_NAME});
            	}
            	// no data in the OID, so assume no support for renaming. 
            	return false;
            }
            catch( SnmpProtocolException ex ) {
                // Protocol errors are only logged; control falls through to the final return
                // false, so an unreachable device reads as unsupported.
                log.warn("Unable to verify support for environmental sensor renaming on {0} due to error: {1}", new Object[]{ipAddress, ex.getMessage()});
            }
        }finally {
            ThreadLogger.popPrefix();
        }
        return false;
    }

    @Override
    public boolean supportsAdminCredentialCheck(Identity identity)
            throws PluginApiPersistenceException {
        // APC Plugin does not need the user credential checking mechanism.
        return false;
    }

	@Override
	public boolean supportsInletLevelCurrentAndVoltage(Identity identity) throws PluginApiPersistenceException {
		return false;
	}

}
