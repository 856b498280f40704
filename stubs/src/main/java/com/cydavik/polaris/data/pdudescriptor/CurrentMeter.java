// Stand-in for the Polaris server's plug-in API: the PDU descriptor data the plug-in builds and fills.
package com.cydavik.polaris.data.pdudescriptor;

public class CurrentMeter extends Meter {
}
