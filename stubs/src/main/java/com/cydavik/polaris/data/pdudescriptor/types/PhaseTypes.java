// Stand-in for the Polaris server's plug-in API: a descriptor value type.
package com.cydavik.polaris.data.pdudescriptor.types;

public enum PhaseTypes {
	SINGLE_PHASE, SPLIT_PHASE, THREE_PHASE
}
