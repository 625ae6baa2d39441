/*
 * Holds string and integer constants shared within the package. SerialSocket registers its
 * disconnect receiver for INTENT_ACTION_DISCONNECT.
 */
package com.draneren.schoolbusattendance.BluetoothShare;

/**
 * Shared constants
 */

class Constants {

    static final String INTENT_ACTION_DISCONNECT = "android.support.multidex.Disconnect";
    static final String NOTIFICATION_CHANNEL = "android.support.multidex.Channel";
    static final String INTENT_CLASS_MAIN_ACTIVITY = "android.support.multidex.BlueActivity";

    static final int NOTIFY_MANAGER_START_FOREGROUND_SERVICE = 1001;

    private Constants() { }
}
