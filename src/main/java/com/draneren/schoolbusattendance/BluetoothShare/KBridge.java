package com.draneren.schoolbusattendance.BluetoothShare;

/**
 * One listed Bluetooth device: A is its name, B its address; the other ten values are spare.
 */
public class KBridge {

    private String a, b;

    public KBridge(String a, String b, String c, String d, String e, String f,
                   String g, String h, String i, String j, String k, String l) {
        this.a = a;
        this.b = b;
    }

    public String getA() {
        return a;
    }

    public String getB() {
        return b;
    }
}
