// Stand-in for the Polaris server: its descriptor store, keeping each model's XML.
package stubs;

import com.cydavik.polaris.data.pdudescriptor.Inlet;
import com.cydavik.polaris.data.pdudescriptor.InletPole;
import com.cydavik.polaris.data.pdudescriptor.PduDescriptor;
import com.cydavik.polaris.data.pdudescriptor.types.LineIdentifiers;
import com.cydavik.polaris.data.pdudescriptor.types.PhaseTypes;
import com.cydavik.polaris.plugins.pdu.api.AbstractPduDescriptorFactory;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each model's descriptor XML and unmarshals a fresh descriptor on every get, so no two
 * callers share one.
 */
public class XmlPduDescriptorFactory extends AbstractPduDescriptorFactory {

	private final Map<String, byte[]> m_xmlByModel = new HashMap<String, byte[]>();

	@Override
	public synchronized PduDescriptor getCachedStaticPduDescriptor(String modelName) {
		byte[] xml = m_xmlByModel.get(modelName);
		return xml == null ? null : unmarshal(xml);
	}

	@Override
	public synchronized PduDescriptor updateStaticPduDescriptorCacheFromStream(String modelName, InputStream stream) {
		try (InputStream in = stream) {
			byte[] xml = in.readAllBytes();
			m_xmlByModel.put(modelName, xml);
			return unmarshal(xml);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * One L1-L3 pole gives single phase, two split phase, three three-phase; none gives null.
	 */
	@Override
	public PhaseTypes determinePhaseTypeFromInletInfo(PduDescriptor pduDescriptor) {
		int lines = 0;
		if (pduDescriptor.getInlets() != null) {
			for (Inlet inlet : pduDescriptor.getInlets().getInlet()) {
				if (inlet.getPoles() != null) {
					for (InletPole pole : inlet.getPoles().getPole()) {
						if (pole.getLine() == LineIdentifiers.L1 || pole.getLine() == LineIdentifiers.L2
								|| pole.getLine() == LineIdentifiers.L3) {
							lines++;
						}
					}
				}
			}
		}
		return lines == 0 ? null : PhaseTypes.values()[Math.min(lines, 3) - 1];
	}

	private static PduDescriptor unmarshal(byte[] xml) {
		try {
			return (PduDescriptor) JAXBContext.newInstance(PduDescriptor.class).createUnmarshaller()
					.unmarshal(new ByteArrayInputStream(xml));
		} catch (JAXBException e) {
			throw new IllegalStateException("Invalid PDU descriptor XML", e);
		}
	}
}
