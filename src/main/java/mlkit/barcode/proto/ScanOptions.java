/*
 * Message with a name, a description and a type number read through ScanOptionsType. Both strings
 * start empty, and getType reports a fromNumber result of 0 as 1. H answers numbered runtime
 * requests, and its default branch records whether arg0 was null in memoizedIsInitialized, which
 * case 0 then returns.
 */
package mlkit.barcode.proto;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.h1_2;

import protoruntime.MessageLike;

public final class ScanOptions
extends h1_2<ScanOptions, ScanOptionsBuilder>
implements MessageLike {

    static final ScanOptions DEFAULT_INSTANCE = new ScanOptions();

    private int bitField0;
    private String name;
    private String description;
    private int typeValue;
    private boolean flag;
    /**
     * Starts at 2, a value H never writes, because its default branch stores only 0 or 1.
     */
    private byte memoizedIsInitialized = 2;

    static {
        // DEFAULT_INSTANCE is declared above this block, so Java's text-order static
        // initialization has built it before h1_2.A receives it.
        h1_2.A(ScanOptions.class, DEFAULT_INSTANCE);
    }

    private ScanOptions() {
        this.name = "";
        this.description = "";
        this.typeValue = 0;
    }

    public static ScanOptions getDefaultInstance() {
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
                return h1_2.x(DEFAULT_INSTANCE, "", new Object[] { "", "", "", ScanOptionsVerifier.INSTANCE, "", "" });
            }
            case 3: {
                return new ScanOptions();
            }
            case 4: {
                return new ScanOptionsBuilder(null);
            }
            case 5: {
                return DEFAULT_INSTANCE;
            }
            default: {
                // Reached for ord 1 and any unlisted ord; it stores 0 when arg0 is null and 1
                // otherwise.
                this.memoizedIsInitialized = arg0 == null ? (byte) 0 : (byte) 1;
                return null;
            }
        }
    }

    public final String getDescription() {
        return this.description;
    }

    public final String getName() {
        return this.name;
    }

    public final int getType() {
        // A fromNumber result of 0 becomes 1; for example, a stored number that maps to 0 gives 1,
        // and one that maps to 2 gives 2.
        int ord = ScanOptionsType.fromNumber(this.typeValue);
        if (ord == 0) {
            return 1;
        }
        return ord;
    }
}
