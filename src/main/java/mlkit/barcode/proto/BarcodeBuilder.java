/*
 * Builder for BarcodeMessage whose only setter writes over one entry of the message's item list.
 */
package mlkit.barcode.proto;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.b1_2;

import protoruntime.MessageLike;

public final class BarcodeBuilder
extends b1_2<BarcodeMessage, BarcodeBuilder>
implements MessageLike {

    private BarcodeBuilder() {
        super(BarcodeMessage.DEFAULT_INSTANCE);
    }

    BarcodeBuilder(BuilderAccess access) {
        super(BarcodeMessage.DEFAULT_INSTANCE);
    }

    /**
     * Runs s() before handing the message held in h to BarcodeMessage.setItem, then returns this
     * for chaining; a null value throws NullPointerException inside that call.
     */
    public final BarcodeBuilder setItem(int index, BarcodeItem value) {
        s();
        BarcodeMessage.setItem((BarcodeMessage) this.h, index, value);
        return this;
    }
}
