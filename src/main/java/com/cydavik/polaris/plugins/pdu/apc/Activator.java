/*
 * Starts and stops the APC plugin bundle by delegating to the inherited SNMP activation and
 * deactivation, logging before and after each under a thread log prefix.
 */
package com.cydavik.polaris.plugins.pdu.apc;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.polaris.plugins.pdu.core.AbstractSnmpActivator;

import org.osgi.framework.BundleContext;

public class Activator extends AbstractSnmpActivator {

    private static final String LOG4J_CATEGORY = "Polaris.Apc.Plugin";
	
	@Override
	public void start(BundleContext context) throws Exception {
        // Each pushPrefix is paired with the popPrefix in the finally block, so the thread's
        // prefix stack stays balanced even when activation or deactivation throws.
        ThreadLogger.pushPrefix(LOG4J_CATEGORY);
        try {
            ThreadLogger.getLogger(this.getClass()).info("APC Plugin Activating");
            super.activateSnmp();
            ThreadLogger.getLogger(this.getClass()).info("APC Plugin Activated");
        } finally {
            ThreadLogger.popPrefix();
        }
	}

	@Override
	public void stop(BundleContext context) throws Exception {
        ThreadLogger.pushPrefix(LOG4J_CATEGORY);
        try {
            ThreadLogger.getLogger(this.getClass()).info("APC Plugin Deactivating");
            super.deactivateSnmp();
            ThreadLogger.getLogger(this.getClass()).info("APC Plugin Deactivated");
        } finally {
            ThreadLogger.popPrefix();
        }
	}
}
