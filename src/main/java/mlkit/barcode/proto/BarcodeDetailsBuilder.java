/*
 * Builder for BarcodeDetails that starts from its DEFAULT_INSTANCE, declares no setters and
 * ignores its BuilderAccess argument.
 */
package mlkit.barcode.proto;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.b1_2;

import protoruntime.MessageLike;

public final class BarcodeDetailsBuilder
extends b1_2<BarcodeDetails, BarcodeDetailsBuilder>
implements MessageLike {

    BarcodeDetailsBuilder(BuilderAccess access) {
        super(BarcodeDetails.DEFAULT_INSTANCE);
    }
}
