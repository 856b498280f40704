// Stand-in for the Polaris server's plug-in API: the PDU descriptor data the plug-in builds and fills.
package com.cydavik.polaris.data.pdudescriptor;

public class CircuitBreakerMeters {
	private CurrentMeter currentMeter;

	public CurrentMeter getCurrentMeter() { return currentMeter; }
	public void setCurrentMeter(CurrentMeter currentMeter) { this.currentMeter = currentMeter; }
}
