package com.cydavik.polaris.plugins.pdu.apc;

/**
 * Utility methods for parsing APC traps.
 */
public class TrapUtils
{
    // Types of APC threshold sensor.
    public static enum THRESHOLD_SENSOR_TYPE {
        CURRENT,
        VOLTAGE,
        ACTIVEPOWER,
        APPARENTPOWER,
        POWERFACTOR,
        ACTIVEENERGY,
        TEMPERATURE,
        HUMIDITY,
        TRIP
    }

    // Description of the APC sensor status.
    public static enum THRESHOLD_DESCRIPTION {
        UPPER_CRITICAL,
        UPPER_WARNING,
        LOWER_CRITICAL,
        LOWER_WARNING,
        OPEN,
        CLOSED
    }

    // To create state for a sensor
    public static String parseArgString(String argsStr)
            throws IllegalArgumentException {
        if (argsStr == null) {
            throw new IllegalArgumentException("Method does not take null arguments)");
        }
        String delims = " ";
        String[] tokens = argsStr.split(delims);

        // state = the last string after the last blank
        return tokens[tokens.length -1];
    }

    // The argument string will be something like this:
    // "PDU:...Link= ....: 4547:AMPStatus: lower warning"
    // The token is a string between the first : and the second : in the above sample.
    public static String parsePduArgString(String argsStr)
            throws IllegalArgumentException {
        if (argsStr == null) {
            throw new IllegalArgumentException("Method does not take null arguments)");
        }
        String delims = ":";
        String delims2 = " ";
        String[] tokens = argsStr.split(delims);
        // With no ":" in the input, split gives a single element and tokens[1] throws
        // ArrayIndexOutOfBoundsException; only the text between the first and second ":" is
        // searched.
        String[] moreTokens = tokens[1].split(delims2);
        // sensor = next to last token string
        return moreTokens[moreTokens.length -2];
    }

    /**
     * Reads the same segment as parsePduArgString, but returns its third word from the end; fewer
     * than three words throw ArrayIndexOutOfBoundsException.
     */
    public static String parsePduEnvArgString(String argsStr)
            throws IllegalArgumentException {
        if (argsStr == null) {
            throw new IllegalArgumentException("Method does not take null arguments)");
        }
        String delims = ":";
        String delims2 = " ";
        String[] tokens = argsStr.split(delims);
        String[] moreTokens = tokens[1].split(delims2);

        //sensor = the third to last token string
        return moreTokens[moreTokens.length -3];
    }

    /**
     * Reads the same segment again, returning its fourth word from the end; fewer than four words
     * throw.
     */
    public static String parseClearedArgString(String argsStr)
            throws IllegalArgumentException {
        if (argsStr == null) {
            throw new IllegalArgumentException("Method does not take null arguments)");
        }
        String delims = ":";
        String delims2 = " ";
        String[] tokens = argsStr.split(delims);
        String[] moreTokens = tokens[1].split(delims2);

        //sensor = the fourth to last token string
        return moreTokens[moreTokens.length -4];
    }

    // The argument string will be something like this:
    // "PDU:...Link= ....: 4547:AMPStatus: lower warning"
    // The token is a string between the first : and the second : in the above sample.
    // Then the method takes the part after the last blank " " in that token
    // and returns its second character.
    public static String parsePduSensorString(String argsStr)
            throws IllegalArgumentException {
        if (argsStr == null) {
            throw new IllegalArgumentException("Method does not take null arguments)");
        }
        String delims = ":";
        String delims2 = " ";
        String[] tokens = argsStr.split(delims);
        String[] moreTokens = tokens[1].split(delims2);
        // sensor = last token string
        String sensor = moreTokens[moreTokens.length -1];
        // The last word must be at least two characters long, or substring throws
        // StringIndexOutOfBoundsException.
        return sensor.substring(1,2);
    }
}
