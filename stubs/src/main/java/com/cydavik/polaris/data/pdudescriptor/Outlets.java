// Stand-in for the Polaris server's plug-in API: the PDU descriptor data the plug-in builds and fills.
package com.cydavik.polaris.data.pdudescriptor;

import java.util.ArrayList;
import java.util.List;

public class Outlets {
	private List<Outlet> outlet = new ArrayList<Outlet>();

	public List<Outlet> getOutlet() { return outlet; }
	public Outlet getOutlet(int index) { return outlet.get(index); }
	public int getOutletCount() { return outlet.size(); }
	public void addOutlet(Outlet o) { outlet.add(o); }
}
