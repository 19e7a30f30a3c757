/*
 * Message holding raw, url and display strings plus a stored number read through ErrorCorrection.
 * All three strings start empty, and the getters return the fields as stored. H answers numbered
 * runtime requests with a constant, a descriptor from h1_2.x, a fresh instance, a builder or
 * DEFAULT_INSTANCE.
 */
package mlkit.barcode.proto;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.h1_2;

import protoruntime.MessageLike;

public final class BarcodeDetails
extends h1_2<BarcodeDetails, BarcodeDetailsBuilder>
implements MessageLike {

    static final BarcodeDetails DEFAULT_INSTANCE = new BarcodeDetails();

    private int bitField0;
    private String rawValue;
    private String url;
    private String displayValue;
    private int formatValue;

    static {
        // DEFAULT_INSTANCE is declared above this block, and Java runs static initializers in text
        // order, so it already exists when passed to h1_2.A; moving the field below would pass
        // null.
        h1_2.A(BarcodeDetails.class, DEFAULT_INSTANCE);
    }

    private BarcodeDetails() {
        this.rawValue = "";
        this.url = "";
        this.displayValue = "";
        this.formatValue = 0;
    }

    public static BarcodeDetails getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    protected final Object H(int method, Object arg0, Object arg1) {
        int ord = method - 1;
        switch (ord) {
            case 0: {
                // No memoized flag is kept in this class, so ord 0 yields 1 on every call.
                return (byte) 1;
            }
            case 2: {
                return h1_2.x(DEFAULT_INSTANCE, "", new Object[] { "", "", ErrorCorrectionVerifier.INSTANCE, "", "", "" });
            }
            case 3: {
                return new BarcodeDetails();
            }
            case 4: {
                return new BarcodeDetailsBuilder(null);
            }
            case 5: {
                return DEFAULT_INSTANCE;
            }
            default: {
                // Reached for ord 1 and any ord outside 0 and 2 to 5; it returns null and writes
                // no field.
                return null;
            }
        }
    }

    public final String getRawValue() {
        return this.rawValue;
    }

    public final String getUrl() {
        return this.url;
    }

    public final String getDisplayValue() {
        return this.displayValue;
    }

    public final int getFormat() {
        // A fromNumber result of 0 is reported as 1, so this never returns 0; a stored number that
        // maps to 0 gives 1, one that maps to 3 gives 3.
        int ord = ErrorCorrection.fromNumber(this.formatValue);
        if (ord == 0) {
            return 1;
        }
        return ord;
    }
}
