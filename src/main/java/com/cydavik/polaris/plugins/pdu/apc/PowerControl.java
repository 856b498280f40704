package com.cydavik.polaris.plugins.pdu.apc;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.polaris.data.pdudescriptor.Outlet;
import com.cydavik.polaris.data.pdudescriptor.Outlets;
import com.cydavik.polaris.data.pdudescriptor.SwitchStateSensor;
import com.cydavik.polaris.data.pdudescriptor.types.SensorStateType;
import com.cydavik.polaris.plugins.pdu.api.AbstractAccountFactory;
import com.cydavik.polaris.plugins.pdu.api.AbstractIdentityFactory;
import com.cydavik.polaris.plugins.pdu.api.AccountFactory;
import com.cydavik.polaris.plugins.pdu.api.IdentityFactory;
import com.cydavik.polaris.plugins.pdu.api.PluginApiActionException;
import com.cydavik.polaris.plugins.pdu.api.PluginApiPersistenceException;
import com.cydavik.polaris.plugins.pdu.api.data.Credentials;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;
import com.cydavik.polaris.plugins.pdu.api.utils.SnmpProtocolException;
import com.cydavik.polaris.plugins.pdu.core.IPduPowerControl;

import java.net.UnknownHostException;

/**
 * 
 * This class implements the IPduPowerControl interface and is used for
 * controlling the outlets of an RPDU.
 * 
 */
public class PowerControl implements IPduPowerControl {
	
	/**
	 * The same category as MetaData, so both classes' messages appear under one plugin prefix.
	 */
	private static final String LOG4J_CATEGORY = "Polaris.Apc.Plugin";
	
	// wait a maximum of 15 seconds for the cycle code to complete
	private static final long MAX_CYCLE_OPERATION_WAIT = 15000L;

	public PowerControl() {
	}

	@Override
	public void doOutletStateChange(Identity identity, int outletId, int requestedState) 
			throws PluginApiPersistenceException, PluginApiActionException
	{	
		ThreadLogger.pushPrefix(LOG4J_CATEGORY);
		
		try {

			// use thread-specific logger since we are in multi-threaded env and want to log messages
			// from various threads in a cohesive manner
			ThreadLogger log = ThreadLogger.getLogger(getClass());
			if (log.isDebugEnabled()) {
				log.debug("doOutletStateChange: identity=" + identity + ", outletId=" + outletId + ", requestedState=" + requestedState);
			}

			// get the IP address to use
			IdentityFactory identityFactory = AbstractIdentityFactory.getInstance();
			String ipAddress = identityFactory.getIpAddress(identity);
			// A missing address is rejected before the outlet range and the credentials are
			// checked.
			if (ipAddress == null) {
				throw new IllegalArgumentException("Failed to retrieve IP address of target PDU");
			}

			// check if this is a valid outlet ID for APC
			if (outletId <= 0 || outletId >= 100) {
				throw new IllegalArgumentException("Specified outlet id (" + outletId + ") is not supported");
			}

			// get the credentials from the account factory
			AccountFactory accountFactory = AbstractAccountFactory.getInstance();
			Credentials credentials = null;
			try {
	
				credentials = accountFactory.getCredentials(AccountFactory.AccountType.SNMPV3, identity);
				if (credentials == null) {
					credentials = accountFactory.getCredentials(AccountFactory.AccountType.SNMP, identity);
				}
	
			} catch (PluginApiPersistenceException e) {
				log.error("PluginApiPersistenceException while attempting to retreive PDU " + AccountFactory.AccountType.SNMP + " credentials", e);
				throw new PluginApiPersistenceException(e.getMessage(), e);
			}
			
			if (credentials == null) {
				log.error("Failed to perform poll of system " + identity.toString() + " reason: Failed to retrieve credentials");
				throw new PluginApiPersistenceException("Failed to retrieve credentials for " + ipAddress);
			}
			
			log.info("doOutletStateChange: successfully retrieved credentials for system " + identity.toString());
			
			// map the requested state (0 = off, 1 = on, 2 = cycle) to the APC outlet command
			int apcRequestedOutletState = ApcDataCollector.OUTLET_STATE_UNKNOWN;
			// Requested state values are mapped to APC command values: on 1 stays 1, off 0 becomes
			// 2, cycle 2 becomes 3. Any other requested state is refused before anything is sent.
			switch (requestedState) {
			case 1:
				apcRequestedOutletState = ApcDataCollector.OUTLET_STATE_IMMEDIATE_ON;
				break;
			case 0:
				apcRequestedOutletState = ApcDataCollector.OUTLET_STATE_IMMEDIATE_OFF;
				break;
			case 2:
				apcRequestedOutletState = ApcDataCollector.OUTLET_STATE_IMMEDIATE_REBOOT;
				break;
			default:
				throw new IllegalArgumentException("Specified requested state (" + requestedState + ") is not supported");
			};
			
			ApcDataCollector collector = new ApcDataCollector();
			
			// now ask the Updater to setOutletState()...
			try {
				// The product type is read from the agent before every set and passed into the set
				// call.
				int productType = collector.getProductType(ipAddress, credentials);
				collector.setOutletState(ipAddress, credentials, outletId, apcRequestedOutletState, productType);
				if (log.isDebugEnabled()) {
					log.debug("doOutletStateChange: power state change succeeded!");
				}
			} catch (UnknownHostException uhe) {
				log.error("Outlet power state change failed, reason: " + uhe.getLocalizedMessage());
				throw new PluginApiActionException(uhe.getLocalizedMessage(), uhe);
			} catch (SnmpProtocolException e) {
				log.error("Outlet power state change failed, reason: " + e.getLocalizedMessage());
				throw new PluginApiActionException(e.getLocalizedMessage(), e);
			}
			
			// now check outlet state to see if power change succeeded
			if (log.isDebugEnabled()) {
				log.debug("requestPowerStateChange: verifying new outlet state...");
			}
			
			// we will set outlet state check operation to run for until MAX_CYCLE_OPERATION_WAIT
			// milliseconds have passed.  "Cycle" requests take longer to complete and need
			// to be waited on.
			long startMillis = System.currentTimeMillis();
			boolean done = false;
			while (!done) {
				
				if (log.isDebugEnabled()) {
					log.debug("doOutletStateChange: retrieving outlet state from target via SNMP...");
				}
				
				// APC outlet state: 1 = on, 2 = off
				int apcOutletState = ApcDataCollector.OUTLET_STATE_UNKNOWN;
				// The outlet table is re-read on every pass. A null or empty table raises
				// PluginApiPersistenceException rather than an action failure.
				Outlets outlets = collector.getOutlets(ipAddress, credentials);
				if (outlets == null || outlets.getOutletCount() == 0) {
					throw new PluginApiPersistenceException("Failed to retrieve outlet information for " + ipAddress);
				}
				// outletId is one-based and the outlet list is zero-based, so outlet 1 is index 0.
				Outlet outlet = outlets.getOutlet(outletId-1);
				SwitchStateSensor sensor = outlet.getSensors().getSwitchStateSensor();
				// Only a CLOSED switch state counts as on; every other state, including unknown
				// ones, counts as off.
				if (sensor.getState() == SensorStateType.CLOSED) {
					apcOutletState = ApcDataCollector.OUTLET_STATE_IMMEDIATE_ON;
				} else {
					apcOutletState = ApcDataCollector.OUTLET_STATE_IMMEDIATE_OFF;
				}
				
				if (log.isDebugEnabled()) {
					log.debug("doOutletStateChange: current state for outlet " + outletId + ": " + ((apcOutletState == ApcDataCollector.OUTLET_STATE_IMMEDIATE_ON) ? "ON" : "OFF"));
				}
				
				switch (requestedState) {
				case 0:
					if (log.isDebugEnabled()) {
						log.debug("doOutletStateChange: requested state OFF...");
					}
					
					if (apcOutletState == ApcDataCollector.OUTLET_STATE_IMMEDIATE_OFF) {
						// we are done
						done = true;
					} else {
						log.error("doOutletStateChange: Outlet " + outletId + " state is " + apcOutletState + ", but should be " + ApcDataCollector.OUTLET_STATE_IMMEDIATE_OFF);
						SnmpProtocolException spe = new SnmpProtocolException("SNMP_ERROR_POWER_CONTROL_STATE_VALIDATION_FAILED");
						throw new PluginApiActionException(spe.getMessage(), spe);
					}
					break;
				case 1:
					if (log.isDebugEnabled()) {
						log.debug("doOutletStateChange: requested state ON...");
					}
					
					if (apcOutletState == ApcDataCollector.OUTLET_STATE_IMMEDIATE_ON) {
						// we are done
						done = true;
					} else {
						log.error("doOutletStateChange: Outlet " + outletId + " state is " + apcOutletState + ", but should be " + ApcDataCollector.OUTLET_STATE_IMMEDIATE_ON);
						SnmpProtocolException spe = new SnmpProtocolException("SNMP_ERROR_POWER_CONTROL_STATE_VALIDATION_FAILED");
						throw new PluginApiActionException(spe.getMessage(), spe);
					}
					break;
				case 2:
					if (log.isDebugEnabled()) {
						log.debug("doOutletStateChange: requested state CYCLE...");
					}
					
					// A cycle is treated as complete the first time the outlet reads on.
					if (apcOutletState == ApcDataCollector.OUTLET_STATE_IMMEDIATE_ON) {
						// we are done
						done = true;
						if (log.isDebugEnabled()) {
							log.debug("doOutletStateChange: outlet is ON, looks like we're done...");
						}
					} else {
						// maybe cycle is not finished yet.  make sure we allow cycle operation to be completed...
						if (log.isDebugEnabled()) {
							log.debug("doOutletStateChange: outlet is not yet ON, checking if we can wait any longer...");
						}
						if (System.currentTimeMillis() - startMillis > MAX_CYCLE_OPERATION_WAIT) {
							log.error("doOutletStateChange: Outlet " + outletId + " state is " + apcOutletState + ", but should be " + ApcDataCollector.OUTLET_STATE_IMMEDIATE_ON + " following cycle operation.");
							SnmpProtocolException spe = new SnmpProtocolException("SNMP_ERROR_POWER_CONTROL_STATE_VALIDATION_FAILED");
							throw new PluginApiActionException(spe.getMessage(), spe);
						}
						// otherwise, allow loop to continue in the hopes of seeing the ON state...
						try {
							if (log.isDebugEnabled()) {
								log.debug("doOutletStateChange: sleeping for 3 seconds before rechecking outlet state...");
							}
							// An interrupt only shortens this wait. The loop keeps polling, and
							// the 15 s limit still ends it.
							Thread.sleep(3000);
						} catch (InterruptedException ie) {
							// ignore this since it's not important...
						}
					}
	
					break;
				// TODO: handle UNKNOWN state?
				}


			}
		} finally {
			ThreadLogger.popPrefix();
		}
	}

}
