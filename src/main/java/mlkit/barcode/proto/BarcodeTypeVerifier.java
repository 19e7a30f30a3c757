/*
 * Shared, stateless check that accepts a number only when BarcodeType.fromNumber maps it to
 * something other than 0.
 */
package mlkit.barcode.proto;

import protoruntime.ValueVerifier;

final class BarcodeTypeVerifier implements ValueVerifier {

    static final ValueVerifier INSTANCE = new BarcodeTypeVerifier();

    private BarcodeTypeVerifier() {
    }

    @Override
    public final boolean isValid(int i) {
        return BarcodeType.fromNumber(i) != 0;
    }
}
