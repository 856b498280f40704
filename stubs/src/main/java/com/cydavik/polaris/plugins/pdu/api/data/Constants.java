// Stand-in for the Polaris server's plug-in API.
package com.cydavik.polaris.plugins.pdu.api.data;

public class Constants {

	public enum DiscoverStatusEnum { Success, Failed, Failed_NoCredentials }

	public enum PollStatusEnum { Unknown, Success, Failed, Failed_NoCredentials }
}
