// Stand-in for Google Play services Vision (com.google.android.gms.vision): the real detectors run
// inside Google Play services, which is absent here. One code found in a frame.
package com.google.android.gms.vision.barcode;

public class Barcode {

    /** The code's text. */
    public String displayValue;
}
