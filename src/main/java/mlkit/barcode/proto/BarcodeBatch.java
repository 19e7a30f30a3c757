/*
 * Message type paired with BarcodeBatchBuilder. H subtracts 1 from the method number and picks one
 * action. Method 1 returns the memoized flag, 3 the result of h1_2.x on the default instance, 4 a
 * fresh BarcodeBatch, 5 a fresh builder and 6 the shared default. Any other number, such as 2, 0
 * or 7, stores whether arg0 is null and returns null.
 */
package mlkit.barcode.proto;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.h1_2;

import protoruntime.MessageLike;

public final class BarcodeBatch
extends h1_2<BarcodeBatch, BarcodeBatchBuilder>
implements MessageLike {

    static final BarcodeBatch DEFAULT_INSTANCE = new BarcodeBatch();

    private byte memoizedIsInitialized = 2;

    static {
        h1_2.A(BarcodeBatch.class, DEFAULT_INSTANCE);
    }

    private BarcodeBatch() {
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
                return new BarcodeBatch();
            }
            case 4: {
                return new BarcodeBatchBuilder(null);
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
