/*
 * Stand-in for JACOB's ComThread (com.jacob.com): the in-memory COM objects need no apartment, so
 * initialising and releasing one only logs. See the README.
 */
package com.jacob.com;

import java.util.logging.Logger;

public class ComThread {
    private static final Logger LOG = Logger.getLogger(ComThread.class.getName());

    public static void InitMTA(boolean createMainSTA) {
        LOG.info("COM initialised for thread " + Thread.currentThread().getName());
    }

    public static void Release() {
        LOG.info("COM released for thread " + Thread.currentThread().getName());
    }
}
