// Stand-in for the Polaris server's plug-in API: the server's store of static PDU descriptors.
package com.cydavik.polaris.plugins.pdu.api;

import com.cydavik.polaris.data.pdudescriptor.PduDescriptor;
import com.cydavik.polaris.data.pdudescriptor.types.PhaseTypes;

import java.io.InputStream;

public interface PduDescriptorFactory {

	/**
	 * @return a descriptor of its own for the model, or null where none is cached
	 */
	PduDescriptor getCachedStaticPduDescriptor(String modelName);

	/**
	 * Caches the descriptor XML read from the stream under the model name and returns it.
	 */
	PduDescriptor updateStaticPduDescriptorCacheFromStream(String modelName, InputStream xml);

	PhaseTypes determinePhaseTypeFromInletInfo(PduDescriptor pduDescriptor);
}
