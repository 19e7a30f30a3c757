/*
 * Shared check that accepts exactly 0, 1 and 2; any other number, such as 3 or -1, fails.
 */
package mlkit.barcode.proto;

import protoruntime.ValueVerifier;

final class ZeroToTwoVerifier implements ValueVerifier {

    static final ValueVerifier INSTANCE = new ZeroToTwoVerifier();

    private ZeroToTwoVerifier() {
    }

    @Override
    public final boolean isValid(int number) {
        return number == 0 || number == 1 || number == 2;
    }
}
