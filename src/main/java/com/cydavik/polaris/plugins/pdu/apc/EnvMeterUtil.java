package com.cydavik.polaris.plugins.pdu.apc;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.polaris.data.pdudescriptor.EnvironmentalProbe;
import com.cydavik.polaris.data.pdudescriptor.EnvironmentalProbeMeters;
import com.cydavik.polaris.data.pdudescriptor.EnvironmentalProbes;
import com.cydavik.polaris.data.pdudescriptor.HumidityMeter;
import com.cydavik.polaris.data.pdudescriptor.PduDescriptor;
import com.cydavik.polaris.data.pdudescriptor.ReadingValue;
import com.cydavik.polaris.data.pdudescriptor.TemperatureMeter;

import java.util.List;

/**
 * Builds the probe structure of a PduDescriptor from EnvMeterEntry lists and later fills readings
 * into it.
 */
class EnvMeterUtil {
	
	
	/**
	 * Creates one EnvironmentalProbe per entry, in list order, and replaces the descriptor's
	 * probes. Null input or an empty list leaves the descriptor unchanged.
	 */
	public void addEnvMeters(PduDescriptor pduDescriptor, List<EnvMeterEntry> envMeterEntries){
		ThreadLogger log = ThreadLogger.getLogger(getClass());
		
		if(envMeterEntries == null || pduDescriptor == null){
			/*
			 * Nothing to do here.
			 */
			return;
		}
		
		if(envMeterEntries.size() > 0){
			
			if (log.isDebugEnabled()) {
				log.debug("envMeterEntries Number = "
						+ envMeterEntries.size());
			}
			EnvironmentalProbes probes = new EnvironmentalProbes();
			
			for (EnvMeterEntry envMeterEntry : envMeterEntries) {


				// An entry reporting neither sensor type still gets a probe, with an empty meters
				// object.
				EnvironmentalProbeMeters envProbeMeter = new EnvironmentalProbeMeters();
				
				if(envMeterEntry.isTempSensor()){
					TemperatureMeter temperatureMeter = new TemperatureMeter();
					// This is the number of decimal digits in the
					// representative value.
					// Depending upon the type of sensor it can be set to 1 or 0.
					temperatureMeter.setDecimalDigits(1);
					envProbeMeter.setTemperatureMeter(temperatureMeter);
					if (log.isDebugEnabled())
						log.debug("Added Temp EnvMeterEntry");
				}
				
				
				if(envMeterEntry.isHumiditySensor()){
					HumidityMeter humidityMeter = new HumidityMeter();
					// This is the number of decimal digits in the representative
					// value.
					// Depending upon the type of sensor it can be set to 1 or 0.
					humidityMeter.setDecimalDigits(0);
					envProbeMeter.setHumidityMeter(humidityMeter);
					if (log.isDebugEnabled())
						log.debug("Added Humidity EnvMeterEntry");
				}
				
					
					/*
					 * Add one env probe
					 */
					
					EnvironmentalProbe envProbe = new EnvironmentalProbe();
					envProbe.setOrdinal(envMeterEntry.getOrdinal());
					envProbe.setName(envMeterEntry.getName());
					envProbe.setLabel(envMeterEntry.getIdentifier());
					envProbe.setMeters(envProbeMeter);
					probes.addEnvironmentalProbe(envProbe);
					log.info("Successfully added env probe");
				}
			
			/*
			 * Add the EnvironmentalProbes object to the PduDescriptor object
			 */
			
			pduDescriptor.setEnvironmentalProbes(probes);
			}
	}
    
	
	/**
	 * Populate the pdu descriptor with the environment meter info. 
	 * The meter entries order should match the probe order in the descriptor.
	 * @param pduDescriptor:Pdu descriptor
	 * @param meterEntries:meter entries
	 */
	public void populateEnvMeterInfo(PduDescriptor pduDescriptor, List<EnvMeterEntry> meterEntries) {
		// Matches entries to probes by list position, not by ordinal, so entries must come in the
		// order used when the probes were built. meterEntries must not be null, and the descriptor
		// needs at least as many probes as there are entries.
		ThreadLogger log = ThreadLogger.getLogger(getClass());

		if (log.isDebugEnabled())
			log.debug("populateEnvMeterInfo: meterEntries.size="
					+ meterEntries.size());
		
		/*
		 * First get the environmental probes object from the descriptor.
		 */
		EnvironmentalProbes probes = pduDescriptor.getEnvironmentalProbes();
	    if (probes == null) {
	        // nothing to add
	    	 if (log.isDebugEnabled())
	            log.debug("populateEnvMeterInfo: pdu descriptor contains no EnvironmentalProbe elements, returning.");
	        return;
	    }
	    
	    /*
	     * Iterate through the envMeterEntries and let the index increase
	     * when we iterate through the meter entries.
	     * Get the corresponding probes from the descriptor and update the 
	     * Meters associated with the probes object.
	     */
	    int probeIndex = 0;
	    for (EnvMeterEntry envMeterEntry : meterEntries) {
	    	
	    		/*
	    		 * Get the corresponding index probe object from the descriptor and
	    		 * fill out the probe information
	    		 */
	    		EnvironmentalProbe  probe = probes.getEnvironmentalProbe(probeIndex);
	    		
				// Overwrites the probe's ordinal, name and label with the current entry's values
				// on every call.
				probe.setOrdinal(envMeterEntry.getOrdinal());
				probe.setName(envMeterEntry.getName());
				probe.setLabel(envMeterEntry.getIdentifier());
				if (log.isDebugEnabled())
					log.debug("Probe Name " + probe.getName() + "Probe Label" + probe.getLabel());
				
				/*
				 * Let's fill the meter information
				 */
				
				EnvironmentalProbeMeters envMeters = 	probe.getMeters();
				/*
				 * Add meter
				 */
				
				if(envMeters.getHumidityMeter()!= null && envMeterEntry.isHumiditySensor()){
					// A reading is added only when the descriptor holds this meter and the entry
					// still reports that sensor type; otherwise the meter keeps its previous
					// state.
					if (log.isDebugEnabled())
						log.debug("Populating Humidity Meter");
					
					HumidityMeter humidityMeter = envMeters.getHumidityMeter();
							
					ReadingValue rValue = new ReadingValue();
					rValue.setValue(envMeterEntry.getHumidity());
					
					humidityMeter.addReadingValues(rValue);
					humidityMeter.setAvailable(true);
				}
				
				/*
				 * Add meter
				 */
				
				if(envMeters.getTemperatureMeter() != null && envMeterEntry.isTempSensor()){
					if (log.isDebugEnabled()) 
						log.debug("Populating Temp Meter");
					TemperatureMeter  tempMeter = envMeters.getTemperatureMeter();
					ReadingValue rValue = new ReadingValue();
					rValue.setValue(envMeterEntry.getTemp());
					tempMeter.addReadingValues(rValue);
					tempMeter.setAvailable(true);
				}
				// Advances for every entry, even one that filled no meter, so later entries stay
				// aligned with their probes.
				probeIndex++;
			
	    }
	}
	
}
