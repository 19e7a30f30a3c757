/*
 * Checks generated barcode message classes: the default values of a new message, how a stored enum
 * number reads back, which numbers each ValueVerifier accepts, and how the builder's setItem
 * treats an item list it was handed. newMessage and newItem cast the result of H on each class's
 * DEFAULT_INSTANCE.
 */
package mlkit.barcode.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import protoruntime.ProtoList;
import protoruntime.ValueVerifier;

public class BarcodeMessageTest {
    private static BarcodeMessage newMessage() {
        return (BarcodeMessage) BarcodeMessage.DEFAULT_INSTANCE.H(4, null, null);
    }

    private static BarcodeItem newItem() {
        return (BarcodeItem) BarcodeItem.DEFAULT_INSTANCE.H(4, null, null);
    }

    @Test
    public void aNewMessageHasProtobufDefaults() {
        BarcodeMessage message = newMessage();
        // String fields, including those reached through unset sub-messages, default to empty, so
        // the concatenation is empty only if all four are.
        assertEquals("", message.getRawText() + message.getDetails().getRawValue() + message.getScanOptions().getName() + message.getScanResultText().getTitle());
        assertSame(ScanInfo.getDefaultInstance(), message.getScanInfo());
        assertSame(FrameInfo.getDefaultInstance(), message.getFrameInfo());
        assertSame(LocationInfo.getDefaultInstance(), message.getLocationInfo());
        assertEquals(0, message.getItemCount());
        // The format number reads as 1 on a new message, and neither format nor metadata is marked
        // present.
        assertEquals(1, message.getFormatValue());
        assertFalse(message.hasFormat() || message.hasMetadata());
    }

    @Test
    public void anEnumNumberTheMapDoesNotKnowReadsAsOne() throws Exception {
        BarcodeMessage message = newMessage();
        Field format = BarcodeMessage.class.getDeclaredField("formatValue");
        format.setAccessible(true);
        // Writing the private field by reflection bypasses the setters. A stored 5 reads as 6, and
        // 99, which the map lacks, reads as 1.
        format.setInt(message, 5);
        assertEquals(6, message.getFormatValue());
        format.setInt(message, 99);
        assertEquals(1, message.getFormatValue());
    }

    @Test
    public void theVerifiersAcceptExactlyTheNumbersOfTheirMap() {
        ValueVerifier[] verifiers = { BarcodeFormatVerifier.INSTANCE, BarcodeTypeVerifier.INSTANCE, ErrorCorrectionVerifier.INSTANCE, ScanOptionsVerifier.INSTANCE, ZeroToTwoVerifier.INSTANCE };
        StringBuilder accepted = new StringBuilder();
        for (ValueVerifier verifier : verifiers) {
            int count = 0;
            // The numbers -1 through 20 are tried. A verifier's count is written only when it
            // accepts 0, otherwise -1 is written, so each figure records both the size of the
            // accepted set in this range and that 0 belongs to it.
            for (int number = -1; number <= 20; number++) {
                count += verifier.isValid(number) ? 1 : 0;
            }
            accepted.append(verifier.isValid(0) ? count : -1).append(' ');
        }
        assertEquals("14 13 5 4 3 ", accepted.toString());
    }

    @Test
    public void setItemCopiesAnUnmodifiableListBeforeReplacing() {
        BarcodeItem first = newItem();
        BarcodeItem second = newItem();
        BarcodeBuilder builder = new BarcodeBuilder(null);
        // An empty list has no index 0, so setItem throws rather than appending.
        assertThrows(IndexOutOfBoundsException.class, () -> builder.setItem(0, first));
        // The list is built with false, and the test treats it as unmodifiable. setItem leaves it
        // holding first while the builder ends up with a new, modifiable list holding second.
        ProtoList<Object> given = new ProtoList<>(Arrays.asList(first), false);
        builder.h.items = given;
        builder.setItem(0, second);
        assertEquals(List.of(first), given);
        assertEquals(List.of(second), builder.h.getItemList());
        assertTrue(((ProtoList<?>) builder.h.getItemList()).isModifiable());
        // The shared default instance still has no items after the builder's change.
        assertEquals(0, BarcodeMessage.DEFAULT_INSTANCE.getItemCount());
    }
}
