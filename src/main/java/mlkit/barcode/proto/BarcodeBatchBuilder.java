/*
 * Builder for BarcodeBatch that starts from BarcodeBatch.DEFAULT_INSTANCE and declares no setters;
 * the constructor ignores its BuilderAccess argument.
 */
package mlkit.barcode.proto;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.b1_2;

import protoruntime.MessageLike;

public final class BarcodeBatchBuilder
extends b1_2<BarcodeBatch, BarcodeBatchBuilder>
implements MessageLike {

    BarcodeBatchBuilder(BuilderAccess access) {
        super(BarcodeBatch.DEFAULT_INSTANCE);
    }
}
