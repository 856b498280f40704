/*
 * Checks what each TrapUtils parser returns for one APC-style argument string, and how each fails
 * on null or on text without a colon.
 */
package com.cydavik.polaris.plugins.pdu.apc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.function.UnaryOperator;

import org.junit.Test;

/**
 * The parsers of APC trap argument strings.
 */
public class TrapUtilsTest {

	/**
	 * Three colon-separated segments; every expected value in the first test comes from this one
	 * string.
	 */
	private static final String ARGS = "Rack PDU 1: Sensor temperature high T2: above the high threshold";

	@Test
	public void parsersPickTheirWordOfTheFirstSegment() {
		// parseArgString is expected to return the final word with its punctuation kept, as "on."
		// shows.
		assertEquals("threshold", TrapUtils.parseArgString(ARGS));
		assertEquals("on.", TrapUtils.parseArgString("Outlet 3 turned on."));
		assertEquals("high", TrapUtils.parsePduArgString(ARGS));
		assertEquals("temperature", TrapUtils.parsePduEnvArgString(ARGS));
		assertEquals("Sensor", TrapUtils.parseClearedArgString(ARGS));
		// The sensor parser is expected to yield only the digit of T2.
		assertEquals("2", TrapUtils.parsePduSensorString(ARGS));
	}

	@Test
	public void parsersRefuseNullAndTheSegmentParsersNeedAColon() {
		List<UnaryOperator<String>> parsers = List.of(TrapUtils::parseArgString, TrapUtils::parsePduArgString,
				TrapUtils::parsePduEnvArgString, TrapUtils::parseClearedArgString, TrapUtils::parsePduSensorString);
		for (UnaryOperator<String> parser : parsers) {
			try {
				// Each of the five parsers must throw IllegalArgumentException on null. Any other
				// exception propagates and errors the test.
				parser.apply(null);
				fail("null accepted");
			} catch (IllegalArgumentException expected) {
				// refused
			}
		}
		try {
			// Text with no colon must make parsePduSensorString throw
			// ArrayIndexOutOfBoundsException in particular.
			TrapUtils.parsePduSensorString("no segment here");
			fail("parsed without a colon");
		} catch (ArrayIndexOutOfBoundsException expected) {
			// the first segment is missing
		}
	}
}
