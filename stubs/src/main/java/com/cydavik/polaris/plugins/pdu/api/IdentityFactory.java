// Stand-in for the Polaris server's plug-in API: what the server knows of each registered PDU.
package com.cydavik.polaris.plugins.pdu.api;

import com.cydavik.polaris.plugins.pdu.api.data.Identity;

public interface IdentityFactory {

	String getIpAddress(Identity identity);

	String getModelName(Identity identity);

	Integer getProxyIndex(Identity identity);

	/**
	 * @return the PDU registered at that address and proxy index (null: registered without one),
	 * or null where there is none
	 */
	Identity getIdentity(String ipAddress, Integer proxyIndex);
}
