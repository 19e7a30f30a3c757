/*
 * Shared, stateless check that accepts a number only when ErrorCorrection.fromNumber maps it to
 * something other than 0, as BarcodeDetails relies on.
 */
package mlkit.barcode.proto;

import protoruntime.ValueVerifier;

final class ErrorCorrectionVerifier implements ValueVerifier {

    static final ValueVerifier INSTANCE = new ErrorCorrectionVerifier();

    private ErrorCorrectionVerifier() {
    }

    @Override
    public final boolean isValid(int i) {
        return ErrorCorrection.fromNumber(i) != 0;
    }
}
