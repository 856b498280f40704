// Stand-in for the Polaris server's plug-in API: the PDU descriptor data the plug-in builds and fills.
package com.cydavik.polaris.data.pdudescriptor;

import java.util.ArrayList;
import java.util.List;

public class InletPoles {
	private List<InletPole> pole = new ArrayList<InletPole>();

	public List<InletPole> getPole() { return pole; }
	public void addPole(InletPole p) { pole.add(p); }
}
