// Stand-in for the Polaris server's plug-in API: the PDU descriptor data the plug-in builds and fills.
@XmlAccessorType(XmlAccessType.FIELD)
package com.cydavik.polaris.data.pdudescriptor;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
