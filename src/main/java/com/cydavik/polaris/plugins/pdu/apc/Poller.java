/*
 * Polls one APC device over SNMP and returns its state as a PduDescriptor inside PollResults.
 * doPoll resolves the address, proxy index, model name and credentials, asks ApcDataCollector
 * which product kind answers, then collects system values, outlets and environmental meters only
 * for the kinds that use them. getStaticPduDescriptor supplies the structure from a cached or
 * bundled XML file; when that structure is flagged as a default model, getDynamicPduDescriptor
 * adds inlets, poles, outlets, circuit breakers and env meters built from the collected data.
 * populatePduDescriptor then writes the current readings into that structure from the same
 * collected map, so the map keys used to build and to fill must match. An unreachable device is
 * reported as a successful poll whose unit status is LOSTCOMM.
 */
package com.cydavik.polaris.plugins.pdu.apc;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.polaris.data.pdudescriptor.ActivePowerMeter;
import com.cydavik.polaris.data.pdudescriptor.ApparentPowerMeter;
import com.cydavik.polaris.data.pdudescriptor.CircuitBreaker;
import com.cydavik.polaris.data.pdudescriptor.CircuitBreakerMeters;
import com.cydavik.polaris.data.pdudescriptor.CircuitBreakers;
import com.cydavik.polaris.data.pdudescriptor.CurrentMeter;
import com.cydavik.polaris.data.pdudescriptor.Inlet;
import com.cydavik.polaris.data.pdudescriptor.InletMeters;
import com.cydavik.polaris.data.pdudescriptor.InletPole;
import com.cydavik.polaris.data.pdudescriptor.InletPoleMeters;
import com.cydavik.polaris.data.pdudescriptor.InletPoles;
import com.cydavik.polaris.data.pdudescriptor.Inlets;
import com.cydavik.polaris.data.pdudescriptor.Meter;
import com.cydavik.polaris.data.pdudescriptor.Outlet;
import com.cydavik.polaris.data.pdudescriptor.OutletSensors;
import com.cydavik.polaris.data.pdudescriptor.Outlets;
import com.cydavik.polaris.data.pdudescriptor.PduDescriptor;
import com.cydavik.polaris.data.pdudescriptor.PowerFactorMeter;
import com.cydavik.polaris.data.pdudescriptor.Property;
import com.cydavik.polaris.data.pdudescriptor.ReadingValue;
import com.cydavik.polaris.data.pdudescriptor.SwitchStateSensor;
import com.cydavik.polaris.data.pdudescriptor.VoltageMeter;
import com.cydavik.polaris.data.pdudescriptor.types.CircuitBreakerType;
import com.cydavik.polaris.data.pdudescriptor.types.InletType;
import com.cydavik.polaris.data.pdudescriptor.types.LineIdentifiers;
import com.cydavik.polaris.data.pdudescriptor.types.OperationalStatusTypes;
import com.cydavik.polaris.data.pdudescriptor.types.OutletType;
import com.cydavik.polaris.data.pdudescriptor.types.PoleLabel;
import com.cydavik.polaris.data.pdudescriptor.utils.PduDescriptorHelper;
import com.cydavik.polaris.plugins.pdu.api.AbstractAccountFactory;
import com.cydavik.polaris.plugins.pdu.api.AbstractIdentityFactory;
import com.cydavik.polaris.plugins.pdu.api.AbstractPduDescriptorFactory;
import com.cydavik.polaris.plugins.pdu.api.AccountFactory;
import com.cydavik.polaris.plugins.pdu.api.IdentityFactory;
import com.cydavik.polaris.plugins.pdu.api.PduDescriptorFactory;
import com.cydavik.polaris.plugins.pdu.api.PluginApiPersistenceException;
import com.cydavik.polaris.plugins.pdu.api.data.Constants;
import com.cydavik.polaris.plugins.pdu.api.data.Credentials;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;
import com.cydavik.polaris.plugins.pdu.api.data.PollResults;
import com.cydavik.polaris.plugins.pdu.core.AbstractPduPoller;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Holds no mutable fields: every method works from its arguments and the factory singletons, and
 * each poll creates its own ApcDataCollector and EnvMeterTableCollector, so nothing collected
 * survives from one call to the next.
 */
public class Poller extends AbstractPduPoller {
    /**
     * Prefix pushed onto the thread's logger by each public entry point; every push is matched by
     * a popPrefix in a finally block, so the prefix is removed even when a method returns early or
     * throws.
     */
    private static final String LOG4J_CATEGORY = "Polaris.Apc.Plugin";
    
    /**
     * Base name of the fallback resource, read as pduDescriptors/APC-Default.xml from the
     * classpath when no XML exists for the polled model.
     */
    public final static String PDU_DEFAULT_MODEL_NAME = "APC-Default";
    
    /**
     * Product codes are compared against the result of ApcDataCollector.getProductType; -1 means
     * the device gave no answer, and the descriptor overload treats any value of zero or below as
     * not yet known and asks the device again.
     */
    public static final int PRODUCT_RETRIEVAL_FAILED = -1;
    public static final int UNKNOWN_PRODUCT = 0;
    /**
     * Each positive code picks its own collector methods and map keys: RPDU reads rPDUIdent and
     * rPDULoadStatus keys, RPDU2 reads rPDU2 keys and uses the proxy index, UPS reads UPSMain and
     * UPSByPass keys, EMS yields system info and env meters only.
     */
    public static final int RPDU_PRODUCT = 1;
    public static final int EMS_PRODUCT = 2;
    public static final int UPS_PRODUCT = 3;
    public static final int RPDU2_PRODUCT = 4;

    /**
     * Runs one full poll and always returns a PollResults: Failed when the model name, product
     * kind or descriptor is missing, Failed_NoCredentials when no SNMP account exists, and Success
     * otherwise, including the lost-communication cases where the unit status is LOSTCOMM.
     * Exceptions from the collectors are not caught here and propagate after the logging prefix is
     * popped.
     */
    public PollResults doPoll(Identity identity) {
    	// Balanced by the popPrefix in the finally block at the end of this method.
    	ThreadLogger.pushPrefix(LOG4J_CATEGORY);
        try {
            int productFound = UNKNOWN_PRODUCT;
            PollResults pollResults = new PollResults();
            // Every return below sets a final status, so Unknown only remains if an exception
            // escapes.
            pollResults.setPollStatus(Constants.PollStatusEnum.Unknown);
            ThreadLogger log = ThreadLogger.getLogger(this.getClass());
            
            IdentityFactory identityFactory = AbstractIdentityFactory.getInstance();
            
            String ipAddress = identityFactory.getIpAddress(identity);
            Integer proxyIndex = identityFactory.getProxyIndex(identity);
            // Records whether the index was defaulted: collectors still receive 1, but the unit is
            // then given no proxy index. Example: a stored index of 0 becomes 1 with the flag set,
            // so setProxyIndex is skipped on every path below.
            boolean proxyIndexForcedToOne = false;
            if ((proxyIndex == null) || (proxyIndex < 1)) {
            	log.info("discover: proxy index is null or is less than 1. Defaulting to 1.");
            	proxyIndex = 1;
            	proxyIndexForcedToOne = true;
            }

            if (log.isDebugEnabled())
            	log.debug("discover: proxy index = " + proxyIndex);
            
            log.info("doPoll: " + Poller.class.getName() + ".doPoll() for target " + identity.toString()
                    + " : " + ipAddress);
    
            // The model name chooses which descriptor XML is used, so without it nothing can be
            // built.
            String modelName = identityFactory.getModelName(identity);
            if(modelName == null) {
                log.error("Failed to perform poll of system " + identity.toString() + " reason: " +"Unable to retrieve model name");
                pollResults.setPollStatus(Constants.PollStatusEnum.Failed);
                return pollResults;
            }
    
            AccountFactory accountFactory = AbstractAccountFactory.getInstance();
            Credentials credentials = null;
            // SNMPv3 is tried first and SNMP v1/v2c only when v3 returns null; if the v3 lookup
            // throws, the v1/v2c lookup is not attempted and credentials stay null.
            try {
                // first get the SNMPv3 credentials...
                credentials = accountFactory.getCredentials(AccountFactory.AccountType.SNMPV3, identity);
                
                // second: fallback on SNMPv1/v2c credentials for older device...
                if (credentials == null) {
                    credentials = accountFactory.getCredentials(AccountFactory.AccountType.SNMP, identity);
                }
            } catch (PluginApiPersistenceException pEx) {
                log.error("PluginApiPersistenceException while attempting to retreive PDU " + AccountFactory.AccountType.SNMP + " credentials", pEx);    
            }
            
            // Missing credentials get their own status, separate from the generic Failed used for
            // other stops.
            if (credentials == null) {
                log.error("Failed to perform poll of system " + identity.toString() + " reason: " + "Failed to retrieve credentials");
                pollResults.setPollStatus(Constants.PollStatusEnum.Failed_NoCredentials);
                return pollResults;
            }
            
            log.info("doPoll: successfully retrieved credentials for system " + identity.toString());
            
            // A fresh collector per poll; the same instance is reused for product detection,
            // system info and outlets.
            ApcDataCollector collector = new ApcDataCollector();
            
            // Now collect PDU system level information...
            //1st get Product Type
            productFound = collector.getProductType(ipAddress,credentials);
            log.info("doPoll: Product Found="+productFound);
            // A failed product query is treated as an unreachable device: the poll still succeeds,
            // carrying the static structure with no readings and a LOSTCOMM unit status.
            if(productFound == PRODUCT_RETRIEVAL_FAILED){
            	//Assuming that this is potentially a lost Comm
            	log.warn("Failed to retrieve product type from " + ipAddress+", assuming lost communication");
            	pollResults.setPollStatus(Constants.PollStatusEnum.Success);
            	// Only the static descriptor is used here, so a default-model unit shows just what
            	// its XML defines, without the inlets and outlets the dynamic path would add.
            	PduDescriptor pduDescriptor = getStaticPduDescriptor(modelName);                	
            	pduDescriptor.getUnit().setIpAddress(ipAddress);
            	// The proxy index is kept on the unit only when it was configured, matching the
            	// rule used on the success path.
            	if (!proxyIndexForcedToOne) {
            		pduDescriptor.getUnit().setProxyIndex(proxyIndex);
            	}

            	pduDescriptor.getUnit().setOperationalStatus(OperationalStatusTypes.LOSTCOMM);
            	pollResults.setPduDescriptor(pduDescriptor);
            	return pollResults;
            }
            else if(productFound == UNKNOWN_PRODUCT){
            	//Cannot Poll Something Unknown?
            	log.error("Failed to perform poll of system " + identity.toString() + " reason: Unsupported Product");
            	pollResults.setPollStatus(Constants.PollStatusEnum.Failed);
            	return pollResults;
            }
            
            //2nd fetch system level info
            Map<String,String> collectedSystemInfo = null;
            if(productFound == RPDU_PRODUCT) {
            	log.info("doPoll: fetching system info...");
            	collectedSystemInfo = collector.collectSystemLevelInfo(ipAddress, credentials);
            }
            else if(productFound == EMS_PRODUCT){
            	log.info("doPoll: fetching system info...");
            	collectedSystemInfo = collector.collectSystemLevelInfoEMS(ipAddress, credentials);
            }
            else if(productFound == UPS_PRODUCT){
            	log.info("doPoll: fetching system info...");
            	collectedSystemInfo = collector.collectSystemLevelInfoUPS(ipAddress, credentials);
            }
            else if(productFound == RPDU2_PRODUCT){
            	log.info("doPoll: fetching system info...");
            	// Only the rPDU2 collectors take the proxy index.
            	collectedSystemInfo = collector.collectSystemLevelInfoPDU2(ipAddress, credentials, proxyIndex);
            }
            
            // An empty map is handled exactly like a null one: the device answered the product
            // query but yielded no system data, so it is reported as LOSTCOMM rather than failed.
            if (collectedSystemInfo == null || collectedSystemInfo.size() == 0) {
                log.warn("Failed to retrieve system level info from " + ipAddress+", assuming lost communication");
                pollResults.setPollStatus(Constants.PollStatusEnum.Success);
                PduDescriptor pduDescriptor = getStaticPduDescriptor(modelName);                	
                pduDescriptor.getUnit().setIpAddress(ipAddress);
                if (!proxyIndexForcedToOne) {
                	pduDescriptor.getUnit().setProxyIndex(proxyIndex);
                }
                pduDescriptor.getUnit().setOperationalStatus(OperationalStatusTypes.LOSTCOMM);
                pollResults.setPduDescriptor(pduDescriptor);
                return pollResults;
            }
            
            // Third Collect PDU device level info...
            log.info("doPoll: outlet data....");
            // Outlets are collected for RPDU here and for RPDU2 further down; other kinds leave
            // this null, and an empty result is only logged.
            Outlets collectedOutlets = null;
            if(productFound == RPDU_PRODUCT) {
            	log.info("doPoll: fetching outlet data...");
            	collectedOutlets = collector.getOutlets(ipAddress, credentials);
            	if (collectedOutlets == null || collectedOutlets.getOutletCount() == 0){
            		log.warn("Failed to retrieve outlet info from " + ipAddress + ", proceeding with populating PDU descriptor");
            	}
            }

            //getEnv Data
            log.info("doPoll: environmental data.... ");
            EnvMeterTableCollector envMeterTableCollector = new EnvMeterTableCollector();
            
            // Stays null for RPDU and UPS; populatePduDescriptor reads env meters only for EMS and
            // RPDU2.
            List<EnvMeterEntry> envMeters = null;
            if(productFound == EMS_PRODUCT) {
            	log.info("doPoll: fetching environmental data...");
            	// An empty list is only logged; the poll continues with no env meters.
            	envMeters = envMeterTableCollector.collect(ipAddress, credentials, productFound);
            	if (envMeters.size()==0) {
            		log.warn("Failed to retrieve Env Meters " + ipAddress);
            	}
            }
            
            // rPDU2: collect outlets and environmental meters
            if(productFound == RPDU2_PRODUCT) {
            	
            	log.info("doPoll: fetching outlet data...");
            	// rPDU2 outlets come from their own collector method, without the proxy index.
            	collectedOutlets = collector.getPdu2Outlets(ipAddress, credentials);
            	if (collectedOutlets == null || collectedOutlets.getOutletCount() == 0){
            		log.warn("Failed to retrieve outlet info from " + ipAddress + ", proceeding with populating PDU descriptor");
            	}
            	
            	log.info("doPoll: fetching environmental data...");
                // rPDU2 env meters use collectPdu2, which takes the proxy index, unlike the EMS
                // path above.
                envMeters = envMeterTableCollector.collectPdu2(ipAddress, credentials, proxyIndex, productFound);
                if (envMeters.size()==0) {
                    log.warn("Failed to retrieve Env Meters " + ipAddress);
                }
            }            
            
            log.info("doPoll: dynamic pdu descriptor....");
            // Passes everything already collected so the overload only queries the device again
            // for arguments that are null or empty; for example an empty outlet list from above
            // triggers a second outlet query there.
            PduDescriptor pduDescriptor = getDynamicPduDescriptor(modelName, identity, proxyIndex, productFound, collectedSystemInfo, collectedOutlets, envMeters);
            
            // The overload returns null when it finds no static descriptor or no credentials; its
            // SNMP failures instead return the static descriptor, which reaches
            // populatePduDescriptor.
            if (pduDescriptor == null) {
                log.error("Failed to perform poll of system " + identity.toString() + " reason: " + "Failed to retrieve system's PduDescriptor");
                pollResults.setPollStatus(Constants.PollStatusEnum.Failed);
                return pollResults;
            }
            
            log.info("doPoll: Have base PDU descriptor, manufacturer: " +
                                 pduDescriptor.getUnit().getManufacturer() +
                                 ", model: " +  pduDescriptor.getUnit().getModel());
            
            //Fourth Populate PDU 
            log.info("doPoll: populate pdu descriptor....");
            // Address and proxy index are set after the descriptor is built, with the same proxy
            // rule as on the LOSTCOMM paths.
            pduDescriptor.getUnit().setIpAddress(ipAddress);
            if (!proxyIndexForcedToOne) {
            	pduDescriptor.getUnit().setProxyIndex(proxyIndex);
            }
            // Must run after the descriptor is built, because it walks the descriptor's own
            // inlets, outlets and breakers and writes readings into them.
            populatePduDescriptor(identity, pduDescriptor, collectedSystemInfo,collectedOutlets,productFound,envMeters);
            
            pollResults.setPduDescriptor(pduDescriptor);
            pollResults.setPollStatus(Constants.PollStatusEnum.Success);
            
            log.info("Poll of PDU at " + ipAddress + " completed successfully.");
            
            return pollResults;
        }
        finally {
        	ThreadLogger.popPrefix();
        }
    }
    
    /**
     * Readings-only polls are not supported; callers get null instead of a PollResults.
     */
    public PollResults doReadingsOnlyPoll(Identity identity) {
        ThreadLogger log = ThreadLogger.getLogger(Poller.class);
        log.error("Plugin does not support 'readings-only' polls");
        return null;
    }
    
    /**
     * Looks up the descriptor for a model in three steps: the factory cache, then the bundled
     * pduDescriptors/<model>.xml, then the bundled default XML. A parsed file is stored in the
     * cache under the requested model name, so a model with no XML of its own is served from the
     * cache as the default structure on later calls.
     */
    public PduDescriptor getStaticPduDescriptor(String modelName) {
    	ThreadLogger.pushPrefix(LOG4J_CATEGORY);
        try {
	        ThreadLogger log = ThreadLogger.getLogger(this.getClass());
	        
	        PduDescriptor pduDescriptor = null;
	        
	        PduDescriptorFactory pduDescriptorFactory = AbstractPduDescriptorFactory.getInstance();
	        
	        // The cache is keyed by the model name exactly as the identity reports it.
	        pduDescriptor = pduDescriptorFactory.getCachedStaticPduDescriptor(modelName);
	        
	        if (pduDescriptor == null) {                 
	            // if model specific PDU descriptor is unavailable, load default descriptor...
	            InputStream pduDescXmlStream = this.getClass().getClassLoader().getResourceAsStream("pduDescriptors/" + modelName + ".xml");
	            
	            if(pduDescXmlStream == null){
	                log.info("Plugin does not contain a PDU descriptor XML document for model " +  
	                           modelName + ", checking for default descriptor");
	                        
	                // Fallback to the shared default structure when the model has no file of its
	                // own.
	                pduDescXmlStream = this.getClass().getClassLoader().getResourceAsStream("pduDescriptors/" + PDU_DEFAULT_MODEL_NAME + ".xml");
	                if (pduDescXmlStream == null) {
	                    log.error("Plugin does not contain a PDU descriptor XML document for model " + PDU_DEFAULT_MODEL_NAME);
	                    //TODO: throw specific error
	                }
	                else {
	                    log.warn("Using default PDU descriptor for PDU model " + modelName);
	                }
	            }
	            // The stream is cached under modelName, not under the default name, so each model
	            // gets its own cache entry even when both come from the same default file.
	            if (pduDescXmlStream != null) {	
	                // load static PDU descriptor, then continue from there...
	                pduDescriptor = AbstractPduDescriptorFactory.getInstance().updateStaticPduDescriptorCacheFromStream(modelName, pduDescXmlStream);
	            }
	        }
	        
	        // If model name stored in PDU descriptor was "APC-Default", 
	        // we update the PDU descriptor to contain the correct model name...
	        if (pduDescriptor.getUnit().isIsDefaultModel() == true) {
	        	pduDescriptor.getUnit().setModel(modelName);
	        }
	        
	        return pduDescriptor;
        }
        finally {
        	ThreadLogger.popPrefix();
        }
    }
    
    /**
     * Builds a descriptor using only the model name and identity, making every SNMP query itself.
     * A non-default model is returned straight from its XML; a default model gets inlets and
     * outlets for RPDU and RPDU2, inlets only for UPS, env meters for EMS and RPDU2, and a phase
     * type derived from the inlets.
     */
    public PduDescriptor getDynamicPduDescriptor(String modelName, Identity identity) {
    	ThreadLogger.pushPrefix(LOG4J_CATEGORY);
        try {
	    	ThreadLogger log = ThreadLogger.getLogger(this.getClass());
	        if (log.isDebugEnabled())
	            log.debug("getDynamicPduDescriptor: model name: " + modelName);
	        
	        // The static descriptor is the base that the steps below add to; it is also what comes
	        // back when a later SNMP step fails.
	        PduDescriptor pduDescriptor = getStaticPduDescriptor(modelName);
	        
	        if (pduDescriptor == null) {
	            log.error("Failed to unmarshall static PDU descriptor XML file for model: " + modelName);
	            //TODO: throw specific error
	            return null;
	        }
	        
	        log.info("doPoll: Have static PDU descriptor, manufacturer: " +
	                             pduDescriptor.getUnit().getManufacturer() +
	                             ", model: " +  pduDescriptor.getUnit().getModel());
	        
	        if (log.isDebugEnabled())
	            log.debug("getDynamicPduDescriptor: successfully generated base pdu descriptor...");
	        
	        // Is this still a default PDU, if not we are done...
	        if (pduDescriptor.getUnit().isIsDefaultModel() == false) {
	        	return pduDescriptor;
	        }
	        
	        // get polling credentials
	        AccountFactory accountFactory = AbstractAccountFactory.getInstance();
	        Credentials credentials = null;
	        
	        // Same credential order as doPoll: SNMPv3 first, SNMP v1/v2c only when v3 gives null.
	        try {
	        	// first get the SNMPv3 credentials...
	            credentials = accountFactory.getCredentials(AccountFactory.AccountType.SNMPV3, identity);
	            
	            // second: fallback on SNMPv1/v2c credentials for older device...
	            if (credentials == null) {
	                credentials = accountFactory.getCredentials(AccountFactory.AccountType.SNMP, identity);
	            }
	        } catch (PluginApiPersistenceException pEx) {
	            log.error("PluginApiPersistenceException while attempting to retreive PDU " + AccountFactory.AccountType.SNMP + " credentials", pEx);    
	        }
	        
	        // A missing account returns null, whereas SNMP failures below return the static
	        // descriptor.
	        if (credentials == null) {
	            log.error("Failed to retrieve credentials.");
	            //TODO: add more specific exception
	            return null;
	        }
	        
	        log.info("getDynamicPduDescriptor: successfully retrieved credentials for system " + identity.toString());
	        
	        // If model name stored in PDU descriptor was "APC-Default", we dynamically 
	        // generate the pdu descriptor XML file...
	        
	        String ipAddress = AbstractIdentityFactory.getInstance().getIpAddress(identity);
	        // Defaulted to 1 for the rPDU2 collectors; unlike doPoll, this method never stores the
	        // proxy index on the unit.
	        Integer proxyIndex = AbstractIdentityFactory.getInstance().getProxyIndex(identity);
	        if ((proxyIndex == null) || (proxyIndex < 1)) {
	        	proxyIndex = 1;
	        }
	        
	        ApcDataCollector collector = new ApcDataCollector();
	        
	        // An UNKNOWN_PRODUCT result is not caught here: with code 0 no collector branch below
	        // matches, the map stays null, and the static descriptor is returned by the next
	        // check.
	        int productFound = collector.getProductType(ipAddress,credentials);
	        if(productFound == PRODUCT_RETRIEVAL_FAILED){
	        	//Assuming that this is potentially a lost Comm
	            	log.error("getDynamicPduDescriptor: Failed to retrieve product type via SNMP.");
	            	// Returning static PduDescriptor so if we fail to fetch Product type we atleast have a shadow of a PDU descriptor
	            	return pduDescriptor;
	        }
	        
	        // get system level data from Apc
	        Map<String,String> collectedSystemInfo = null;
	        if(productFound == RPDU_PRODUCT) {
	        	collectedSystemInfo = collector.collectSystemLevelInfo(ipAddress, credentials);
	        }
	        else if(productFound == EMS_PRODUCT){
	        	collectedSystemInfo = collector.collectSystemLevelInfoEMS(ipAddress, credentials);
	        }
	        else if(productFound == UPS_PRODUCT){
	        	collectedSystemInfo = collector.collectSystemLevelInfoUPS(ipAddress, credentials);
	        }
	        else if(productFound == RPDU2_PRODUCT){
	        	collectedSystemInfo = collector.collectSystemLevelInfoPDU2(ipAddress, credentials, proxyIndex);
	        }
	        
	        // Returns the static descriptor so the caller still has a structure even when no
	        // system data could be read.
	        if(collectedSystemInfo == null || collectedSystemInfo.size() <=0){
	        	log.error("getDynamicPduDescriptor: Failed to retrieve system level information via SNMP.");
	    		//TODO: add more specific exception
	    		// Returning static PduDescriptor so if we fail to fetch system level data we atleast have a shadow of a PDU descriptor
	    		return pduDescriptor;
	        }
	
	        // An empty outlet result is only logged; addOutletsToDynamicPduDescriptor then leaves
	        // the XML's outlets in place.
	        Outlets collectedOutlets = null;
	        if(productFound == RPDU_PRODUCT) {
	        	collectedOutlets = collector.getOutlets(ipAddress, credentials);
	        	if (collectedOutlets == null || collectedOutlets.getOutletCount() == 0){
	        		log.warn("Failed to retrieve outlet info from " + ipAddress + ", proceeding with dynamic PDU descriptor generation");
	        	}
	        }          
	        
	        if(productFound == RPDU2_PRODUCT) {
	        	
	        	collectedOutlets = collector.getPdu2Outlets(ipAddress, credentials);
	        	if (collectedOutlets == null || collectedOutlets.getOutletCount() == 0){
	        		log.warn("Failed to retrieve outlet info from " + ipAddress + ", proceeding with dynamic PDU descriptor generation");
	        	}                             
	        	
	        }          

	        log.info("getDynamicPduDescriptor: Have static PDU descriptor, manufacturer: " +
	                             pduDescriptor.getUnit().getManufacturer() +
	                             ", model: " +  pduDescriptor.getUnit().getModel());
	
	        // Inlets are built from the system map before outlets; both replace what the static
	        // XML defined for these parts.
	        if(productFound == RPDU_PRODUCT || productFound == RPDU2_PRODUCT) {
	        	
	        	if (log.isDebugEnabled())
	        		log.debug("getDynamicPduDescriptor: adding inlets to dynamic PDU descriptor...");
	                        
	        	addInletsToDynamicPduDescriptor(pduDescriptor, collectedSystemInfo);
	                        
	        	if (log.isDebugEnabled())
	        		log.debug("getDynamicPduDescriptor: adding outlets to dynamic PDU descriptor...");
	                        
	        	addOutletsToDynamicPduDescriptor(pduDescriptor, collectedOutlets);
	        }	
	        
	        // UPS units get inlets only, since no outlets are collected for them.
	        if(productFound == UPS_PRODUCT ) {
	        	
	        	if (log.isDebugEnabled())
	        		log.debug("getDynamicPduDescriptor: UPS adding inlets to dynamic PDU descriptor...");
	                        
	        	addInletsToDynamicPduDescriptor(pduDescriptor, collectedSystemInfo);
	        	
	        	//Does not have OutLets for UPS
	        }
	        
	        // Collect env meters for EMS and rPDU2 products
            EnvMeterTableCollector envMeterTableCollector = new EnvMeterTableCollector();
            EnvMeterUtil envMeterUtil = new EnvMeterUtil();
            
            List<EnvMeterEntry> envMeters = null;
            // rPDU2 uses collectPdu2 with the proxy index, EMS uses collect; meters are added only
            // when the list is non-empty.
            if(productFound == EMS_PRODUCT || productFound == RPDU2_PRODUCT) {
            	ThreadLogger.getLogger(this.getClass()).info("getDynamicPduDescriptorXmlAsStream: Env Meters data...");
                envMeters = productFound == RPDU2_PRODUCT ? envMeterTableCollector.collectPdu2(ipAddress, credentials, proxyIndex, productFound) : envMeterTableCollector.collect(ipAddress, credentials, productFound);
                if (envMeters==null || envMeters.size()==0) {
                    log.warn("Failed to retrieve Env Meters " + ipAddress);
                }
                else {
                    envMeterUtil.addEnvMeters(pduDescriptor, envMeters);             
                }
            }     	        
	        // Only fills the phase when the XML left it unset, and runs after the inlets are built
	        // so the derivation can see them.
	        if (pduDescriptor.getUnit().getPhase()==null) {
	            pduDescriptor.getUnit().setPhase(AbstractPduDescriptorFactory.getInstance().determinePhaseTypeFromInletInfo(pduDescriptor));
	        }
	        
	        return pduDescriptor;
        }
        finally {
        	ThreadLogger.popPrefix();
        }
    }

    // Variant of getDynamicPduDescriptor(String modelName, Identity identity) which does
    // not perform SNMP operations for data that is already available.
    // Note: any parameter whose value is 'null' should be fetched via SNMP...
    public PduDescriptor getDynamicPduDescriptor(String modelName, Identity identity,
    				Integer proxyIndex,
    				int productFound, 
    				Map<String, String> collectedSystemInfo, 
    				Outlets collectedOutlets,
    				List<EnvMeterEntry> envMeters) {
    	// Same as the two-argument form, except arguments already collected by the caller are
    	// reused: productFound of zero or below, a null or empty system map, null or empty outlets
    	// and null env meters are each collected again over SNMP. proxyIndex is used as given, so
    	// callers must pass a value of at least 1; doPoll does. rPDU2 units also receive circuit
    	// breakers here.
    	ThreadLogger.pushPrefix(LOG4J_CATEGORY);
        try {
    		ThreadLogger log = ThreadLogger.getLogger(this.getClass());

    		if (log.isDebugEnabled())
				log.debug("getDynamicPduDescriptor: model name: " + modelName);
	
	        // The static descriptor is the base; it is what comes back when a later SNMP step
	        // fails.
	        PduDescriptor pduDescriptor = getStaticPduDescriptor(modelName);
	        
	        if (pduDescriptor == null) {
	            log.error("Failed to unmarshall static PDU descriptor XML file for model: " + modelName);
	            //TODO: throw specific error
	            return null;
	        }
	        
	        log.info("doPoll: Have static PDU descriptor, manufacturer: " +
	                             pduDescriptor.getUnit().getManufacturer() +
	                             ", model: " +  pduDescriptor.getUnit().getModel());
	    	
	        if (log.isDebugEnabled())
	            log.debug("getDynamicPduDescriptor: successfully generated base pdu descriptor...");
	        
	        // Is this still a default PDU, if not we are done...
	        if (pduDescriptor.getUnit().isIsDefaultModel() == false) {
	        	return pduDescriptor;
	        }
	        
	        // get polling credentials
	        AccountFactory accountFactory = AbstractAccountFactory.getInstance();
	        Credentials credentials = null;
	        
	        try {
	            // first get the SNMPv3 credentials...
	            credentials = accountFactory.getCredentials(AccountFactory.AccountType.SNMPV3, identity);
	            
	            // second: fallback on SNMPv1/v2c credentials for older device...
	            if (credentials == null) {
	                credentials = accountFactory.getCredentials(AccountFactory.AccountType.SNMP, identity);
	            }
	        } catch (PluginApiPersistenceException pEx) {
	            log.error("PluginApiPersistenceException while attempting to retreive PDU " + AccountFactory.AccountType.SNMP + " credentials", pEx);    
	        }
	        
	        // A missing account returns null, whereas SNMP failures below return the static
	        // descriptor.
	        if (credentials == null) {
	            log.error("Failed to retrieve credentials.");
	            //TODO: add more specific exception
	            return null;
	        }
	        
	        log.info("getDynamicPduDescriptor: successfully retrieved credentials for system " + identity.toString());
	        
	        // If model name stored in PDU descriptor was "APC-Default", we dynamically 
	        // generate the pdu descriptor XML file...
	        
	        String ipAddress = AbstractIdentityFactory.getInstance().getIpAddress(identity);
	        ApcDataCollector collector = new ApcDataCollector();
	        
	        // Zero or below means the caller has no product code; an UNKNOWN_PRODUCT answer
	        // continues, finds no matching collector below, and ends at the empty-map check with
	        // the static descriptor.
	        if(productFound <= 0){
		        productFound = collector.getProductType(ipAddress,credentials);
		        if(productFound == PRODUCT_RETRIEVAL_FAILED){
		        		//Assuming that this is potentially a lost Comm
			        	log.error("getDynamicPduDescriptor: Failed to retrieve product type via SNMP.");
			        	// Returning static PduDescriptor so if we fail to fetch Product type we at least have a shadow of a PDU descriptor
			        	return pduDescriptor;
		        }
	        }
                
	        // Supplied system data is used as it stands; the device is asked again only when the
	        // map is null or empty.
	        if(collectedSystemInfo == null || collectedSystemInfo.size() <=0){
		        // get system level data from Apc
		        if(productFound == RPDU_PRODUCT) {
		        	collectedSystemInfo = collector.collectSystemLevelInfo(ipAddress, credentials);
		        }
		        else if(productFound == EMS_PRODUCT){
		        	collectedSystemInfo = collector.collectSystemLevelInfoEMS(ipAddress, credentials);
		        }
		        else if(productFound == UPS_PRODUCT){
		        	collectedSystemInfo = collector.collectSystemLevelInfoUPS(ipAddress, credentials);
		        }
		        else if(productFound == RPDU2_PRODUCT){
		        	collectedSystemInfo = collector.collectSystemLevelInfoPDU2(ipAddress, credentials, proxyIndex);
		        }
		        
		        if(collectedSystemInfo == null || collectedSystemInfo.size() <=0){
		        	log.error("getDynamicPduDescriptor: Failed to retrieve system level information via SNMP.");
		    		//TODO: add more specific exception
		    		// Returning static PduDescriptor so if we fail to fetch system level data we atleast have a shadow of a PDU descriptor
		    		return pduDescriptor;
		        }
       
	        }
	        
	        if (productFound == RPDU_PRODUCT) {
		        // Re-collected only when the supplied list is null or empty, so an empty result
		        // from doPoll leads to a second outlet query.
		        if(collectedOutlets == null || collectedOutlets.getOutletCount() == 0) {
		        	collectedOutlets = collector.getOutlets(ipAddress, credentials);
		        	if (collectedOutlets == null || collectedOutlets.getOutletCount() == 0){
		        		log.warn("Failed to retrieve outlet info from " + ipAddress + ", proceeding with dynamic PDU descriptor generation");
		        	}
		        }          
	        }	        
	        
            if(productFound == RPDU2_PRODUCT) {
                if(collectedOutlets == null || collectedOutlets.getOutletCount() == 0) {
                    collectedOutlets = collector.getPdu2Outlets(ipAddress, credentials);
                    if (collectedOutlets == null || collectedOutlets.getOutletCount() == 0){
                        log.warn("Failed to retrieve outlet info from " + ipAddress + ", proceeding with dynamic PDU descriptor generation");
                    }
                }
                if (log.isDebugEnabled())
                    log.debug("getDynamicPduDescriptor: adding circuit breakers to dynamic PDU descriptor...");
                // Breakers are built only for rPDU2, from the metered-bank count in the system
                // map.
                addOCPToDynamicPduDescriptor(pduDescriptor, collectedSystemInfo);
            }   	        

	        log.info("getDynamicPduDescriptor: Have static PDU descriptor, manufacturer: " +
	                             pduDescriptor.getUnit().getManufacturer() +
	                             ", model: " +  pduDescriptor.getUnit().getModel());
	
	        // Inlets are built from the system map before outlets; both replace what the static
	        // XML defined for these parts.
	        if(productFound == RPDU_PRODUCT || productFound == RPDU2_PRODUCT) {
	        	
	        	if (log.isDebugEnabled())
	        		log.debug("getDynamicPduDescriptor: adding inlets to dynamic PDU descriptor...");
	                        
	        	addInletsToDynamicPduDescriptor(pduDescriptor, collectedSystemInfo);
	                        
	        	if (log.isDebugEnabled())
	        		log.debug("getDynamicPduDescriptor: adding outlets to dynamic PDU descriptor...");
	                        
	        	addOutletsToDynamicPduDescriptor(pduDescriptor, collectedOutlets);
	        }	
	        
	        if(productFound == UPS_PRODUCT ) {
	        	
	        	if (log.isDebugEnabled())
	        		log.debug("getDynamicPduDescriptor: UPS adding inlets to dynamic PDU descriptor...");
	                        
	        	addInletsToDynamicPduDescriptor(pduDescriptor, collectedSystemInfo);
	        	
	        	//Does not have OutLets for UPS
	        }
	        	        
	        // Derives the phase from the newly built inlets when the XML left it unset.
	        if (pduDescriptor.getUnit().getPhase()==null) {
	            pduDescriptor.getUnit().setPhase(AbstractPduDescriptorFactory.getInstance().determinePhaseTypeFromInletInfo(pduDescriptor));
	        }
	        
	        // Collect env meters for EMS and rPDU2 products
            EnvMeterTableCollector envMeterTableCollector = new EnvMeterTableCollector();
            EnvMeterUtil envMeterUtil = new EnvMeterUtil();

            // Env meters are collected here only when the caller passed null; an empty list from
            // doPoll is kept, only logged, and adds no meters.
            if(productFound == EMS_PRODUCT || productFound == RPDU2_PRODUCT) {
                if (envMeters==null) {
                    ThreadLogger.getLogger(this.getClass()).info("getDynamicPduDescriptorXmlAsStream: Env Meters data...");
                    envMeters = productFound == RPDU2_PRODUCT ? envMeterTableCollector.collectPdu2(ipAddress, credentials, proxyIndex, productFound) : envMeterTableCollector.collect(ipAddress, credentials, productFound);
                }
                if (envMeters==null || envMeters.size()==0) {
                    log.warn("Failed to retrieve Env Meters " + ipAddress);
                }
                else {
                    envMeterUtil.addEnvMeters(pduDescriptor, envMeters);             
                }
            }	        
	        
	        // Acts only when the earlier phase check still left the phase null.
	        if (pduDescriptor.getUnit().getPhase()==null) {
	            pduDescriptor.getUnit().setPhase(AbstractPduDescriptorFactory.getInstance().determinePhaseTypeFromInletInfo(pduDescriptor));
	        }
	        
	        return pduDescriptor;
        }
        finally {
        	ThreadLogger.popPrefix();
        }
    }
    
    /**
     * Replaces the descriptor's inlets with a single inlet, ordinal 1 and label I1, whose inlet
     * meters and poles depend on which keys the system map holds. Meter decimal digits are set to
     * 2. One pole with current and voltage meters is added for each detected phase, followed by a
     * final NEUTRAL pole that the populate methods never fill.
     */
    private void addInletsToDynamicPduDescriptor(PduDescriptor pduDescriptor, Map<String, String> collectedSystemInfo) {
        ThreadLogger log = ThreadLogger.getLogger(this.getClass());
        
        if (log.isTraceEnabled())
            log.trace("addInletsToDynamicPduDescriptor: entering...");
        
        Inlets inlets = new Inlets();
        Inlet inlet = new Inlet();
        inlet.setOrdinal(1);
        inlet.setLabel("I1");
        inlet.setType(InletType.UNKNOWN);
    
        InletPoles poles = new InletPoles();
    
        // Inlet-level meters are created only when at least one unit power key is present;
        // otherwise the inlet has no meters, and the populate methods skip inlet-level readings.
        if( collectedSystemInfo.get("rPDUIdentDevicePowerFactor") != null ||
            collectedSystemInfo.get("rPDUIdentDevicePowerWatts") != null || 
            collectedSystemInfo.get("rPDUIdentDevicePowerVA") != null ||
            collectedSystemInfo.get("UPSMainCurrentPhaseOne")!= null ||
        	collectedSystemInfo.get("UPSByPassCurrentPhaseOne")!= null ||
            collectedSystemInfo.get("rPDU2DeviceStatusPower") != null) {
        		
        	log.info("Adding Active, Apparent, PF Meters");
            InletMeters iMeters = new InletMeters();
                
            // UPS and rPDU2 units get an active power meter from the presence of their current or
            // power keys, while RPDU needs the watts key.
            if(collectedSystemInfo.get("rPDUIdentDevicePowerWatts") != null ||
               collectedSystemInfo.get("UPSMainCurrentPhaseOne")!= null ||
               collectedSystemInfo.get("UPSByPassCurrentPhaseOne")!= null ||
                collectedSystemInfo.get("rPDU2DeviceStatusPower")!= null){
            	if (log.isTraceEnabled())
                    log.trace("addInletsToDynamicPduDescriptor: adding ActivePowerMeter...");

            	ActivePowerMeter aMeter = new ActivePowerMeter();
            	aMeter.setDecimalDigits(2);
            	iMeters.setActivePowerMeter(aMeter);
            }
            if(collectedSystemInfo.get("rPDUIdentDevicePowerVA") != null ||
               collectedSystemInfo.get("UPSMainCurrentPhaseOne")!= null ||
               collectedSystemInfo.get("UPSByPassCurrentPhaseOne")!= null ||
               collectedSystemInfo.get("rPDU2DeviceStatusPower")!= null){
               	            
            	if (log.isTraceEnabled())
                    log.trace("addInletsToDynamicPduDescriptor: adding ApparentPowerMeter...");

	            ApparentPowerMeter apMeter = new ApparentPowerMeter();
            	apMeter.setDecimalDigits(2);
	            iMeters.setApparentPowerMeter(apMeter);
            }
            // Only RPDU reports a power factor, so only its inlet gets this meter.
            if(collectedSystemInfo.get("rPDUIdentDevicePowerFactor") != null){
            	if (log.isTraceEnabled())
                    log.trace("addInletsToDynamicPduDescriptor: adding PowerFactorMeter...");

	            PowerFactorMeter pfMeter = new PowerFactorMeter();
	            pfMeter.setDecimalDigits(2);
	            iMeters.setPowerFactorMeter(pfMeter);
            }
            
            inlet.setMeters(iMeters);
        }
    
        // Starts at 1 and rises once per phase pole, so it ends as the ordinal of the trailing
        // neutral pole. Example: three phases give poles 1, 2, 3 and a neutral ordinal of 4; one
        // phase gives a neutral ordinal of 2.
        int poleCount = 1;
                
        // rPDUNumPhases takes precedence over the rPDU2 key; with neither present it stays 0.
        // Integer.parseInt throws NumberFormatException on a non-numeric value, and nothing in
        // this method catches it.
        int rPDUNumPhases = 0;
        
        if (collectedSystemInfo.get("rPDUNumPhases") != null) {
        	rPDUNumPhases = Integer.parseInt(collectedSystemInfo.get("rPDUNumPhases")); 
        } else if (collectedSystemInfo.get("rPDU2DevicePropertiesNumPhases") != null) {
        	rPDUNumPhases = Integer.parseInt(collectedSystemInfo.get("rPDU2DevicePropertiesNumPhases"));
        }
        
        // An RPDU pole needs both its load key and a phase count that reaches it; UPS and rPDU2
        // poles need only a key. Example: rPDUNumPhases=1 with all three load keys present builds
        // pole 1 only.
        if (    (collectedSystemInfo.get("rPDULoadStatusLoadOne") != null && rPDUNumPhases >= 1) ||
                collectedSystemInfo.get("UPSMainCurrentPhaseOne")!= null ||
                collectedSystemInfo.get("UPSByPassCurrentPhaseOne") != null ||
                collectedSystemInfo.get("rPDU2Phase1StatusCurrent") != null ||
                collectedSystemInfo.get("rPDU2Phase1StatusVoltage") != null) {
                    InletPole pole = PduDescriptorHelper.createInletPole(1);                                    
                    poleCount++;
            
                    InletPoleMeters meters = new InletPoleMeters(); 
                    
                    CurrentMeter cMeter = PduDescriptorHelper.createCurrentMeter();
                    VoltageMeter vMeter = PduDescriptorHelper.createVoltageMeter();
                    
                    meters.setCurrentMeter(cMeter);
                    meters.setVoltageMeter(vMeter);
                                    
                    pole.setMeters(meters);         
            
                    poles.addPole(pole);
        }

        // The second pole uses the same rule with a phase count of at least 2.
        if (    (collectedSystemInfo.get("rPDULoadStatusLoadTwo") != null && rPDUNumPhases >= 2) ||
                collectedSystemInfo.get("UPSMainCurrentPhaseTwo")!= null ||
                collectedSystemInfo.get("UPSByPassCurrentPhaseTwo") != null ||
                collectedSystemInfo.get("rPDU2Phase2StatusCurrent") != null ||
                collectedSystemInfo.get("rPDU2Phase2StatusVoltage") != null) {

        		InletPole pole = PduDescriptorHelper.createInletPole(2);                
                poleCount++;
                
	            InletPoleMeters meters = new InletPoleMeters();
	
	            CurrentMeter cMeter = PduDescriptorHelper.createCurrentMeter();
	            VoltageMeter vMeter = PduDescriptorHelper.createVoltageMeter();
	            
	            meters.setCurrentMeter(cMeter);
	            meters.setVoltageMeter(vMeter);
	                          
	            pole.setMeters(meters);         
	    
	            poles.addPole(pole);
        }                        
        
        // The third pole uses the same rule with a phase count of at least 3; the UPS bypass key
        // here is spelled UPSBypass, matching the key read in populateInletInfoUPS.
        if (    (collectedSystemInfo.get("rPDULoadStatusLoadThree") != null && rPDUNumPhases >= 3) ||
                collectedSystemInfo.get("UPSMainCurrentPhaseThree")!= null ||
                collectedSystemInfo.get("UPSBypassCurrentPhaseThree") != null ||
                collectedSystemInfo.get("rPDU2Phase3StatusCurrent") != null ||
                collectedSystemInfo.get("rPDU2Phase3StatusVoltage") != null) {

        		InletPole pole = PduDescriptorHelper.createInletPole(3);
                poleCount++;
                
	            InletPoleMeters meters = new InletPoleMeters();
	            
	            CurrentMeter cMeter = PduDescriptorHelper.createCurrentMeter();
	            VoltageMeter vMeter = PduDescriptorHelper.createVoltageMeter();
	            
	            meters.setCurrentMeter(cMeter);
	            meters.setVoltageMeter(vMeter);
	                          
	            pole.setMeters(meters);         
	    
	            poles.addPole(pole);
        }
    
        // FIXME: calculate PDU phase type for non-3-phase PDUs...        
        InletPole pole = PduDescriptorHelper.createInletPole(poleCount, PoleLabel.GND, LineIdentifiers.NEUTRAL);        
        // no need to increment pole count
        poles.addPole(pole);
    
        inlet.setPoles(poles);
    
        inlets.addInlet(inlet);
    
        // Overwrites whatever inlets the static XML defined.
        pduDescriptor.setInlets(inlets);
    }
    
    /**
     * Builds one circuit breaker per metered bank, labelled C1 to Cn with ordinals 1 to n, each
     * with a current meter of 2 decimal digits. Example: a bank count of "3" gives C1, C2 and C3.
     * A missing, non-numeric or non-positive count builds nothing and leaves the descriptor's
     * existing breakers unchanged.
     */
    private void addOCPToDynamicPduDescriptor(PduDescriptor pduDescriptor, Map<String, String> collectedSystemInfo) {
        ThreadLogger log = ThreadLogger.getLogger(this.getClass());
        
    	String numBreakersStr = collectedSystemInfo.get("rPDU2DevicePropertiesNumMeteredBanks");
    	int numBreakers = 0;
    	try {
    		// A missing key is parsed as "0"; a parse failure is logged and numBreakers keeps its
    		// 0.
    		numBreakers = Integer.parseInt(numBreakersStr != null ? numBreakersStr : "0");
    	} catch(NumberFormatException nfe) {
    		log.error("addOCPToDynamicPduDescriptor: failed to convert numBreakersStr '" + numBreakersStr + "' to an integer, setting numBreakers to zero.");
    	}
    	
    	if(numBreakers > 0) {
    		CircuitBreakers breakers = new CircuitBreakers();
    		for(int i=1; i<=numBreakers; i++) {
    			CircuitBreaker breaker = new CircuitBreaker();
    			breaker.setLabel("C" + i);
    			breaker.setOrdinal(i);
    			breaker.setType(CircuitBreakerType.UNKNOWN);
    			CurrentMeter cMeter = new CurrentMeter();
    			cMeter.setDecimalDigits(2);
    			CircuitBreakerMeters meters = new CircuitBreakerMeters();
    			meters.setCurrentMeter(cMeter);
    			breaker.setMeters(meters);
    			breakers.addCircuitBreaker(breaker);
    		}
    		
    		pduDescriptor.setCircuitBreakers(breakers);
    	}
    }
    
    /**
     * Copies ordinal, label and name from each collected outlet into a new descriptor outlet of
     * type UNKNOWN, and declares a switch-state sensor only where the collected outlet has one.
     * With no collected outlets the descriptor keeps the outlets its XML defined.
     */
    private void addOutletsToDynamicPduDescriptor(PduDescriptor pduDescriptor, Outlets collectedOutlets) {
        ThreadLogger log = ThreadLogger.getLogger(this.getClass());
        
        if (collectedOutlets == null || collectedOutlets.getOutletCount() == 0) {
            log.info("addOutletsToDynamicPduDescriptor: No collected outlet info to add, skipping...");
            return;
        }
        
        Outlets outlets = new Outlets();
        
        for (Outlet collectedOutlet : collectedOutlets.getOutlet()) {
            Outlet descriptorOutlet = new Outlet();
            
            descriptorOutlet.setOrdinal(collectedOutlet.getOrdinal());
            
            descriptorOutlet.setLabel(collectedOutlet.getLabel());
            
            descriptorOutlet.setType(OutletType.UNKNOWN);
            
            descriptorOutlet.setName(collectedOutlet.getName());
            
            // The sensor is declared empty here; populateOutletInfo later copies the state into it
            // on each poll.
            if (collectedOutlet.getSensors() != null) {
                if (collectedOutlet.getSensors().getSwitchStateSensor() != null) {
                    OutletSensors sensors = new OutletSensors();
                    SwitchStateSensor sensor = new SwitchStateSensor();
                    
                    // the state is not set here, only the sensor is declared
                    sensors.setSwitchStateSensor(sensor);
                    
                    descriptorOutlet.setSensors(sensors);
                }
            }
            
            outlets.addOutlet(descriptorOutlet);
        }
        
        // Replaces the descriptor's outlets with the list built from the collected ones.
        pduDescriptor.setOutlets(outlets);
    }

    /**
     * Writes one poll's values into an already built descriptor: poll time, operational status, an
     * SNMP.ModelName property, firmware and serial number, the sysName, sysContact, sysLocation
     * and sysDescr values, then readings for each product kind. The inlet methods iterate
     * pduDescriptor.getInlets() directly, so for RPDU, RPDU2 and UPS the descriptor must contain
     * an inlets element.
     */
    private void populatePduDescriptor(
                    Identity identity, 
                    PduDescriptor pduDescriptor, 
                    Map<String, String> collectedSystemInfo, 
                    Outlets collectedOutlets,
                    int productFound,
                    List<EnvMeterEntry> envMeters) {
    	
        ThreadLogger log = ThreadLogger.getLogger(this.getClass());
        
        if (log.isDebugEnabled()) {
            log.debug("populatePduDescriptor: collected system info map: " + collectedSystemInfo);
            log.debug("populatePduDescriptor: productFound=" + productFound);
            if (collectedOutlets != null) {
                log.debug("populatePduDescriptor: collectedOutlets size: " + collectedOutlets.getOutletCount());
            }
            if (envMeters != null) {
                log.debug("populatePduDescriptor: envMeters size: " + envMeters.size());
            }
        }

        // Stamped with the local clock at the time of populating, not the time the device
        // answered.
        pduDescriptor.setPollTime(new Date());
        // For RPDU the status depends on the unit watts key: present gives OK, absent gives
        // DEGRADED; every other product kind is set to OK.
        if(productFound == RPDU_PRODUCT){
	        if( collectedSystemInfo.get("rPDUIdentDevicePowerWatts") != null){
	        	log.info("populatePduDescriptor: active_power="+collectedSystemInfo.get("rPDUIdentDevicePowerWatts"));
	            pduDescriptor.getUnit().setOperationalStatus(OperationalStatusTypes.OK);
	        }
	        else {
	            //TODO: While this is not a complete lost comm situation, we still need to notify user
	        	log.warn("populatePduDescriptor: setting PDU status to DEGRADED because unit level power readings are not available. PDU likely running back-level firmware");
	            pduDescriptor.getUnit().setOperationalStatus(OperationalStatusTypes.DEGRADED);
	        }
        }
        else {	//it could be an EMS only device
            pduDescriptor.getUnit().setOperationalStatus(OperationalStatusTypes.OK);
        }
        
        // A new list holding one property replaces the unit's property list on each poll.
        List<Property> properties = new ArrayList<Property>(1);
        Property model = new Property();
        
        model.setName("SNMP.ModelName");
        
        // Each product kind stores model, firmware and serial under its own keys; any other code
        // leaves the property value null and firmware and serial untouched.
        if(productFound == RPDU_PRODUCT) {
        	model.setValue(collectedSystemInfo.get("productModel"));
        	pduDescriptor.getUnit().setFirmwareRevision(collectedSystemInfo.get("firmwareVersion"));
        	pduDescriptor.getUnit().setSerialNumber(collectedSystemInfo.get("serialNumber"));
        }
        else if(productFound == EMS_PRODUCT){
        	model.setValue(collectedSystemInfo.get("productModelEM"));
        	pduDescriptor.getUnit().setFirmwareRevision(collectedSystemInfo.get("firmwareVersionEM"));
        	pduDescriptor.getUnit().setSerialNumber(collectedSystemInfo.get("serialNumberEM"));
        }
        else if(productFound == UPS_PRODUCT){
        	model.setValue(collectedSystemInfo.get("productModelUPS"));
        	pduDescriptor.getUnit().setFirmwareRevision(collectedSystemInfo.get("firmwareVersionUPS"));
        	pduDescriptor.getUnit().setSerialNumber(collectedSystemInfo.get("serialNumberUPS"));
        }
        else if(productFound == RPDU2_PRODUCT){
            model.setValue(collectedSystemInfo.get("rPDU2IdentModelNumber"));
            pduDescriptor.getUnit().setFirmwareRevision(collectedSystemInfo.get("rPDU2IdentFirmwareRev"));
            pduDescriptor.getUnit().setSerialNumber(collectedSystemInfo.get("rPDU2IdentSerialNumber"));
        }
        
        properties.add(model);
        pduDescriptor.getUnit().setProperty(properties);
        
        // These keys are read for every product kind; a key missing from the map sets the field to
        // null.
        pduDescriptor.getUnit().setName(collectedSystemInfo.get("sysName"));
        pduDescriptor.getUnit().setContact(collectedSystemInfo.get("sysContact"));
        pduDescriptor.getUnit().setLocation(collectedSystemInfo.get("sysLocation"));
        pduDescriptor.getUnit().setDescription(collectedSystemInfo.get("sysDescr"));

        // RPDU gets inlets and outlets, UPS inlets, rPDU2 inlets, outlets and breakers, EMS and
        // rPDU2 env meters; each populate call only fills parts the descriptor already holds.
        if(productFound == RPDU_PRODUCT) {
        	populateInletInfo(collectedSystemInfo, pduDescriptor);
        	populateOutletInfo(collectedOutlets, pduDescriptor);
        }
        if(productFound == UPS_PRODUCT ){
        	populateInletInfoUPS(collectedSystemInfo, pduDescriptor);
        }
        if(productFound == RPDU2_PRODUCT) {
        	populateInletInfoPDU2(collectedSystemInfo, pduDescriptor);
        	populateOutletInfo(collectedOutlets, pduDescriptor);
        	populateOCPInfo(collectedSystemInfo, pduDescriptor);
        }        
        if(productFound == EMS_PRODUCT ||
                productFound == RPDU2_PRODUCT) {
        	EnvMeterUtil envMeterUtil = new EnvMeterUtil();
        	envMeterUtil.populateEnvMeterInfo(pduDescriptor, envMeters);
        }
    }

    /**
     * Matches descriptor outlets to collected outlets by position, reading collected index ordinal
     * - 1, so the collected list must be ordered by ordinal from 1. Only the name and the switch
     * state are copied. Example: descriptor ordinal 5 reads collected index 4; with only 4
     * collected, ordinal 5 is skipped.
     */
    private static void populateOutletInfo(Outlets collectedOutlets,
            PduDescriptor pduDescriptor) {
        ThreadLogger log = ThreadLogger.getLogger(Poller.class);
        
        if (log.isDebugEnabled()) {
            log.debug("populateOutletInfo: populating outlet info...");
        }

        Outlets definedOutlets = pduDescriptor.getOutlets();
        
        // A descriptor with no outlets has nothing to fill, which is the case for EMS-style
        // structures.
        if (definedOutlets == null) {
            if (log.isDebugEnabled()) {
                log.debug("populateOutletInfo: PDU descriptor does not contain any outlets to be populated...");
            }
            
            return;
        }
        
        if (collectedOutlets == null) {
            log.warn("populateOutletInfo: no outlets were collected, skipping...");
            return;
        }
        
        for (Outlet descriptorOutlet : definedOutlets.getOutlet()) {
            if (log.isDebugEnabled()) {
                log.debug("populateOutletInfo: processing descriptor outlet " + descriptorOutlet.getOrdinal());
            }
            
            // Guards the positional lookup below from running past the end of the collected list.
            if (descriptorOutlet.getOrdinal() > collectedOutlets.getOutletCount()) {
                log.warn("Skipping descriptor outlet # " + descriptorOutlet.getOrdinal() + 
                         " as only " + collectedOutlets.getOutletCount() + " outlets were collected!!!");
                continue;
            }
            
            // hop on one outlet instead of searching for it...
            
            Outlet collectedOutlet = collectedOutlets.getOutlet(descriptorOutlet.getOrdinal() - 1);
            
            if (collectedOutlet == null) {
                log.warn("Unable to find matching collected outlet for descriptor outlet " + descriptorOutlet.getOrdinal());
                continue;
            }
            
            // currently we only keep track of the outlet's name...
            descriptorOutlet.setName(collectedOutlet.getName());
            
            // Outlets without a declared switch sensor keep only the name update.
            OutletSensors definedSensors = descriptorOutlet.getSensors();
            
            if (definedSensors == null) {
                if (log.isDebugEnabled()) {
                    log.debug("populateOutletInfo: No outlet sensors defined for outlet, skipping...");
                }
                
                continue;
            }
            
            SwitchStateSensor definedSensor = definedSensors.getSwitchStateSensor();
            
            if (definedSensor == null) {
                if (log.isDebugEnabled()) {
                    log.debug("populateOutletInfo: No switch state sensor defined for outlet, skipping...");
                }
                
                continue;
            }
            
            OutletSensors collectedSensors = collectedOutlet.getSensors();
            
            // A sensor declared in the descriptor but not collected is marked unavailable instead
            // of keeping an old state.
            if (collectedSensors == null) {
                if (log.isDebugEnabled()) {
                    log.debug("populateOutletInfo: No outlet sensors collected for outlet, setting to not available...");
                }
                
                definedSensor.setAvailable(false);
                continue;
            }
            
            SwitchStateSensor collectedSensor = collectedSensors.getSwitchStateSensor();
            
            // Same as above when the collected outlet has sensors but no switch-state sensor.
            if (collectedSensor == null) {
                if (log.isDebugEnabled()) {
                    log.debug("populateOutletInfo: No switch state sensor collected for outlet, setting to not available...");
                }
                
                definedSensor.setAvailable(false);
                continue;
            }
            
            // all is ok, copy the state...
            
            definedSensor.setState(collectedSensor.getState());
        }
    }

    /**
     * Fills UPS inlet readings from either the main or the bypass input. The apparent power is the
     * sum over three phases of current times voltage, with currents reported in tenths of an amp;
     * the same value is written to both the apparent and the active power meter. Example: main
     * currents 52, 48, 50 and voltages of 230 each give 5.2*230 + 4.8*230 + 5.0*230 = 3450. If any
     * of the six values for the chosen input is missing, the method returns without writing any
     * reading.
     */
    private static void populateInletInfoUPS(Map<String, String> collectedSystemInfo,PduDescriptor pduDescriptor) {
        ThreadLogger log = ThreadLogger.getLogger(Poller.class);
        
        if (log.isDebugEnabled()) {
            log.debug("populateInletInfo: populating inlet info...");
        }

        //Active = Apparent because there is not powerfactor on APC UPS's 
		
        boolean maintMode=false;
        
        double apparentPower = 0.0;
        
        double mainCurrentL1=0.0;
        double mainCurrentL2=0.0;
        double mainCurrentL3=0.0;
        
        double mainVoltageL1=0.0;
        double mainVoltageL2=0.0;
        double mainVoltageL3=0.0;
        
        double bypassCurrentL1=0.0;
        double bypassCurrentL2=0.0;
        double bypassCurrentL3=0.0;
        
        double bypassVoltageL1=0.0;
        double bypassVoltageL2=0.0;
        double bypassVoltageL3=0.0;

        String mainCurrentL1Str = collectedSystemInfo.get("UPSMainCurrentPhaseOne");
        String mainCurrentL2Str = collectedSystemInfo.get("UPSMainCurrentPhaseTwo");
        String mainCurrentL3Str = collectedSystemInfo.get("UPSMainCurrentPhaseThree");
        
        String mainVoltageL1Str = collectedSystemInfo.get("UPSMainVoltagePhaseOne");
        String mainVoltageL2Str =collectedSystemInfo.get("UPSMainVoltagePhaseTwo");
        String mainVoltageL3Str =collectedSystemInfo.get("UPSMainVoltagePhaseThree");
        
        String bypassCurrentL1Str = collectedSystemInfo.get("UPSByPassCurrentPhaseOne");
        String bypassCurrentL2Str = collectedSystemInfo.get("UPSByPassCurrentPhaseTwo");
        String bypassCurrentL3Str = collectedSystemInfo.get("UPSBypassCurrentPhaseThree");
        
        String bypassVoltageL1Str = collectedSystemInfo.get("UPSByPassVoltagePhaseOne");
        String bypassVoltageL2Str = collectedSystemInfo.get("UPSByPassVoltagePhaseTwo");
        String bypassVoltageL3Str = collectedSystemInfo.get("UPSBypassVoltagePhaseThree");

        // The choice uses the raw, unscaled bypass L1 value: any positive number selects bypass,
        // while a parse failure leaves 0.0 and keeps the main input.
        if(bypassCurrentL1Str != null){
	        try{
	        	bypassCurrentL1 =  Double.parseDouble(bypassCurrentL1Str);
	        }catch(NumberFormatException nfe){
	        	log.warn("Invalid number in bypass L1 current, setting default value=0.0", nfe);
	        }
	        if (bypassCurrentL1 > 0){
	        	maintMode=true;
	        }
        }
        
        // All three main phases must be present, so a unit reporting only phase one gets no inlet
        // readings.
        if(!maintMode){        	
	        if( mainCurrentL1Str == null || mainCurrentL2Str == null || mainCurrentL3Str == null || 
	        	mainVoltageL1Str == null ||	mainVoltageL2Str == null  || mainVoltageL3Str == null) {
	        	if (log.isDebugEnabled()) {
	                log.debug("main current or main Voltage returned null");
	            }
	        	return;
	        }
	        // A parse failure part-way leaves the values parsed before it and 0.0 for the rest,
	        // and the sum below is still computed from them.
	        try{
	        	mainCurrentL1 =  Double.parseDouble(mainCurrentL1Str)/10;
	        	//the current counters are deci-amp's scale by 10 (apc) it to Amps
	        	mainCurrentL2 =  Double.parseDouble(mainCurrentL2Str)/10;
	        	mainCurrentL3 =  Double.parseDouble(mainCurrentL3Str)/10;
	        	
	        	mainVoltageL1 =  Double.parseDouble(mainVoltageL1Str);
	        	mainVoltageL2 =  Double.parseDouble(mainVoltageL2Str);
	        	mainVoltageL3 =  Double.parseDouble(mainVoltageL3Str);
	        	
	        	
	        }catch(NumberFormatException nfe){
	        	log.warn("Invalid number in PowerFactor, setting default value=1.0", nfe);
	        }
	        //sum up all the Currents and their voltages
	        apparentPower = (mainCurrentL1 * mainVoltageL1) +
	       		 			(mainCurrentL2 * mainVoltageL2)+
	       		 			(mainCurrentL3 * mainVoltageL3) ;
            
	        if (log.isDebugEnabled())
	        	log.debug("UPS Main Active Power"+apparentPower);
    	
        }else{//maintMode
        	        	
        	// The bypass input needs all six of its values, just as the main input does.
        	if( bypassCurrentL1Str == null || bypassCurrentL2Str == null || bypassCurrentL3Str == null || 
    	        bypassVoltageL1Str == null ||	bypassVoltageL2Str == null || bypassVoltageL3Str == null) {
        		if (log.isDebugEnabled()) {
        			log.debug("bypass current or main Voltage returned null");
    	        }
        		return;
    	    }
        	
        	try{
            	bypassCurrentL1 =  Double.parseDouble(bypassCurrentL1Str)/10;
            	//the current counters are deci-amp's scale by 10 (apc) it to Amps
            	bypassCurrentL2 =  Double.parseDouble(bypassCurrentL2Str)/10;
            	bypassCurrentL3 =  Double.parseDouble(bypassCurrentL3Str)/10;
            	
            	bypassVoltageL1 =  Double.parseDouble(bypassVoltageL1Str);
            	bypassVoltageL2 =  Double.parseDouble(bypassVoltageL2Str);
            	bypassVoltageL3 =  Double.parseDouble(bypassVoltageL3Str);
            	
            	
            }catch(NumberFormatException nfe){
            	log.warn("Invalid number in PowerFactor, setting default value=1.0", nfe);
            }
            //sum up all the Currents and their voltages
            apparentPower = (bypassCurrentL1 * bypassVoltageL1) +
           		 			(bypassCurrentL2 * bypassVoltageL2)+
           		 			(bypassCurrentL3 * bypassVoltageL3) ;
            
            if (log.isDebugEnabled())
            	log.debug("UPS bypass Apparent Power"+apparentPower);
        }
        
        if (log.isDebugEnabled()) {               
	        log.debug("UPS populateInletInfo: populating inlet info...");
	    }
	
	    // Every null check in this loop returns from the whole method, so a missing meter on one
	    // inlet also stops readings for the later inlets and poles.
	    for (Inlet inlet : pduDescriptor.getInlets().getInlet()) {
	        InletMeters meters = inlet.getMeters();
	        if (meters == null) {
	            if (log.isDebugEnabled()) {
	                log.debug("inlet.getMeters() returned null");
	            }
	            return;
	        }
	        
	        ApparentPowerMeter aPMeter = meters.getApparentPowerMeter();
	        if (aPMeter == null) {
	            if (log.isDebugEnabled()) {
	                log.debug("meters.getApparentPowerMeter() returned null");
	            }
	            return;
	        }
	
	        // Marked available unconditionally, since reaching this point means all six values
	        // were present.
	        aPMeter.setAvailable(true);
	        
	        ReadingValue rValueAppPwr = new ReadingValue();
	        rValueAppPwr.setValue(apparentPower);
	        aPMeter.addReadingValues(rValueAppPwr);
	        	        
	        if (log.isDebugEnabled())
                log.debug("UPS Setting Apparent Power"+rValueAppPwr.getValue());
	
	        
	        //set Active Power Meter. 
	        ActivePowerMeter actPMeter = meters.getActivePowerMeter();
	        if (actPMeter == null) {
	            if (log.isDebugEnabled()) {
	                log.debug("meters.getActivePowerMeter() returned null");
	            }
	            return;
	        }
	
	        actPMeter.setAvailable(true);
	        
	        ReadingValue rValueActvPwr = new ReadingValue();
	        // The same figure as the apparent power, so both meters report equal values.
	        rValueActvPwr.setValue(apparentPower);
	        actPMeter.addReadingValues(rValueActvPwr);
	        
	        if (log.isDebugEnabled())
	            log.debug("UPS Setting Active Power"+rValueActvPwr.getValue());
	        
	        //Set Current Reading Values of each Phase from UPS
	        
	        if (inlet.getPoles() != null) {
	            // Each L1 to L3 pole gets the current of the selected input in amps; neutral and
	            // ground poles get no reading, and a pole without meters or a current meter ends
	            // the method.
	            for (InletPole inletPole : inlet.getPoles().getPole()) {
	                InletPoleMeters inletPoleMeters = inletPole.getMeters();
	                if(inletPoleMeters == null)
	                    return;     
	                Meter meter = inletPoleMeters.getCurrentMeter();
	                if(meter == null)
	                    return;     
	                if(inletPole.getLine().equals(LineIdentifiers.L1)) {
	                	meter.setAvailable(true);  
	                	if(!maintMode){
	                    ReadingValue rValue = new ReadingValue();
	                    rValue.setValue(mainCurrentL1);
	                    meter.addReadingValues(rValue);
	                	}else{
	                		ReadingValue rValue = new ReadingValue();
	                        rValue.setValue(bypassCurrentL1);
	                        meter.addReadingValues(rValue);
	                	}
	                }
	                else if(inletPole.getLine().equals(LineIdentifiers.L2)) {
	                	 meter.setAvailable(true);  
		                	if(!maintMode){
		                	ReadingValue rValue = new ReadingValue();
		                    rValue.setValue(mainCurrentL2);
		                    meter.addReadingValues(rValue);
		                	}else{
		                		ReadingValue rValue = new ReadingValue();
		                        rValue.setValue(bypassCurrentL2);
		                        meter.addReadingValues(rValue);
		                	}
	                }
	                else if(inletPole.getLine().equals(LineIdentifiers.L3)) {
	                	 meter.setAvailable(true);  
		                	if(!maintMode){
		                	ReadingValue rValue = new ReadingValue();
		                    rValue.setValue(mainCurrentL3);
		                    meter.addReadingValues(rValue);
		                	}else{
		                		ReadingValue rValue = new ReadingValue();
		                        rValue.setValue(bypassCurrentL3);
		                        meter.addReadingValues(rValue);
		                	}
	                }
	                else if(inletPole.getLine().equals(LineIdentifiers.NEUTRAL)) {
	                     // TODO : fill in Neutral line

	                }
	                else if(inletPole.getLine().equals(LineIdentifiers.GND)) {
	                    // don't expect gnd meters
	                }
	            }
	        }       
	    }
    }

    /**
     * Fills RPDU inlet readings: power factor, active power and apparent power at inlet level, and
     * per-pole current from the rPDULoadStatus keys, reported in tenths of an amp. A reading is
     * added to each inlet meter even when its key is missing, using the default value with the
     * meter marked unavailable.
     */
    private static void populateInletInfo(Map<String, String> collectedSystemInfo,
                    PduDescriptor pduDescriptor) {
        ThreadLogger log = ThreadLogger.getLogger(Poller.class);
        
        if (log.isDebugEnabled()) {               
            log.debug("populateInletInfo: populating inlet info...");
        }

        for (Inlet inlet : pduDescriptor.getInlets().getInlet()) {
            InletMeters meters = inlet.getMeters();
            if(meters != null) {
                PowerFactorMeter pFMeter = meters.getPowerFactorMeter();
                if(pFMeter != null) {
					// The power factor arrives scaled by 1000, so 950 becomes 0.95 and the
					// default 1000 becomes 1.0.
					double powerFactor = 1000.0;
					// Availability is set only after a successful parse, so on a parse failure the
					// meter keeps the availability it already had and still gets the default
					// reading of 1.0.
					try{
						String s1 = collectedSystemInfo.get("rPDUIdentDevicePowerFactor");
						if(s1 != null){
							powerFactor =  Double.parseDouble(s1);
							pFMeter.setAvailable(true);
						}
						else{
							pFMeter.setAvailable(false);
						}
					}catch(NumberFormatException nfe){
						log.warn("Invalid number in PowerFactor, setting default value=1.0", nfe);
					}
					ReadingValue rValue = new ReadingValue();
					rValue.setValue(powerFactor/1000);
					pFMeter.addReadingValues(rValue);
                }

                ActivePowerMeter aPMeter = meters.getActivePowerMeter();
                if(aPMeter != null) {
                    // Same pattern as the power factor: a missing key marks the meter unavailable
                    // with a reading of 0.0, a bad number keeps the old availability and also
                    // gives 0.0.
                    double activePower = 0.0;
                    try{
                    	String s1 = collectedSystemInfo.get("rPDUIdentDevicePowerWatts");
                    	if(s1 != null) {
                    		activePower =  Double.parseDouble(s1);
                    		aPMeter.setAvailable(true);
                    	}
                    	else {
                    		aPMeter.setAvailable(false);
                    	}
                    } catch(NumberFormatException nfe) {
                        log.warn("Invalid number in ActivePower, setting default value=0.0", nfe);
                    }
                    ReadingValue rValue = new ReadingValue();
                    rValue.setValue(activePower);
                    aPMeter.addReadingValues(rValue);
                }
                 
                ApparentPowerMeter apPMeter = meters.getApparentPowerMeter();
                if(apPMeter != null) {
                    // Same pattern for apparent power, read from the rPDUIdentDevicePowerVA key.
                    double apparentPower = 0.0;
                    try{
                    	String s1 = collectedSystemInfo.get("rPDUIdentDevicePowerVA");
                    	if(s1 != null){
                    		apparentPower =  Double.parseDouble(s1);
                    		apPMeter.setAvailable(true);
                    	}
                    	else {
                    		apPMeter.setAvailable(false);
                    	}
                    } catch(NumberFormatException nfe) {
                        log.warn("Invalid number in ApparentPower, setting default value=0.0", nfe);
                    }
                    ReadingValue rValue = new ReadingValue();
                    rValue.setValue(apparentPower);
                    apPMeter.addReadingValues(rValue);
                }
            }                
            if (inlet.getPoles() != null) {
                for (InletPole inletPole : inlet.getPoles().getPole()) {
                    // Stays null when the line's key is missing, which marks the current meter
                    // unavailable below; a value that fails to parse skips the pole and leaves its
                    // meter untouched.
                    Double current = null;
                    if(inletPole.getLine().equals(LineIdentifiers.L1)) {
						String s1 = collectedSystemInfo.get("rPDULoadStatusLoadOne");
						if(s1 != null){
							try{
								current = Double.parseDouble(s1);
							} catch(NumberFormatException nfe) {
								log.warn("Invalid number in L1 current, setting default value=0.0", nfe);
								continue;
							}
						}
                    }
                    else if(inletPole.getLine().equals(LineIdentifiers.L2)) {
						String s1 = collectedSystemInfo.get("rPDULoadStatusLoadTwo");
						if(s1 != null){
							try{
								current = Double.parseDouble(s1);
							} catch(NumberFormatException nfe) {
								log.warn("Invalid number in L2 current, setting default value=0.0", nfe);
								continue;
							}
						}
                    }
                    else if(inletPole.getLine().equals(LineIdentifiers.L3)) {
						String s1 = collectedSystemInfo.get("rPDULoadStatusLoadThree");
						if(s1 != null){
							try{
								current = Double.parseDouble(s1);
							} catch(NumberFormatException nfe) {
								log.warn("Invalid number in L3 current, setting default value=0.0", nfe);
								continue;
							}
						}
                    }
                    else if(inletPole.getLine().equals(LineIdentifiers.NEUTRAL)) {
                        // TODO : fill in Neutral line
                    	continue;
                    }
                    else if(inletPole.getLine().equals(LineIdentifiers.GND)) {
                        // don't expect gnd meters
                    	continue;
                    }
                    else {
                    	log.warn("Unexpected PDU line identifier, skipping line: " + inletPole.getLine());
                    	continue;
                    }
                    
                    InletPoleMeters inletPoleMeters = inletPole.getMeters();
                    
                    if(inletPoleMeters == null)
                        continue;
                    
                    Meter meter = inletPoleMeters.getCurrentMeter();
                    
                    if(meter == null)
                        continue;
                    
                    // A missing reading is shown as unavailable rather than as zero amps.
                    if(current == null) {
                        meter.setAvailable(false);
                        continue;
                    }
                    
                    if (log.isDebugEnabled())
                    	log.debug("populateInletInfo: Found Meter.. Setting Current to " + current/10 + " Amps");
                    meter.setAvailable(true);
                    
                    ReadingValue rValue = new ReadingValue();
                    // Converts tenths of an amp to amps: a raw value of 64 is written as 6.4.
                    rValue.setValue(current/10);
                    meter.addReadingValues(rValue);
                }
            }       
        }
    }
    
    /**
     * Fills rPDU2 inlet readings. Active and apparent power both come from rPDU2DeviceStatusPower
     * multiplied by 10, so they carry the same value: a raw 123 becomes 1230 on both meters. Pole
     * current is divided by 10 into amps and pole voltage is written unscaled.
     */
    private static void populateInletInfoPDU2(Map<String, String> collectedSystemInfo,
            PduDescriptor pduDescriptor) {
		ThreadLogger log = ThreadLogger.getLogger(Poller.class);
		if (log.isDebugEnabled()) {
			log.debug("populateInletInfoPDU2: populating inlet info...");
		}
		for (Inlet inlet : pduDescriptor.getInlets().getInlet()) {
			InletMeters meters = inlet.getMeters();
			if (meters != null) {
				ActivePowerMeter aPMeter = meters.getActivePowerMeter();
				if (aPMeter != null) {
					// A missing key marks the meter unavailable with a reading of 0.0; a bad
					// number keeps its old availability and also gets 0.0.
					double activePower = 0.0;
					try {
						String s1 = collectedSystemInfo.get("rPDU2DeviceStatusPower");
						
						if (s1 != null) {
							activePower = Double.parseDouble(s1);
							activePower = activePower * 10;	// scale collected reading by 10
							
							aPMeter.setAvailable(true);
						} else {
							aPMeter.setAvailable(false);
						}
					} catch (NumberFormatException nfe) {
						log.warn("Invalid number in ActivePower, setting default value=0.0", nfe);
					}
					ReadingValue rValue = new ReadingValue();
					rValue.setValue(activePower);
					aPMeter.addReadingValues(rValue);
				}

				ApparentPowerMeter apPMeter = meters.getApparentPowerMeter();
				if (apPMeter != null) {
					double apparentPower = 0.0;
					try {
						String s1 = collectedSystemInfo.get("rPDU2DeviceStatusPower");
						if (s1 != null) {
							apparentPower = Double.parseDouble(s1);
							apparentPower = apparentPower * 10; // scale collected reading by 10

							apPMeter.setAvailable(true);
						} else {
							apPMeter.setAvailable(false);
						}
					} catch (NumberFormatException nfe) {
						log.warn("Invalid number in ApparentPower, setting default value=0.0", nfe);
					}
					ReadingValue rValue = new ReadingValue();
					rValue.setValue(apparentPower);
					apPMeter.addReadingValues(rValue);
				}
			}
			
			if (inlet.getPoles() != null) {
				for (InletPole inletPole : inlet.getPoles().getPole()) {
					Double current = null;
					// Parsed as an integer, so a voltage string with a decimal point fails to
					// parse and the whole pole, its current included, is skipped.
					Integer voltage = null;
					if (inletPole.getLine().equals(LineIdentifiers.L1)) {
						String s1 = collectedSystemInfo.get("rPDU2Phase1StatusCurrent");
						if (s1 != null) {
							try {
								current = Double.parseDouble(s1);
							} catch (NumberFormatException nfe) {
								log.warn("Invalid number in L1 current, setting default value=0.0", nfe);
								continue;
							}
						}
						String s2 = collectedSystemInfo.get("rPDU2Phase1StatusVoltage");
						if (s2 != null) {
							try {
								voltage = Integer.parseInt(s2);
							} catch (NumberFormatException nfe) {
								log.warn("Invalid number in L1 voltage, setting default value=0.0", nfe);
								continue;
							}
						}
					} else if (inletPole.getLine().equals(LineIdentifiers.L2)) {
						String s1 = collectedSystemInfo.get("rPDU2Phase2StatusCurrent");
						if (s1 != null) {
							try {
								current = Double.parseDouble(s1);
							} catch (NumberFormatException nfe) {
								log.warn("Invalid number in L2 current, setting default value=0.0", nfe);
								continue;
							}
						}
						String s2 = collectedSystemInfo.get("rPDU2Phase2StatusVoltage");
						if (s2 != null) {
							try {
								voltage = Integer.parseInt(s2);
							} catch (NumberFormatException nfe) {
								log.warn("Invalid number in L2 voltage, setting default value=0.0", nfe);
								continue;
							}
						}
					} else if (inletPole.getLine().equals(LineIdentifiers.L3)) {
						String s1 = collectedSystemInfo.get("rPDU2Phase3StatusCurrent");
						if (s1 != null) {
							try {
								current = Double.parseDouble(s1);
							} catch (NumberFormatException nfe) {
								log.warn("Invalid number in L3 current, setting default value=0.0", nfe);
								continue;
							}
						}
						String s2 = collectedSystemInfo.get("rPDU2Phase3StatusVoltage");
						if (s2 != null) {
							try {
								voltage = Integer.parseInt(s2);
							} catch (NumberFormatException nfe) {
								log.warn("Invalid number in L3 voltage, setting default value=0.0", nfe);
								continue;
							}
						}
					} else if (inletPole.getLine().equals(LineIdentifiers.NEUTRAL)) {
						// TODO : fill in Neutral line
						continue;
					} else if (inletPole.getLine().equals(LineIdentifiers.GND)) {
						// don't expect gnd meters
						continue;
					} else {
						log.warn("Unexpected PDU line identifier, skipping line: " + inletPole.getLine());
						continue;
					}

					InletPoleMeters inletPoleMeters = inletPole
							.getMeters();

					if (inletPoleMeters == null)
						continue;
					
					// set Current Meter 
					Meter meter = inletPoleMeters.getCurrentMeter();

					// A pole with a voltage meter but no current meter still gets its voltage
					// reading below.
					if (meter != null) {
						if (current == null) {
							meter.setAvailable(false);
						} else {
							if (log.isDebugEnabled())
								log.debug("populateInletInfo: Found Meter.. Setting Current to " + current/10 + " Amps");
							meter.setAvailable(true);

							ReadingValue rValue = new ReadingValue();
							rValue.setValue(current / 10);
							meter.addReadingValues(rValue);
						}
					} 
					
					// set Voltage Meter
					if (inletPoleMeters.getVoltageMeter() != null && voltage != null && voltage >= 0) {
						ReadingValue rValue = new ReadingValue();
						inletPoleMeters.getVoltageMeter().setAvailable(true);
						rValue.setValue(voltage);
						inletPoleMeters.getVoltageMeter().addReadingValues(rValue);						
					}
				}
			}
		}
	}    
    
    /**
     * Fills current readings for circuit breakers whose ordinal is 1, 2 or 3 from the matching
     * rPDU2BankNStatusCurrent key, reported in tenths of an amp. Example: a raw 45 becomes 4.5. A
     * breaker whose key is missing or not numeric is skipped without changes, and breakers without
     * meters are only logged.
     */
    private static void populateOCPInfo(Map<String, String> collectedSystemInfo,
            PduDescriptor pduDescriptor){
		ThreadLogger log = ThreadLogger.getLogger(Poller.class);
		String s1 = null;
		if (log.isDebugEnabled()) {
			log.debug("populateOCPInfo: populating circuit breaker info...");
		}

		// Breakers exist only when addOCPToDynamicPduDescriptor found metered banks or the static
		// XML defines them.
		CircuitBreakers definedBreakers = pduDescriptor.getCircuitBreakers();

		if (definedBreakers == null) {
			if (log.isDebugEnabled()) {
				log.debug("populateCircuitBreakerInfo: PDU descriptor does not contain any circuit breakers to be populated...");
			}
			return;
		}
		for (CircuitBreaker circuitBreaker : definedBreakers.getCircuitBreaker()) {
			if (log.isDebugEnabled())
				log.debug("populateOCPInfo: processing breaker # "
						+ circuitBreaker.getOrdinal());
			// The reading each breaker gets unless its key is missing or unreadable, in which case
			// the breaker is skipped.
			double current = 0;
			if (circuitBreaker.getMeters() != null) {

				int index = circuitBreaker.getOrdinal();
				if (index == 1) {
					s1 = collectedSystemInfo.get("rPDU2Bank1StatusCurrent");
			        try {
			        	current = Double.parseDouble(s1);
			        	current = current* 0.1;	// Scale the specific OCP reading by 0.1
				    } catch (NumberFormatException | NullPointerException nfe) {
				    	log.info("Invalid number in " + index + " current, setting default value=0.0", nfe);
						continue;
				    }
				}
				if (index == 2) {
					s1 = collectedSystemInfo.get("rPDU2Bank2StatusCurrent");
					try {
						current = Double.parseDouble(s1);
						current = current* 0.1;	// Scale the specific OCP reading by 0.1
					} catch (NumberFormatException | NullPointerException nfe) {
						log.info("Invalid number in " + index + " current, setting default value=0.0", nfe);
						continue;
					}
				}
				if (index == 3) {
					s1 = collectedSystemInfo.get("rPDU2Bank3StatusCurrent");
					try{
			        	current = Double.parseDouble(s1);
			        	current = current* 0.1;	// Scale the specific OCP reading by 0.1
				    } catch (NumberFormatException | NullPointerException nfe) {
				    	log.info("Invalid number in " + index + " current, setting default value=0.0", nfe);
							continue;
				    }		
				}
				// Only banks 1 to 3 are collected, so a higher bank has no reading to give.
				if (index > 3) {
					continue;
				}
				
				// Marked available and given a reading only after a successful parse, since every
				// failure above continues the loop first.
				Meter meter = circuitBreaker.getMeters().getCurrentMeter();
				if (meter != null) {
					log.info("Found Meter.. Setting Current: " + current + "A");
					meter.setAvailable(true);
					ReadingValue rValue = new ReadingValue();
					rValue.setValue(current);
					meter.addReadingValues(rValue);
				} else {
					log.info("No CurrentMeters found for CircuitBreaker Ordinal ="+ circuitBreaker.getOrdinal());
				}
			} else {
				log.info("No meters found for CircuitBreaker Ordinal ="	+ circuitBreaker.getOrdinal());
			}
		}
	}
}
