package mlkit.barcode.proto;

/**
 * Numbers of the scan option types: 0 to 3.
 */
final class ScanOptionsType {
    private ScanOptionsType() {
    }

    /**
     * The 1-based code of a known number (number + 1), 0 for an unknown one.
     */
    static int fromNumber(int number) {
        return number >= 0 && number <= 3 ? number + 1 : 0;
    }
}
