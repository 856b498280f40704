// Stand-in for the Polaris server: its registry of PDUs, kept in memory.
package stubs;

import com.cydavik.polaris.plugins.pdu.api.AbstractIdentityFactory;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * PDUs registered with address, proxy index and model; each gets its own handle.
 */
public class InMemoryIdentityFactory extends AbstractIdentityFactory {

	private static class Registration {
		Identity m_identity;
		String m_ipAddress;
		Integer m_proxyIndex;
		String m_modelName;
	}

	private final List<Registration> m_registrations = new ArrayList<Registration>();

	public synchronized Identity register(String ipAddress, Integer proxyIndex, String modelName) {
		Registration r = new Registration();
		r.m_identity = new Identity(m_registrations.size() + 1);
		r.m_ipAddress = ipAddress;
		r.m_proxyIndex = proxyIndex;
		r.m_modelName = modelName;
		m_registrations.add(r);
		return r.m_identity;
	}

	public synchronized void setModelName(Identity identity, String modelName) {
		find(identity).m_modelName = modelName;
	}

	@Override
	public synchronized String getIpAddress(Identity identity) {
		Registration r = find(identity);
		return r == null ? null : r.m_ipAddress;
	}

	@Override
	public synchronized String getModelName(Identity identity) {
		Registration r = find(identity);
		return r == null ? null : r.m_modelName;
	}

	@Override
	public synchronized Integer getProxyIndex(Identity identity) {
		Registration r = find(identity);
		return r == null ? null : r.m_proxyIndex;
	}

	@Override
	public synchronized Identity getIdentity(String ipAddress, Integer proxyIndex) {
		for (Registration r : m_registrations) {
			if (r.m_ipAddress.equals(ipAddress) && Objects.equals(r.m_proxyIndex, proxyIndex)) {
				return r.m_identity;
			}
		}
		return null;
	}

	private Registration find(Identity identity) {
		for (Registration r : m_registrations) {
			if (r.m_identity.getPduHandle() == identity.getPduHandle()) {
				return r;
			}
		}
		return null;
	}
}
