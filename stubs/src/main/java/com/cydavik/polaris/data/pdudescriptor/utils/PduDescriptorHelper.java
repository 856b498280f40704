// Stand-in for the Polaris server's plug-in API: the PDU descriptor data the plug-in builds and fills.
package com.cydavik.polaris.data.pdudescriptor.utils;

import com.cydavik.polaris.data.pdudescriptor.CurrentMeter;
import com.cydavik.polaris.data.pdudescriptor.InletPole;
import com.cydavik.polaris.data.pdudescriptor.VoltageMeter;
import com.cydavik.polaris.data.pdudescriptor.types.LineIdentifiers;
import com.cydavik.polaris.data.pdudescriptor.types.PoleLabel;

public class PduDescriptorHelper {

	/**
	 * Pole n (1 to 3) on line Ln.
	 */
	public static InletPole createInletPole(int n) {
		return createInletPole(n, PoleLabel.values()[n - 1], LineIdentifiers.values()[n - 1]);
	}

	public static InletPole createInletPole(int n, PoleLabel label, LineIdentifiers line) {
		InletPole pole = new InletPole();
		pole.setOrdinal(n);
		pole.setLabel(label);
		pole.setLine(line);
		return pole;
	}

	public static CurrentMeter createCurrentMeter() {
		CurrentMeter meter = new CurrentMeter();
		meter.setDecimalDigits(2);
		return meter;
	}

	public static VoltageMeter createVoltageMeter() {
		VoltageMeter meter = new VoltageMeter();
		meter.setDecimalDigits(0);
		return meter;
	}
}
