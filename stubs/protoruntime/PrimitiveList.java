// Stand-in for the barcode SDK's protobuf-lite list of numbers (see h1_2).
package protoruntime;

import java.util.Collections;

public final class PrimitiveList extends ProtoList<Long> {
    public PrimitiveList() {
        super(Collections.emptyList(), false);
    }
}
