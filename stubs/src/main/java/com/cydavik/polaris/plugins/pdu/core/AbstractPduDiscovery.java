// Stand-in for the Polaris server's plug-in API: what a plug-in's discovery offers the server.
package com.cydavik.polaris.plugins.pdu.core;

import com.cydavik.polaris.plugins.pdu.api.data.DiscoverResults;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;

public abstract class AbstractPduDiscovery {

	public abstract boolean requiresSnmpProtocol();

	public abstract boolean supportsSystemObjectId(String sysObjectId);

	public abstract DiscoverResults discover(Identity identity, String sysObjectId);
}
