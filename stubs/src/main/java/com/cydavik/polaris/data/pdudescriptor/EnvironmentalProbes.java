// Stand-in for the Polaris server's plug-in API: the PDU descriptor data the plug-in builds and fills.
package com.cydavik.polaris.data.pdudescriptor;

import java.util.ArrayList;
import java.util.List;

public class EnvironmentalProbes {
	private List<EnvironmentalProbe> environmentalProbe = new ArrayList<EnvironmentalProbe>();

	public EnvironmentalProbe getEnvironmentalProbe(int index) { return environmentalProbe.get(index); }
	public void addEnvironmentalProbe(EnvironmentalProbe probe) { environmentalProbe.add(probe); }
}
