// Stand-in for the Polaris server's plug-in API: the PDU descriptor data the plug-in builds and fills.
package com.cydavik.polaris.data.pdudescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * A reading source; the poll adds one ReadingValue per reading and marks the meter available.
 */
public class Meter {
	private boolean available;
	private Integer decimalDigits;
	private List<ReadingValue> readingValues = new ArrayList<ReadingValue>();

	public void setAvailable(boolean available) { this.available = available; }
	public void setDecimalDigits(Integer decimalDigits) { this.decimalDigits = decimalDigits; }
	public List<ReadingValue> getReadingValues() { return readingValues; }
	public void addReadingValues(ReadingValue value) { readingValues.add(value); }
}
