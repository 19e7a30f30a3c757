/*
 * Message type with one shared default, returned both by getDefaultInstance and by H method 6, so
 * the two give the same object. H also reads the flag, makes a new instance and makes the h1_2.x
 * call. There is no builder, so method 5 returns null.
 */
package mlkit.barcode.proto;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.h1_2;

import protoruntime.MessageLike;

public final class BarcodeInfo
extends h1_2<BarcodeInfo, Void>
implements MessageLike {

    static final BarcodeInfo DEFAULT_INSTANCE = new BarcodeInfo();

    private byte memoizedIsInitialized = 2;

    static {
        // Static initializers run in source order, so DEFAULT_INSTANCE is already assigned when it
        // is passed here.
        h1_2.A(BarcodeInfo.class, DEFAULT_INSTANCE);
    }

    private BarcodeInfo() {
    }

    public static BarcodeInfo getDefaultInstance() {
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
                return new BarcodeInfo();
            }
            case 4: {
                return null;
            }
            case 5: {
                return DEFAULT_INSTANCE;
            }
            default: {
                this.memoizedIsInitialized = arg0 == null ? (byte) 0 : (byte) 1;
                return null;
            }
        }
    }
}
