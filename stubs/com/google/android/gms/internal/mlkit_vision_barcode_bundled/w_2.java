// Stand-in for one of the barcode SDK's messages (obfuscated names kept; see h1_2).
package com.google.android.gms.internal.mlkit_vision_barcode_bundled;

public final class w_2 {
    private static final w_2 DEFAULT_INSTANCE = new w_2();

    private w_2() {
    }

    /** The default instance. */
    public static w_2 J() {
        return DEFAULT_INSTANCE;
    }
}
