// Stand-in for the barcode SDK's protobuf-lite message interface (see h1_2): a marker.
package protoruntime;

public interface MessageLike {
}
