// Stand-in for the barcode SDK's protobuf-lite builder base (obfuscated names kept; see h1_2).
package com.google.android.gms.internal.mlkit_vision_barcode_bundled;

public abstract class b1_2<M extends h1_2<M, B>, B extends b1_2<M, B>> {
    private final M defaultInstance;
    /** The message being built; the default instance until the first change. */
    public M h;

    protected b1_2(M defaultInstance) {
        this.defaultInstance = defaultInstance;
        this.h = defaultInstance;
    }

    /** Copy on write: the shared default instance is replaced by a new one before a change. */
    @SuppressWarnings("unchecked")
    protected final void s() {
        if (this.h == this.defaultInstance) {
            this.h = (M) this.defaultInstance.H(4, null, null);
        }
    }
}
