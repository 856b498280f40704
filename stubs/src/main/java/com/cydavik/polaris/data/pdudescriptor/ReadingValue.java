// Stand-in for the Polaris server's plug-in API: the PDU descriptor data the plug-in builds and fills.
package com.cydavik.polaris.data.pdudescriptor;

public class ReadingValue {
	private double value;

	public double getValue() { return value; }
	public void setValue(double value) { this.value = value; }
}
