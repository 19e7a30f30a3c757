// Stand-in for the barcode SDK's protobuf-lite enum map interface (see h1_2): a marker.
package protoruntime;

public interface EnumValueMap {
}
