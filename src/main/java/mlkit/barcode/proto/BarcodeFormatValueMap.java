/*
 * Implements EnumValueMap but declares no members of its own.
 */
package mlkit.barcode.proto;

import protoruntime.EnumValueMap;

final class BarcodeFormatValueMap implements EnumValueMap {
}
