// Stand-in for the Polaris server: its account store, answering from a setting.
package stubs;

import com.cydavik.polaris.plugins.pdu.api.AbstractAccountFactory;
import com.cydavik.polaris.plugins.pdu.api.data.Credentials;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;

/**
 * SNMPv1/v2c credentials whose user name is the community of the setting polaris.snmp.community
 * (default public; empty gives none); never SNMPv3 credentials.
 */
public class SettingsAccountFactory extends AbstractAccountFactory {

	@Override
	public Credentials getCredentials(AccountType type, Identity identity) {
		String community = System.getProperty("polaris.snmp.community", "public");
		if (type != AccountType.SNMP || community.isEmpty()) {
			return null;
		}
		return new Credentials(community);
	}
}
