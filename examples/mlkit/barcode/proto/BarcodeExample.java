/*
 * Exercises BarcodeBuilder.setItem on the message the builder holds. It is called first on a
 * message with no items, then again after the item list is swapped for one that holds a single
 * scanned item.
 */
package mlkit.barcode.proto;

import java.util.Arrays;

import org.junit.Test;

import protoruntime.ProtoList;

/**
 * Builds a barcode message, reads its fields and replaces an item through the builder.
 * Run: mvn -B test -Dtest=BarcodeExample
 */
public class BarcodeExample {
    @Test
    public void run() {
        BarcodeBuilder builder = new BarcodeBuilder(null);
        // H(4, ...) takes the ord 3 branch, which returns a new BarcodeItem. So scanned and
        // corrected are two distinct objects, and the == checks below can tell them apart.
        BarcodeItem scanned = (BarcodeItem) BarcodeItem.DEFAULT_INSTANCE.H(4, null, null);
        BarcodeItem corrected = (BarcodeItem) BarcodeItem.DEFAULT_INSTANCE.H(4, null, null);
        try {
            builder.setItem(0, scanned);
        } catch (IndexOutOfBoundsException e) {
            System.out.println("setItem(0) on a new message: " + e.getClass().getSimpleName());
        }
        BarcodeMessage message = builder.h;
        System.out.println("rawText='" + message.getRawText() + "' format=" + message.getFormatValue()
                + " encodingType=" + message.getEncodingType() + " items=" + message.getItemCount()
                + " details.format=" + message.getDetails().getFormat() + " scanOptions.type=" + message.getScanOptions().getType());
        // The list is built with false as its second argument and assigned straight to the field,
        // not through the builder. The print then checks whether setItem changed the message's
        // list without touching this one.
        ProtoList<Object> items = new ProtoList<>(Arrays.asList(scanned), false);
        message.items = items;
        builder.setItem(0, corrected);
        System.out.println("after setItem(0): item is the corrected one: " + (message.getItemList().get(0) == corrected)
                + ", the unmodifiable list still holds the scanned one: " + (items.get(0) == scanned));
    }
}
