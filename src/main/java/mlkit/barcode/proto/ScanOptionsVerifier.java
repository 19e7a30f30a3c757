/*
 * Shared, stateless check that accepts a number only when ScanOptionsType.fromNumber maps it to
 * something other than 0.
 */
package mlkit.barcode.proto;

import protoruntime.ValueVerifier;

final class ScanOptionsVerifier implements ValueVerifier {

    static final ValueVerifier INSTANCE = new ScanOptionsVerifier();

    private ScanOptionsVerifier() {
    }

    @Override
    public final boolean isValid(int i) {
        return ScanOptionsType.fromNumber(i) != 0;
    }
}
