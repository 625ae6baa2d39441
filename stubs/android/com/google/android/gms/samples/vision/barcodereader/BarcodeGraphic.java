package com.google.android.gms.samples.vision.barcodereader;

/**
 * Stub: stands in for the barcode reader's overlay graphic; the app only names the type.
 */
public class BarcodeGraphic {
}
