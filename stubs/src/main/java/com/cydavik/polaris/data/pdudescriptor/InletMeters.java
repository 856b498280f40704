// Stand-in for the Polaris server's plug-in API: the PDU descriptor data the plug-in builds and fills.
package com.cydavik.polaris.data.pdudescriptor;

public class InletMeters {
	private ActivePowerMeter activePowerMeter;
	private ApparentPowerMeter apparentPowerMeter;
	private PowerFactorMeter powerFactorMeter;

	public ActivePowerMeter getActivePowerMeter() { return activePowerMeter; }
	public void setActivePowerMeter(ActivePowerMeter meter) { this.activePowerMeter = meter; }
	public ApparentPowerMeter getApparentPowerMeter() { return apparentPowerMeter; }
	public void setApparentPowerMeter(ApparentPowerMeter meter) { this.apparentPowerMeter = meter; }
	public PowerFactorMeter getPowerFactorMeter() { return powerFactorMeter; }
	public void setPowerFactorMeter(PowerFactorMeter meter) { this.powerFactorMeter = meter; }
}
