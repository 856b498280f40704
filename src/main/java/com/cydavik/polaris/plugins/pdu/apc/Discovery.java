/*
 * Recognises APC devices during discovery and reports their model. supportsSystemObjectId answers
 * a prefix test on a given sysObjectID. discover loads stored SNMP credentials, resolves a proxy
 * index, asks ApcDataCollector for discovery values, confirms that the reported sysobjectID
 * carries the APC prefix, and then fetches the model name. Each failure point returns a
 * DiscoverResults whose status and operational state tell missing credentials, no contact and
 * unclassified devices apart.
 */
package com.cydavik.polaris.plugins.pdu.apc;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.polaris.data.pdudescriptor.types.OperationalStatusTypes;
import com.cydavik.polaris.plugins.pdu.api.AbstractAccountFactory;
import com.cydavik.polaris.plugins.pdu.api.AbstractIdentityFactory;
import com.cydavik.polaris.plugins.pdu.api.AccountFactory;
import com.cydavik.polaris.plugins.pdu.api.IdentityFactory;
import com.cydavik.polaris.plugins.pdu.api.PluginApiPersistenceException;
import com.cydavik.polaris.plugins.pdu.api.data.Constants;
import com.cydavik.polaris.plugins.pdu.api.data.Credentials;
import com.cydavik.polaris.plugins.pdu.api.data.DiscoverResults;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;
import com.cydavik.polaris.plugins.pdu.core.AbstractPduDiscovery;

import java.util.Map;

public class Discovery extends AbstractPduDiscovery {
    private static final String LOG4J_CATEGORY = "Polaris.Apc.Plugin";
    /**
     * Matched with startsWith against dotted OID strings, both in supportsSystemObjectId and in
     * isApc.
     */
    private static final String APC_SYSTEM_OID_PREFIX = "1.3.6.1.4.1.318.1";

	public Discovery() {
		super();
	}

	@Override
	public boolean requiresSnmpProtocol() {
		return true;
	}

	@Override
	public boolean supportsSystemObjectId(String sysObjectId) {
		// A null sysObjectId throws NullPointerException rather than returning false.
		if ( sysObjectId.startsWith(APC_SYSTEM_OID_PREFIX) ) {
			return true;
		}
		return false;
	}

	/**
	 * Every return path, including the early credential failures, runs the finally that pops the
	 * log prefix pushed at entry.
	 */
	@Override
	public DiscoverResults discover(final Identity identity, String sysObjectId) {
        ThreadLogger.pushPrefix(LOG4J_CATEGORY);
        try {
        	ThreadLogger log = ThreadLogger.getLogger(this.getClass());

            if (log.isInfoEnabled()) {
                log.info("discover: " + Discovery.class.getName() + ".discover() for target " + identity.toString()
                        + " : " + AbstractIdentityFactory.getInstance().getIpAddress(identity));
            }

    		AccountFactory accountFactory = AbstractAccountFactory.getInstance();

    		// Gather credentials
    		Credentials deviceCredentials = null;

    		try {
        		deviceCredentials = accountFactory.getCredentials(AccountFactory.AccountType.SNMPV3,identity);        			
        		if (deviceCredentials == null) {
        			if( log.isDebugEnabled() ) {
        				log.debug("Failed to find SNMPv3 credentials for " + identity + " falling back to SNMPv1/v2c");
        			}
        			deviceCredentials = accountFactory.getCredentials(AccountFactory.AccountType.SNMP, identity);
        			// Unlike the SNMPv3 lookup, SNMPv1/v2c credentials without a user name are
        			// discarded as if absent.
        			if (deviceCredentials == null || deviceCredentials.getUserName() == null) {
        				log.warn("The SNMPv1/v2c credentials were null");
        				deviceCredentials = null;
        			}
        		}

        		if (deviceCredentials == null) {
        			log.error("Failed to retrieve computer system info via SNMP, reason: Failed to retrieve credentials");
        			// Missing credentials yield Failed_NoCredentials with NOAUTH, the same result
        			// as a persistence failure below.
        			return new DiscoverResults(
        					Constants.DiscoverStatusEnum.Failed_NoCredentials, 
        					false, null, OperationalStatusTypes.NOAUTH);
        		}  else {
        			log.info("discover: successfully retrieved SNMP credentials for system " + identity.toString());
        		}

    		} catch (PluginApiPersistenceException e) {
    			log.error("PersistenceException while attempting to perform discovery of system " + identity.toString(), e);
    			// Persistence errors during lookup are reported as missing credentials rather than
    			// propagated.
    			return new DiscoverResults(Constants.DiscoverStatusEnum.Failed_NoCredentials, false, null, OperationalStatusTypes.NOAUTH);
    		}
    		
            // have the IdentityFactory get the proxy index
            IdentityFactory identityFactory = AbstractIdentityFactory.getInstance();
            // Example: a stored index of 0 or -2, or none, becomes 1; an index of 3 is kept as 3.
            Integer proxyIndex = identityFactory.getProxyIndex(identity);
            // if the proxy index is null or doesn't exist, default to 1
            if (proxyIndex == null || proxyIndex < 1) {
                log.info("discover: proxy index is null or is less than 1. Defaulting to 1.");
                proxyIndex = 1;
            }
            if (log.isDebugEnabled()) {
                log.debug("discover: proxy index = " + proxyIndex);
            }

            // The sysObjectId argument is not used by discover; classification relies on the
            // values the collector reads back from the device, and proxyIndex is passed only to
            // the model lookup.
            ApcDataCollector dataCollector = new ApcDataCollector();
            Map<String, String> values = dataCollector.getDiscoveryInfo(AbstractIdentityFactory.getInstance().getIpAddress(identity), deviceCredentials);
            if (values == null || values.isEmpty()) {
                // No values returned means the device could not be contacted.
                return new DiscoverResults(Constants.DiscoverStatusEnum.Failed, false, null, OperationalStatusTypes.NOCONTACT);
            }

        	// Make sure this is a ApC device
    		if (isApc(values)){
        		log.info("discover: Found a APC Device at IP address "+identityFactory.getIpAddress(identity));

        		// Retrieve  model name
        		String modelName = dataCollector.getModel(AbstractIdentityFactory.getInstance().getIpAddress(identity), deviceCredentials, proxyIndex);
        		
        		// A confirmed APC device without a model name still fails, but with OK operational
        		// status since it was reached.
        		if (modelName == null) {
        			log.info("discover:  Model Name not Found");
            		return new DiscoverResults(Constants.DiscoverStatusEnum.Failed, false, null, OperationalStatusTypes.OK);
        		}
        		log.info("discover: Retrieved model name=" + modelName);

        		return new DiscoverResults(Constants.DiscoverStatusEnum.Success, true, modelName, OperationalStatusTypes.OK);
    		} else {
    			// Reached when the values lack a sysobjectID entry or its value does not start
    			// with the APC prefix.
    			log.warn("discover: Manufacturer id unavailable, unable to classify system.");
        		return new DiscoverResults(Constants.DiscoverStatusEnum.Failed, false, null, OperationalStatusTypes.OK);
    		}
        } finally {
            ThreadLogger.popPrefix();
        }		
	}

	/**
	 * Expects a non-null map; the key must be spelled exactly "sysobjectID", and a null value
	 * under that key would throw.
	 */
	private boolean isApc(Map<String, String> values) {       
		String retrievedSysObjId;
		
		ThreadLogger log = ThreadLogger.getLogger(this.getClass());
        // Dumping every entry is guarded so the loop runs only when debug logging is on.
        if (log.isDebugEnabled()) {
            log.debug("isApc: Map values: ");
            for (String s: values.keySet()) {
                log.debug( "          " + s + "=" + values.get(s));
            }
        }
        
		// Identify the device by the prefix of the sysobjectID it reports.
		if (values.containsKey("sysobjectID")) {
			retrievedSysObjId = values.get("sysobjectID");
			if(retrievedSysObjId.startsWith(APC_SYSTEM_OID_PREFIX)) {
				return true;
			}
		}
        return false;
    }
}
