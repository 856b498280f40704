/*
 * Mutable holder for one environmental sensor's fields: monitor index, ordinal, identifier, name,
 * temperature, humidity and reading time, all filled in through setters.
 */
package com.cydavik.polaris.plugins.pdu.apc;

import java.util.Date;

class EnvMeterEntry {
	int      m_envMonitorIndex;       
	int 	 m_ordinal;
	String	 m_sensorId;
	String	 m_sensorName;
	double	 m_temp;
	double 	 m_humidity;
	Date	 m_readingTime;
	
	/* Constructor */
	public EnvMeterEntry() {
		// -1 marks each numeric field unset; isTempSensor and isHumiditySensor test for exactly
		// that value, so an entry counts as a temperature or humidity sensor only once the
		// matching setter stored something other than -1.
		m_envMonitorIndex = -1;
		m_ordinal = -1;
		m_sensorId = null;
		m_sensorName = null;
		m_temp = -1;
		m_humidity = -1;
		m_readingTime  = null;
	}
	
	public void setEnvMonitorIndex(int index){
		m_envMonitorIndex = index;
	}
	
	public boolean isTempSensor( ) {
			
		// The comparison is exact floating-point equality with -1.
		if ( m_temp != -1) {
			return true;
		}
		return false;		
	}

	public boolean isHumiditySensor( ) {
		
		if ( m_humidity != -1) {
			return true;
		}
		return false;		
	}
	
	public void setOrdinal( int ordinal ) {
		m_ordinal = ordinal;
	}
	
	public void setIdentifier( String id ) {
		m_sensorId = id;
	}
	
	public void setName( String name ) {
		m_sensorName = name;
	}
	
	public void setTemp( double temp ) {
		m_temp = temp;
	}

	public void setHumidity( double humidity ) {
		m_humidity = humidity;
	}
	
	public int getOrdinal() {
		return m_ordinal;
	}
	
	public String getIdentifier() {
		return m_sensorId;
	}
	
	public String getName() {
		return m_sensorName;
	}
	
	public double getTemp() {
		return m_temp;
	}

	public double getHumidity() {
		return m_humidity;
	}
	
	public void setReadingTime( Date date ) {
		m_readingTime = date;
	}
	
	public Date getReadingTime() {
		return m_readingTime;
	}
}
