// Stand-in for the Polaris server's plug-in API: the event model that traps are turned into.
package com.cydavik.polaris.data.db.event;

public class EventConstants {

	public enum ParamKey {
		pduName, outletLabel, outletName, externalSensorNumber, cbLabel, lineLabel
	}

	/**
	 * Event configurations; each has its own config id.
	 */
	public enum Name {
		outletPowerOn, outletPowerOff,
		inletOverCurrentCritical, inletOverCurrentCriticalClear,
		inletOverCurrentWarning, inletOverCurrentWarningClear,
		inletUnderCurrentWarning, inletUnderCurrentWarningClear,
		cbOverCurrentCritical, cbOverCurrentCriticalClear,
		cbOverCurrentWarning, cbOverCurrentWarningClear,
		cbUnderCurrentWarning, cbUnderCurrentWarningClear,
		envOverTemperatureCritical, envOverTemperatureCriticalClear,
		envOverTemperatureWarning, envOverTemperatureWarningClear,
		envUnderTemperatureCritical, envUnderTemperatureCriticalClear,
		envUnderTemperatureWarning, envUnderTemperatureWarningClear,
		envOverHumidityCritical, envOverHumidityCriticalClear,
		envOverHumidityWarning, envOverHumidityWarningClear,
		envUnderHumidityCritical, envUnderHumidityCriticalClear,
		envUnderHumidityWarning, envUnderHumidityWarningClear;

		public int getConfigId() {
			return ordinal() + 1;
		}
	}
}
