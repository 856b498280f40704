// Stand-in for the Polaris server's plug-in API: the PDU descriptor data the plug-in builds and fills.
package com.cydavik.polaris.data.pdudescriptor;

import com.cydavik.polaris.data.pdudescriptor.types.OperationalStatusTypes;
import com.cydavik.polaris.data.pdudescriptor.types.PhaseTypes;

import java.util.List;

public class Unit {
	private String manufacturer;
	private String model;
	private boolean isDefaultModel;
	private PhaseTypes phase;
	private String ipAddress;
	private Integer proxyIndex;
	private OperationalStatusTypes operationalStatus;
	private String firmwareRevision;
	private String serialNumber;
	private String name;
	private String contact;
	private String location;
	private String description;
	private List<Property> property;

	public String getManufacturer() { return manufacturer; }
	public String getModel() { return model; }
	public void setModel(String model) { this.model = model; }
	public boolean isIsDefaultModel() { return isDefaultModel; }
	public PhaseTypes getPhase() { return phase; }
	public void setPhase(PhaseTypes phase) { this.phase = phase; }
	public String getIpAddress() { return ipAddress; }
	public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }
	public Integer getProxyIndex() { return proxyIndex; }
	public void setProxyIndex(Integer proxyIndex) { this.proxyIndex = proxyIndex; }
	public OperationalStatusTypes getOperationalStatus() { return operationalStatus; }
	public void setOperationalStatus(OperationalStatusTypes status) { this.operationalStatus = status; }
	public String getFirmwareRevision() { return firmwareRevision; }
	public void setFirmwareRevision(String firmwareRevision) { this.firmwareRevision = firmwareRevision; }
	public String getSerialNumber() { return serialNumber; }
	public void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getContact() { return contact; }
	public void setContact(String contact) { this.contact = contact; }
	public String getLocation() { return location; }
	public void setLocation(String location) { this.location = location; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public List<Property> getProperty() { return property; }
	public void setProperty(List<Property> property) { this.property = property; }
}
