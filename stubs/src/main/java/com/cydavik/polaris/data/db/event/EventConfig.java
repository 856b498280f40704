// Stand-in for the Polaris server's plug-in API: the event model that traps are turned into.
package com.cydavik.polaris.data.db.event;

/**
 * The server's event configuration; the plug-in only receives it as a parameter.
 */
public class EventConfig {
}
