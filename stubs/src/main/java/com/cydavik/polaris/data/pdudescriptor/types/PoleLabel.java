// Stand-in for the Polaris server's plug-in API: a descriptor value type.
package com.cydavik.polaris.data.pdudescriptor.types;

public enum PoleLabel {
	L1, L2, L3, GND
}
