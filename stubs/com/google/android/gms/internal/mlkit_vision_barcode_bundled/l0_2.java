// Stand-in for the barcode SDK's byte string (obfuscated names kept; see h1_2).
package com.google.android.gms.internal.mlkit_vision_barcode_bundled;

public final class l0_2 {
    /** The empty byte string. */
    public static final l0_2 h = new l0_2();

    private l0_2() {
    }
}
