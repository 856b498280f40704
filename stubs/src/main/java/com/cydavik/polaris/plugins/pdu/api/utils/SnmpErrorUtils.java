// Stand-in for the Polaris server's plug-in API: readable text for SNMP error keys.
package com.cydavik.polaris.plugins.pdu.api.utils;

import java.util.HashMap;
import java.util.Map;

public class SnmpErrorUtils {

	static final String KEY_TIMEOUT = "SNMP_ERROR_TIMEOUT";
	static final String KEY_ERROR_STATUS = "SNMP_ERROR_STATUS";
	static final String KEY_NO_VARBINDS = "SNMP_ERROR_NO_VARBINDS";
	static final String KEY_SEND_FAILED = "SNMP_ERROR_SEND_FAILED";
	static final String KEY_OUT_OF_SCOPE = "SNMP_ERROR_OUT_OF_SCOPE";

	private static final Map<String, String> s_messages = new HashMap<String, String>();
	static {
		s_messages.put(KEY_TIMEOUT, "The device did not answer the SNMP request");
		s_messages.put(KEY_ERROR_STATUS, "The device refused the SNMP request");
		s_messages.put(KEY_NO_VARBINDS, "The SNMP request named no object");
		s_messages.put(KEY_SEND_FAILED, "The SNMP request could not be sent");
		s_messages.put(KEY_OUT_OF_SCOPE, "The device has no such object");
	}

	public static class I18nMessage {
		private final String m_message;

		I18nMessage(String message) {
			m_message = message;
		}

		public String getMessage() {
			return m_message;
		}
	}

	public static I18nMessage getI18nMessage(String key) {
		String text = s_messages.get(key);
		return new I18nMessage(text != null ? text : key);
	}
}
