// Stand-in for the Polaris server's plug-in API: the PDU descriptor data the plug-in builds and fills.
package com.cydavik.polaris.data.pdudescriptor;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;

@XmlRootElement
public class PduDescriptor {
	private Unit unit;
	private Date pollTime;
	private Inlets inlets;
	private Outlets outlets;
	private CircuitBreakers circuitBreakers;
	private EnvironmentalProbes environmentalProbes;

	public Unit getUnit() { return unit; }
	public void setPollTime(Date pollTime) { this.pollTime = pollTime; }
	public Inlets getInlets() { return inlets; }
	public void setInlets(Inlets inlets) { this.inlets = inlets; }
	public Outlets getOutlets() { return outlets; }
	public void setOutlets(Outlets outlets) { this.outlets = outlets; }
	public CircuitBreakers getCircuitBreakers() { return circuitBreakers; }
	public void setCircuitBreakers(CircuitBreakers breakers) { this.circuitBreakers = breakers; }
	public EnvironmentalProbes getEnvironmentalProbes() { return environmentalProbes; }
	public void setEnvironmentalProbes(EnvironmentalProbes probes) { this.environmentalProbes = probes; }
}
