/*
 * Holds app-wide compile-time switches that the screens read.
 */
package com.example.gpslogger;

public class Constants {
    /** Turns on the "myLogs" debug output of every screen. */
    public static final boolean isDebug = true;
}
