package com.cydavik.polaris.plugins.pdu.apc;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.polaris.plugins.pdu.api.AbstractAccountFactory;
import com.cydavik.polaris.plugins.pdu.api.AbstractIdentityFactory;
import com.cydavik.polaris.plugins.pdu.api.AccountFactory;
import com.cydavik.polaris.plugins.pdu.api.IdentityFactory;
import com.cydavik.polaris.plugins.pdu.api.PluginApiActionException;
import com.cydavik.polaris.plugins.pdu.api.PluginApiPersistenceException;
import com.cydavik.polaris.plugins.pdu.api.data.Credentials;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;
import com.cydavik.polaris.plugins.pdu.api.utils.SnmpErrorUtils;
import com.cydavik.polaris.plugins.pdu.api.utils.SnmpProtocolException;
import com.cydavik.polaris.plugins.pdu.api.utils.SnmpUtils;
import com.cydavik.polaris.plugins.utils.AbstractSnmpMetaData;

import java.net.UnknownHostException;
import java.util.List;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * SNMP metadata operations for APC PDUs: renaming an outlet and renaming an environmental sensor.
 * Credentials are looked up as SNMPv3 first and plain SNMP second.
 */
public class MetaData extends AbstractSnmpMetaData {

	final static String LOG4J_CATEGORY = "Polaris.Apc.Plugin";
	
	private static String MODEL_NAME_AP88XX_PREFIX = "AP88";
	
	/**
	 * Default Constructor for the APC PDU meta data plugin
	 */
	public MetaData() {
		// The SNMP session comes from the Activator singleton, so the plugin must be activated
		// before this class is constructed.
		super(new SnmpUtils(Activator.getInstance().getSnmpSessionManager().getSnmpSession()), LOG4J_CATEGORY);
	}
	
	/**
	 * Set the new outlet name
	 * @param identity specifies the PDUs identity information so that the proper credentials to manage the target
	 * @param outletId the outlet id, a one based index in the range 1..99
	 * @param newName string of the newly requested name, must not exceed 20 characters
	 * @return the result reported by the data collector
	 * @throws PluginApiPersistenceException thrown if the a data persistence error occurs
	 * @throws PluginApiActionException thrown if there was a problem setting the outlet name at the
	 * 				agent level
	 */
	public boolean setOutletName(Identity identity, int outletId, String newName) throws PluginApiPersistenceException, PluginApiActionException {
		// Paired with popPrefix in the finally block, so the thread's log prefix is restored even
		// when validation or SNMP calls throw.
		ThreadLogger.pushPrefix(LOG4J_CATEGORY);
		
		ThreadLogger log = ThreadLogger.getLogger(getClass());
		
		try
		{	
			if (log.isDebugEnabled()) {
				log.debug("setOutletName: identity = {0}, outletId = {1,Number}, newName = \"{2}\"", identity, outletId, newName);
			}
			
			// check the outlet ID range, if the outlet specified is not 1..99 then throw 
			if (outletId <= 0 || outletId >= 100)
				throw new IllegalArgumentException("Specified outlet id (" + outletId + ") is not supported");
			
			// check to see if the outlet name is too long (must be 20 characters or fewer)
			if (newName.length() > 20)
				throw new IllegalArgumentException("Specified outlet name (" + newName + ") is too long. Name must be 20 characters or shorter.");
			
			// get the IP address to use
			IdentityFactory identityFactory = AbstractIdentityFactory.getInstance();
			String ipAddress = identityFactory.getIpAddress(identity);
			
			log.info("setOutletName: resolved IP Address {0} from idenitity", ipAddress);
			
			// get the credentials from the account factory...
			// searching for SNMPv3 first and as fallback attempt using SNMP credentials
			AccountFactory accountFactory = AbstractAccountFactory.getInstance();
			Credentials credentials = accountFactory.getCredentials(AccountFactory.AccountType.SNMPV3, identity);

			if (credentials == null) {
				credentials = accountFactory.getCredentials(AccountFactory.AccountType.SNMP, identity);
				
				// if the credentials are still null, then throw an exception, can't manage without them
				if (credentials == null) {
					
					log.error("Failed to set outlet name of pdu {0}, reason: failed to retreive SNMP credentials", ipAddress);
					throw new PluginApiPersistenceException("Unable to retrieve SNMP credentials");
				}
			}
			
			ApcDataCollector updater = new ApcDataCollector();
			
			// FIXME:
			// hard-coded product type value of "4"
			return updater.setOutletName(ipAddress, credentials, outletId, newName, Poller.RPDU2_PRODUCT);
		}
		catch(SnmpProtocolException spe)
		{
			// SNMP and host resolution failures are both turned into PluginApiActionException
			// carrying the original message. PluginApiPersistenceException from the factories
			// passes through unchanged.
			log.error("Set outlet name request failed, reason: {0}", spe.getLocalizedMessage());
			throw new PluginApiActionException(spe.getLocalizedMessage(), spe);
		}
		catch(java.net.UnknownHostException uhe)
		{
			log.error("Set outlet name request failed, reason: {0}", uhe.getLocalizedMessage());
			throw new PluginApiActionException(uhe.getLocalizedMessage(), uhe);
		}
		finally
		{
			ThreadLogger.popPrefix();
		}
	}
	
	/**
	 * Set the Name of a given environmental sensor
	 * @param identity  The identity of the target PDU device
	 * @param sensorType The type of the sensor to rename
	 * @param sensorId The Unique identifier within CC-NOC (this is not the agent's internal numerical id)
	 * @param sensorName The new name of the sensor.
	 * @return true if the agent reports the new name after the set, false otherwise
	 * @throws PluginApiPersistenceException  
	 * @throws PluginApiActionException
	 */
	public boolean setEnvironmentalSensorName(Identity identity, String sensorType, int sensorId, String sensorName) 
			throws PluginApiPersistenceException, PluginApiActionException {
		// Every exit after this push, including the thrown ones, goes through the finally at the
		// end of the method, which keeps the prefix stack balanced.
		ThreadLogger.pushPrefix(LOG4J_CATEGORY);
		
		ThreadLogger log = ThreadLogger.getLogger(MetaData.class);

		if (log.isDebugEnabled()) {
			log.debug("Attempting to set the environmental sensor id({0,Number}) name({1}), sensor type({2})", sensorId, sensorName, sensorType);
		}
		try {
		
			IdentityFactory idFactory = AbstractIdentityFactory.getInstance();
			String ipAddress = idFactory.getIpAddress(identity);
			String model = idFactory.getModelName(identity);
			
			// Get the credentials from the account factory
			AccountFactory actFactory = AbstractAccountFactory.getInstance();
			Credentials credentials = actFactory.getCredentials(AccountFactory.AccountType.SNMPV3, identity);
			
			if (credentials == null) {
				credentials = actFactory.getCredentials(AccountFactory.AccountType.SNMP, identity);
				
				if (credentials == null) {
					log.error("Failed to get the SNMPv3/SNMP credentials for {0}. Unable to preform the environmenal sensor renaming", ipAddress);
					// When both credential lookups come back empty this method returns false;
					// setOutletName throws PluginApiPersistenceException instead.
					return false;
				}
			}
			
			// contains() matches "AP88" anywhere in the model name, not only at the start. Those
			// models read and write names in the APC_PDU2 sensor table; every other model uses the
			// EMS probe configuration table.
			if (model.contains(MODEL_NAME_AP88XX_PREFIX)) {
				try {

					if (log.isTraceEnabled()) {
						log.trace("Contacting agent {0} for the tabular data at location {1}", ipAddress,
								Capabilities.APC_PDU2_ENV_SENSOR_NAME);
					}

					// Get all of the sensor names in one pass
					List<VariableBinding[]> names = getSnmpUtils().collectTabularDataAllRows(ipAddress, credentials,
							new OID[] { Capabilities.APC_PDU2_ENV_SENSOR_NAME });

					if (log.isDebugEnabled()) {
						if (names != null) {
							log.debug("There were {0,Number} rows of tabular data at OID({1})", names.size(),
									Capabilities.APC_PDU2_ENV_SENSOR_NAME);
						}
					}
					
					if ((names != null) && (!(names.isEmpty()))) {

						// CC-NOC ids start at 1 and the agent table indices start at 0
						// if the CC-NOC sensor id is greater than the number of rows retrieved, fail
						if (sensorId <= names.size()) {

							// sensorId is a one-based position in the returned row list, so
							// sensorId 3 selects the third row, names.get(2), whatever the agent's
							// own index for that row is.
							OID instance = names.get(sensorId-1)[0].getOid();
							OctetString newName = new OctetString(sensorName);

							// invoke the set
							if (log.isTraceEnabled()) {
								log.trace("Invoking SNMP SET on target({0}) using OID({1}) with the value \"{2}\"", ipAddress, instance, newName);
							}
							getSnmpUtils().setOidValue(ipAddress, credentials, instance, newName);

							// pause a moment
							try {
								// A short pause between the SET and the verifying GET. An
								// interrupt logs a warning and is kept for the caller, and the
								// verification still runs.
								Thread.sleep(500);
							} catch (InterruptedException e) {
								log.warn("Thread interrupted during sleep between set and get operations");
								Thread.currentThread().interrupt();
							}

							//validate the name was set
							if (log.isTraceEnabled()) {
								log.trace("Contacting the agent at {0} to verify that the name has changed at instance {1}", ipAddress, instance);
							}

							Variable var = getSnmpUtils().getOidValue(ipAddress, credentials, instance, instance.size());

							if (var != null) {
								if (log.isTraceEnabled()) {
									log.trace("Validation response: isOctetString? {0}, Syntax: {2,Number}, Value \"{1}\"",
											(var.getSyntax() == SMIConstants.SYNTAX_OCTET_STRING), var.toString(),
											var.getSyntax());
								}								
								// OctetString equality compares the bytes exactly, so this only
								// accepts an exact echo of the requested name.
								if (var.equals(newName)) {
									return true;
								} else {
									// There may be padding of white-space on the return string
									if (log.isTraceEnabled()) {
										log.trace("The resulting octet string did not validate, attempting padding validation if the return variable is an octet string");
										log.trace("The returned variable is type {1} ({0,Number}) with a value of \"{2}\"", var.getSyntax(), var.getSyntaxString(), var.toString());
									}
									if (var.getSyntax() == SMIConstants.SYNTAX_OCTET_STRING) {
										OctetString varos = (OctetString) var;
										// The agent may report the name padded to a fixed width.
										// Only trailing spaces are accepted: a reported "Temp   "
										// matches a requested "Temp" by building "Temp" plus 3
										// spaces. Any other difference, or a non-string value,
										// falls through to false.
										if (varos.length() > newName.length()) {
											StringBuilder oss = new StringBuilder(varos.length()).append(newName.toString());
											for (int i=newName.length(),j=varos.length();i<j;++i) {
												oss.append(' ');
											}
											if (var.equals(new OctetString(oss.toString()))) {
												return true;
											} // else ... fall through
										} // else ... fall through
									} // else ... fall through
									log.warn("Attempted to set the environmental sensor name for {0} with sensorId({1,Number}) which corresponds to OID({2}); requested name \"{3}\" but the agent is reporting \"{4}\"",
											ipAddress, sensorId, instance, sensorName, var);
									return false;
								}

							} else {
								log.warn("Attempted to set the environmental sensor name for {0} with sensorId({1}) which corresponds to OID({2}); the validation request returned a null value", ipAddress, sensorId, instance);
								return false;
							}

						} else {
							log.warn("The sensorId({0,Number}) is larger than the number of sensor retreived from the target {1}",
									sensorId, ipAddress);
							return false;
						}

					} else {
						log.warn("The agent({0}) did not return any tabular data at address {1}", ipAddress, Capabilities.APC_EMS_PROBE_CONFIG_PROBE_NAME);
						return false;
					}
				
				} catch (SnmpProtocolException ex) {
					if (log.isDebugEnabled()) {
						log.debug("An error occurred setting the sensor name for {0}, error: {1}", ipAddress, ex.getMessage());
					}
					// translate SNMP errors into readable messages
					throw new PluginApiActionException(SnmpErrorUtils.getI18nMessage(ex.getMessage()).getMessage(), ex);
				} catch (java.net.UnknownHostException ex) {
					if (log.isDebugEnabled()) {
						log.debug("An error occurred setting the sensor name for {0}, error: {1}", ipAddress, ex.getMessage());
					}
					throw new PluginApiActionException(ex.getMessage(), ex);
				}
			} else {
	
				try {

					if (log.isTraceEnabled()) {
						log.trace("Contacting agent {0} for the tabular data at location {1}", ipAddress,
								Capabilities.APC_EMS_PROBE_CONFIG_PROBE_NAME);
					}

					// Get all of the sensor names in one pass
					List<VariableBinding[]> names = getSnmpUtils().collectTabularDataAllRows(ipAddress, credentials,
							new OID[] { Capabilities.APC_EMS_PROBE_CONFIG_PROBE_NAME });

					if (log.isDebugEnabled()) {
						if (names != null) {
							log.debug("There were {0,Number} rows of tabular data at OID({1})", names.size(),
									Capabilities.APC_EMS_PROBE_CONFIG_PROBE_NAME);
						}
					}
					
					if ((names != null) && (!(names.isEmpty()))) {

						// if the CC-NOC sensor id is greater than the number of rows retrieved, fail
						if (sensorId <= names.size()) {
							
							// This is the same one-based row selection as the AP88 branch.
							// sensorId 1 maps to names.get(0).
							OID instance = names.get(sensorId-1)[0].getOid();
							OctetString newName = new OctetString(sensorName);

							// invoke the set
							if (log.isTraceEnabled()) {
								log.trace("Invoking SNMP SET on target({0}) using OID({1}) with the value \"{2}\"", ipAddress, instance, newName);
							}
							getSnmpUtils().setOidValue(ipAddress, credentials, instance, newName);

							// pause a moment
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								log.warn("Thread interrupted during sleep between set and get operations");
								Thread.currentThread().interrupt();
							}

							//validate the name was set
							if (log.isTraceEnabled()) {
								log.trace("Contacting the agent at {0} to verify that the name has changed at instance {1}", ipAddress, instance);
							}

							Variable var = getSnmpUtils().getOidValue(ipAddress, credentials, instance, instance.size());

							if (var != null) {
								if (log.isTraceEnabled()) {
									log.trace("Validation response: isOctetString? {0}, Syntax: {2,Number}, Value \"{1}\"",
											(var.getSyntax() == SMIConstants.SYNTAX_OCTET_STRING), var.toString(),
											var.getSyntax());
								}								
								if (var.equals(newName)) {
									return true;
								} else {
									// There may be padding of white-space on the return string
									if (log.isTraceEnabled()) {
										log.trace("The resulting octet string did not validate, attempting padding validation if the return variable is an octet string");
										log.trace("The returned variable is type {1} ({0,Number}) with a value of \"{2}\"", var.getSyntax(), var.getSyntaxString(), var.toString());
									}
									if (var.getSyntax() == SMIConstants.SYNTAX_OCTET_STRING) {
										OctetString varos = (OctetString) var;
										if (varos.length() > newName.length()) {
											StringBuilder oss = new StringBuilder(varos.length()).append(newName.toString());
											for (int i=newName.length(),j=varos.length();i<j;++i) {
												oss.append(' ');
											}
											if (var.equals(new OctetString(oss.toString()))) {
												return true;
											} // else ... fall through
										} // else ... fall through
									} // else ... fall through
									log.warn("Attempted to set the environmental sensor name for {0} with sensorId({1,Number}) which corresponds to OID({2}); requested name \"{3}\" but the agent is reporting \"{4}\"",
											ipAddress, sensorId, instance, sensorName, var);
								}

							} else {
								log.warn("Attempted to set the environmental sensor name for {0} with sensorId({1}) which corresponds to OID({2}); the validation request returned a null value", ipAddress, sensorId, instance);
							}

						} else {
							log.warn("The sensorId({0,Number}) is larger than the number of sensor retreived from the target {1}",
									sensorId, ipAddress);
						}

					} else {
						log.warn("The agent({0}) did not return any tabular data at address {1}", ipAddress, Capabilities.APC_EMS_PROBE_CONFIG_PROBE_NAME);
					}
					// Every failed path in this branch only logs and reaches this single false;
					// success has already returned true above.
					return false;
				
				} catch (SnmpProtocolException ex) {
					if (log.isDebugEnabled()) {
						log.debug("An error occurred setting the sensor name for {0}, error: {1}", ipAddress, ex.getMessage());
					}
					// translate SNMP errors into readable messages
					throw new PluginApiActionException(SnmpErrorUtils.getI18nMessage(ex.getMessage()).getMessage(), ex);
				} catch (java.net.UnknownHostException ex) {
					if (log.isDebugEnabled()) {
						log.debug("An error occurred setting the sensor name for {0}, error: {1}", ipAddress, ex.getMessage());
					}
					throw new PluginApiActionException(ex.getMessage(), ex);
				}

			}
		} finally {
			ThreadLogger.popPrefix();
		}
	}
}
