/*
 * Callbacks that SerialSocket calls from its worker thread to report connection results, errors
 * and received bytes.
 */
package com.draneren.schoolbusattendance.BluetoothShare;

interface SerialListener {

    void onSerialConnect      ();
    void onSerialConnectError (Exception e);
    void onSerialRead         (byte[] data);
    void onSerialIoError      (Exception e);

}
