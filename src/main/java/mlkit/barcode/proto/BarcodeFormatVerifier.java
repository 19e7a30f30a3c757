/*
 * Shared, stateless check that accepts a number only when BarcodeFormat.fromNumber maps it to
 * something other than 0.
 */
package mlkit.barcode.proto;

import protoruntime.ValueVerifier;

final class BarcodeFormatVerifier implements ValueVerifier {

    static final ValueVerifier INSTANCE = new BarcodeFormatVerifier();

    private BarcodeFormatVerifier() {
    }

    @Override
    public final boolean isValid(int i) {
        return BarcodeFormat.fromNumber(i) != 0;
    }
}
