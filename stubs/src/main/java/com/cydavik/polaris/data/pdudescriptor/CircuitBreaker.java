// Stand-in for the Polaris server's plug-in API: the PDU descriptor data the plug-in builds and fills.
package com.cydavik.polaris.data.pdudescriptor;

import com.cydavik.polaris.data.pdudescriptor.types.CircuitBreakerType;

public class CircuitBreaker {
	private int ordinal;
	private String label;
	private CircuitBreakerType type;
	private CircuitBreakerMeters meters;

	public int getOrdinal() { return ordinal; }
	public void setOrdinal(int ordinal) { this.ordinal = ordinal; }
	public void setLabel(String label) { this.label = label; }
	public void setType(CircuitBreakerType type) { this.type = type; }
	public CircuitBreakerMeters getMeters() { return meters; }
	public void setMeters(CircuitBreakerMeters meters) { this.meters = meters; }
}
