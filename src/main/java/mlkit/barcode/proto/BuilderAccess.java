package mlkit.barcode.proto;

/**
 * Marks the package's own calls of the builder constructors.
 */
final class BuilderAccess {
    private BuilderAccess() {
    }
}
