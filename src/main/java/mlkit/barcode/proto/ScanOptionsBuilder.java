/*
 * Builder for ScanOptions that starts from ScanOptions.DEFAULT_INSTANCE, declares no setters and
 * ignores its BuilderAccess argument.
 */
package mlkit.barcode.proto;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.b1_2;

import protoruntime.MessageLike;

public final class ScanOptionsBuilder
extends b1_2<ScanOptions, ScanOptionsBuilder>
implements MessageLike {

    ScanOptionsBuilder(BuilderAccess access) {
        super(ScanOptions.DEFAULT_INSTANCE);
    }
}
