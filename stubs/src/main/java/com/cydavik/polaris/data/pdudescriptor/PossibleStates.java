// Stand-in for the Polaris server's plug-in API: the PDU descriptor data the plug-in builds and fills.
package com.cydavik.polaris.data.pdudescriptor;

import java.util.ArrayList;
import java.util.List;

public class PossibleStates {
	private List<String> possibleState = new ArrayList<String>();

	public void addPossibleState(String state) { possibleState.add(state); }
}
