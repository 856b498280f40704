// Stand-in for the Polaris server's plug-in API: the PDU descriptor data the plug-in builds and fills.
package com.cydavik.polaris.data.pdudescriptor;

import java.util.ArrayList;
import java.util.List;

public class Inlets {
	private List<Inlet> inlet = new ArrayList<Inlet>();

	public List<Inlet> getInlet() { return inlet; }
	public void addInlet(Inlet i) { inlet.add(i); }
}
