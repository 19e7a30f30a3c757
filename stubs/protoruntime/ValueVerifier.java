// Stand-in for the barcode SDK's protobuf-lite enum verifier interface (see h1_2).
package protoruntime;

public interface ValueVerifier {
    boolean isValid(int number);
}
