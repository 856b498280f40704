// Stand-in for the Polaris server's plug-in API: the PDU descriptor data the plug-in builds and fills.
package com.cydavik.polaris.data.pdudescriptor;

import java.util.ArrayList;
import java.util.List;

public class CircuitBreakers {
	private List<CircuitBreaker> circuitBreaker = new ArrayList<CircuitBreaker>();

	public List<CircuitBreaker> getCircuitBreaker() { return circuitBreaker; }
	public void addCircuitBreaker(CircuitBreaker breaker) { circuitBreaker.add(breaker); }
}
