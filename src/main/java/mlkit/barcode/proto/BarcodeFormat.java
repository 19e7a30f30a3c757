package mlkit.barcode.proto;

/**
 * Numbers of the barcode formats: 0 to 13.
 */
final class BarcodeFormat {
    private BarcodeFormat() {
    }

    /**
     * The 1-based code of a known number (number + 1), 0 for an unknown one.
     */
    static int fromNumber(int number) {
        return number >= 0 && number <= 13 ? number + 1 : 0;
    }
}
