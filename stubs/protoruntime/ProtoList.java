// Stand-in for the barcode SDK's protobuf-lite list (see h1_2): a list that refuses changes unless
// it was made modifiable.
package protoruntime;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Copies the given items and fixes modifiability once, at construction; protobuf-lite's lists can
 * later be frozen with makeImmutable(), which this stub lacks.
 */
public class ProtoList<E> extends AbstractList<E> {
    private final List<E> items;
    private final boolean modifiable;

    public ProtoList(Collection<? extends E> items, boolean modifiable) {
        this.items = new ArrayList<>(items);
        this.modifiable = modifiable;
    }

    public final boolean isModifiable() {
        return modifiable;
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public E set(int index, E element) {
        checkModifiable();
        return items.set(index, element);
    }

    @Override
    public void add(int index, E element) {
        checkModifiable();
        items.add(index, element);
    }

    @Override
    public E remove(int index) {
        checkModifiable();
        return items.remove(index);
    }

    private void checkModifiable() {
        if (!modifiable) {
            throw new UnsupportedOperationException();
        }
    }
}
