// Stand-in for the Polaris server's plug-in API: the PDU descriptor data the plug-in builds and fills.
package com.cydavik.polaris.data.pdudescriptor;

public class EnvironmentalProbeMeters {
	private TemperatureMeter temperatureMeter;
	private HumidityMeter humidityMeter;

	public TemperatureMeter getTemperatureMeter() { return temperatureMeter; }
	public void setTemperatureMeter(TemperatureMeter meter) { this.temperatureMeter = meter; }
	public HumidityMeter getHumidityMeter() { return humidityMeter; }
	public void setHumidityMeter(HumidityMeter meter) { this.humidityMeter = meter; }
}
