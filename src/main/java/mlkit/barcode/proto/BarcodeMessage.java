/*
 * Message with format and encoding-type numbers, a list of BarcodeItem entries, nested messages
 * and scalar fields. Each nested getter returns that type's default instance when its field is
 * null. The format and encoding-type getters pass the stored number through fromNumber and report
 * 0 as 1. The has* methods each test one bit of bitField0. BarcodeBuilder changes the item list
 * only through the static setItem, and H answers numbered runtime requests, recording an
 * initialization flag in its default branch.
 */
package mlkit.barcode.proto;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.h1_2;

import java.util.List;

import protoruntime.MessageLike;
import protoruntime.PrimitiveList;
import protoruntime.ProtoList;

public final class BarcodeMessage
extends h1_2<BarcodeMessage, BarcodeBuilder>
implements MessageLike {

    static final BarcodeMessage DEFAULT_INSTANCE = new BarcodeMessage();

    /**
     * Presence bits read by the has* methods, one mask each; for example 2064 (2048 + 16) makes
     * hasTimestamp and hasSize true and every other has* method false.
     */
    private int bitField0;
    private int formatValue;
    private BarcodeExtra extra;
    /**
     * Package-visible so setItem can swap in a replacement list; getItemList hands out this same
     * object.
     */
    ProtoList items;
    private BarcodeDetails details;
    private int encodingTypeValue;
    private ScanInfo scanInfo;
    private FrameInfo frameInfo;
    private BarcodeMetadata metadata;
    private LocationInfo locationInfo;
    private com.google.android.gms.internal.mlkit_vision_barcode_bundled.l0_2 rawCharset;
    private ScanOptions scanOptions;
    private String rawText;
    private BarcodeInfo barcodeInfo;
    private ScanResultText scanResultText;
    private boolean flag;
    private double size;
    private com.google.android.gms.internal.mlkit_vision_barcode_bundled.w_2 cameraInfo;
    private ProtoList extras;
    private PrimitiveList timestamps;
    private com.google.android.gms.internal.mlkit_vision_barcode_bundled.l0_2 charset;
    private String encoding;
    /**
     * Starts at 2, a value the default branch of H never writes, since that branch stores only 0
     * or 1.
     */
    private byte memoizedIsInitialized = 2;

    static {
        // DEFAULT_INSTANCE is declared above this block, so Java's text-order static
        // initialization has built it before h1_2.A receives it.
        h1_2.A(BarcodeMessage.class, DEFAULT_INSTANCE);
    }

    private BarcodeMessage() {
        // Every string and list field gets a non-null starting value here; items and extras each
        // come from a separate h1_2.u() call, timestamps from h1_2.t(), and flag starts true.
        this.charset = com.google.android.gms.internal.mlkit_vision_barcode_bundled.l0_2.h;
        this.rawText = "";
        this.items = h1_2.u();
        this.timestamps = h1_2.t();
        this.formatValue = 0;
        this.encoding = "";
        this.extras = h1_2.u();
        this.encodingTypeValue = 0;
        this.flag = true;
        this.rawCharset = com.google.android.gms.internal.mlkit_vision_barcode_bundled.l0_2.h;
    }

    static void setItem(BarcodeMessage barcodeMessage, int index, BarcodeItem item) {
        // A null item throws NullPointerException here, before the list is read, so the message is
        // left unchanged.
        item.getClass();
        ProtoList items = barcodeMessage.items;
        // When the current list is not modifiable, the field is first pointed at h1_2.v(items), so
        // the following set goes to that replacement. A list taken earlier through getItemList is
        // then a different object and does not see this or later writes.
        if (! items.isModifiable()) {
            barcodeMessage.items = h1_2.v(items);
        }
        // Writes over the existing entry at index rather than inserting a new one.
        barcodeMessage.items.set(index, item);
    }

    @Override
    protected final Object H(int method, Object arg0, Object arg1) {
        int ord = method - 1;
        switch (ord) {
            case 0: {
                // Returns whatever the default branch last stored, or 2 if that branch has not run
                // on this instance.
                return this.memoizedIsInitialized;
            }
            case 2: {
                return h1_2.x(DEFAULT_INSTANCE, "", new Object[] { "", "", BarcodeTypeVerifier.INSTANCE, "", "", "", BarcodeFormatVerifier.INSTANCE, "", "", "", "", "", "",
                        "", BarcodeItem.class, "", "", BarcodeItem.class, "", "", "", "", "", "", "", "" });
            }
            case 3: {
                return new BarcodeMessage();
            }
            case 4: {
                return new BarcodeBuilder(null);
            }
            case 5: {
                return DEFAULT_INSTANCE;
            }
            default: {
                // Reached for ord 1 and any unlisted ord; it stores 0 when arg0 is null and 1
                // otherwise, and case 0 returns that byte on later calls.
                this.memoizedIsInitialized = arg0 == null ? (byte) 0 : (byte) 1;
                return null;
            }
        }
    }

    public final int getFormatValue() {
        // Returns the result of BarcodeFormat.fromNumber rather than the raw stored number, with 0
        // reported as 1; a number that maps to 0 gives 1, one that maps to 4 gives 4.
        int ord = BarcodeFormat.fromNumber(this.formatValue);
        if (ord == 0) {
            return 1;
        }
        return ord;
    }

    public final int getItemCount() {
        return this.items.size();
    }

    public final com.google.android.gms.internal.mlkit_vision_barcode_bundled.w_2 getCameraInfo() {
        // A null field falls back to w_2.J() instead of being returned, as the other nested
        // getters below fall back to their default instances.
        com.google.android.gms.internal.mlkit_vision_barcode_bundled.w_2 cameraInfo = this.cameraInfo;
        if (cameraInfo == null) {
            return com.google.android.gms.internal.mlkit_vision_barcode_bundled.w_2.J();
        }
        return cameraInfo;
    }

    public final FrameInfo getFrameInfo() {
        FrameInfo frameInfo = this.frameInfo;
        if (frameInfo == null) {
            return FrameInfo.getDefaultInstance();
        }
        return frameInfo;
    }

    public final LocationInfo getLocationInfo() {
        LocationInfo locationInfo = this.locationInfo;
        if (locationInfo == null) {
            return LocationInfo.getDefaultInstance();
        }
        return locationInfo;
    }

    public final BarcodeMetadata getMetadata() {
        BarcodeMetadata metadata = this.metadata;
        if (metadata == null) {
            return BarcodeMetadata.getDefaultInstance();
        }
        return metadata;
    }

    public final BarcodeDetails getDetails() {
        BarcodeDetails details = this.details;
        if (details == null) {
            return BarcodeDetails.getDefaultInstance();
        }
        return details;
    }

    public final ScanInfo getScanInfo() {
        ScanInfo scanInfo = this.scanInfo;
        if (scanInfo == null) {
            return ScanInfo.getDefaultInstance();
        }
        return scanInfo;
    }

    public final BarcodeInfo getBarcodeInfo() {
        BarcodeInfo info = this.barcodeInfo;
        if (info == null) {
            return BarcodeInfo.getDefaultInstance();
        }
        return info;
    }

    public final ScanResultText getScanResultText() {
        ScanResultText scanResultText = this.scanResultText;
        if (scanResultText == null) {
            return ScanResultText.getDefaultInstance();
        }
        return scanResultText;
    }

    public final ScanOptions getScanOptions() {
        ScanOptions scanOptions = this.scanOptions;
        if (scanOptions == null) {
            return ScanOptions.getDefaultInstance();
        }
        return scanOptions;
    }

    public final com.google.android.gms.internal.mlkit_vision_barcode_bundled.l0_2 getCharset() {
        // Returned as stored; the constructor sets it to l0_2.h.
        return this.charset;
    }

    public final String getRawText() {
        return this.rawText;
    }

    public final List getItemList() {
        // Returns the live field, not a copy; see setItem for when the field is replaced.
        return this.items;
    }

    public final boolean hasTimestamp() {
        // Each has* method masks a single bit: 2048 here, and 16, 4096, 32, 1024, 64, 128, 512 and
        // 256 in the ones below.
        return (this.bitField0 & 2048) != 0;
    }

    public final boolean hasSize() {
        return (this.bitField0 & 16) != 0;
    }

    public final boolean hasLocation() {
        return (this.bitField0 & 4096) != 0;
    }

    public final boolean hasFormat() {
        return (this.bitField0 & 32) != 0;
    }

    public final boolean hasMetadata() {
        return (this.bitField0 & 1024) != 0;
    }

    public final boolean hasTextInfo() {
        return (this.bitField0 & 64) != 0;
    }

    public final boolean hasScanOptions() {
        return (this.bitField0 & 128) != 0;
    }

    public final boolean hasFrameInfo() {
        return (this.bitField0 & 512) != 0;
    }

    public final boolean hasEncoding() {
        return (this.bitField0 & 256) != 0;
    }

    public final int getEncodingType() {
        // Same mapping as getFormatValue, but through BarcodeType: a fromNumber result of 0 is
        // reported as 1.
        int ord = BarcodeType.fromNumber(this.encodingTypeValue);
        if (ord == 0) {
            return 1;
        }
        return ord;
    }
}
