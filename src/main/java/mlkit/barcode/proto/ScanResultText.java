/*
 * Message with a title and a subtitle, both starting as empty strings and returned as stored. H
 * answers numbered runtime requests with a memoized flag, a descriptor from h1_2.x, a fresh
 * instance, a builder or DEFAULT_INSTANCE, and its default branch updates that flag.
 */
package mlkit.barcode.proto;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.h1_2;

import protoruntime.MessageLike;

public final class ScanResultText
extends h1_2<ScanResultText, ScanResultTextBuilder>
implements MessageLike {

    static final ScanResultText DEFAULT_INSTANCE = new ScanResultText();

    private int bitField0;
    /**
     * Starts at 2, which case 0 of H returns until the default branch overwrites it with 0 or 1.
     */
    private byte memoizedIsInitialized = 2;
    private String title;
    private String subtitle;

    static {
        // DEFAULT_INSTANCE is declared above this block, so Java's text-order static
        // initialization has built it before h1_2.A receives it.
        h1_2.A(ScanResultText.class, DEFAULT_INSTANCE);
    }

    private ScanResultText() {
        this.title = "";
        this.subtitle = "";
    }

    public static ScanResultText getDefaultInstance() {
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
                return h1_2.x(DEFAULT_INSTANCE, "", new Object[] { "", "", "" });
            }
            case 3: {
                return new ScanResultText();
            }
            case 4: {
                return new ScanResultTextBuilder(null);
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

    public final String getTitle() {
        return this.title;
    }

    public final String getSubtitle() {
        return this.subtitle;
    }
}
