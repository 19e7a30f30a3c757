/*
 * Message type without a builder. Its H switches on method - 1 over ords 0, 2, 3, 4 and 5, and ord
 * 1 or any out-of-range number falls to the default branch. getDefaultInstance and H method 6 both
 * return DEFAULT_INSTANCE.
 */
package mlkit.barcode.proto;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.h1_2;

import protoruntime.MessageLike;

public final class BarcodeMetadata
extends h1_2<BarcodeMetadata, Void>
implements MessageLike {

    static final BarcodeMetadata DEFAULT_INSTANCE = new BarcodeMetadata();

    private byte memoizedIsInitialized = 2;

    static {
        h1_2.A(BarcodeMetadata.class, DEFAULT_INSTANCE);
    }

    private BarcodeMetadata() {
    }

    public static BarcodeMetadata getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    protected final Object H(int method, Object arg0, Object arg1) {
        int ord = method - 1;
        switch (ord) {
            case 0: {
                return this.memoizedIsInitialized;
            }
            case 2: {
                return h1_2.x(DEFAULT_INSTANCE, "", new Object[0]);
            }
            case 3: {
                return new BarcodeMetadata();
            }
            case 4: {
                return null;
            }
            case 5: {
                return DEFAULT_INSTANCE;
            }
            default: {
                // For example, H(2, someObject, null) gives ord 1, which has no case, so it sets
                // memoizedIsInitialized to 1 before returning null. H(2, null, null) sets it to 0.
                this.memoizedIsInitialized = arg0 == null ? (byte) 0 : (byte) 1;
                return null;
            }
        }
    }
}
