// Stand-in for the Polaris server's plug-in API: where the plug-in finds a PDU's credentials.
package com.cydavik.polaris.plugins.pdu.api;

import com.cydavik.polaris.plugins.pdu.api.data.Credentials;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;

public interface AccountFactory {

	enum AccountType { SNMP, SNMPV3 }

	/**
	 * @return the PDU's credentials of that type, or null where it has none
	 */
	Credentials getCredentials(AccountType type, Identity identity) throws PluginApiPersistenceException;
}
