/*
 * Builder for ScanResultText that starts from ScanResultText.DEFAULT_INSTANCE, declares no setters
 * and ignores its BuilderAccess argument.
 */
package mlkit.barcode.proto;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.b1_2;

import protoruntime.MessageLike;

public final class ScanResultTextBuilder
extends b1_2<ScanResultText, ScanResultTextBuilder>
implements MessageLike {

    ScanResultTextBuilder(BuilderAccess access) {
        super(ScanResultText.DEFAULT_INSTANCE);
    }
}
