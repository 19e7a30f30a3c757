package mlkit.barcode.proto;

/**
 * Numbers of the value types of a barcode: 0 to 12.
 */
final class BarcodeType {
    private BarcodeType() {
    }

    /**
     * The 1-based code of a known number (number + 1), 0 for an unknown one.
     */
    static int fromNumber(int number) {
        return number >= 0 && number <= 12 ? number + 1 : 0;
    }
}
