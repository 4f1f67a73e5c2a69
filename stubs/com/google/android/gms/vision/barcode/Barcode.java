// Stands for Barcode of Play services Vision: a plain stand-in holding the decoded value and the
// QR format constant that the scanner is set to.
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int QR_CODE = 256;
    public String displayValue;
}
