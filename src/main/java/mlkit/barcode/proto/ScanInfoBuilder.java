/*
 * Builder for ScanInfo that starts from ScanInfo.DEFAULT_INSTANCE, declares no setters and leaves
 * its BuilderAccess argument unused.
 */
package mlkit.barcode.proto;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.b1_2;

import protoruntime.MessageLike;

public final class ScanInfoBuilder
extends b1_2<ScanInfo, ScanInfoBuilder>
implements MessageLike {

    ScanInfoBuilder(BuilderAccess access) {
        super(ScanInfo.DEFAULT_INSTANCE);
    }
}
