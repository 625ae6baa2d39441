package com.google.android.gms.vision.barcode;

/**
 * Stub: stands in for Mobile Vision's Barcode (not served by any registry here): one decoded
 * code, with only the text the app reads.
 */
public class Barcode {

    public String displayValue;
}
