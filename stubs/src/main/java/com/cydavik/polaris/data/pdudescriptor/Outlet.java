// Stand-in for the Polaris server's plug-in API: the PDU descriptor data the plug-in builds and fills.
package com.cydavik.polaris.data.pdudescriptor;

import com.cydavik.polaris.data.pdudescriptor.types.OutletType;

public class Outlet {
	private int ordinal;
	private String label;
	private String name;
	private OutletType type;
	private OutletSensors sensors;

	public int getOrdinal() { return ordinal; }
	public void setOrdinal(int ordinal) { this.ordinal = ordinal; }
	public String getLabel() { return label; }
	public void setLabel(String label) { this.label = label; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public void setType(OutletType type) { this.type = type; }
	public OutletSensors getSensors() { return sensors; }
	public void setSensors(OutletSensors sensors) { this.sensors = sensors; }
}
