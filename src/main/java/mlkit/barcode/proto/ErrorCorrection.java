package mlkit.barcode.proto;

/**
 * Numbers of the error correction levels: 0 to 4.
 */
final class ErrorCorrection {
    private ErrorCorrection() {
    }

    /**
     * The 1-based code of a known number (number + 1), 0 for an unknown one.
     */
    static int fromNumber(int number) {
        return number >= 0 && number <= 4 ? number + 1 : 0;
    }
}
