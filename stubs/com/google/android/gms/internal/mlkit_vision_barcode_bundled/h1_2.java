// Stand-in for the barcode SDK's protobuf-lite message base (obfuscated names kept): its runtime
// cannot be had. It keeps the default instances and the message info as given, and hands out the
// lists the messages start from; it neither parses nor serialises.
package com.google.android.gms.internal.mlkit_vision_barcode_bundled;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import protoruntime.MessageLike;
import protoruntime.PrimitiveList;
import protoruntime.ProtoList;

public abstract class h1_2<M extends h1_2<M, B>, B> {
    private static final Map<Class<?>, h1_2<?, ?>> defaultInstances = new ConcurrentHashMap<>();

    /** Registers the default instance of a message class. */
    protected static <T extends h1_2<?, ?>> void A(Class<T> type, T defaultInstance) {
        defaultInstances.put(type, defaultInstance);
    }

    /** The message info: the default instance, its info string and objects, as given. */
    protected static Object x(MessageLike defaultInstance, String info, Object[] objects) {
        return new Object[] { defaultInstance, info, objects };
    }

    /** An empty, unmodifiable message list. */
    protected static <E> ProtoList<E> u() {
        return new ProtoList<>(Collections.emptyList(), false);
    }

    /** An empty, unmodifiable list of numbers. */
    protected static PrimitiveList t() {
        return new PrimitiveList();
    }

    /** A modifiable copy of the list. */
    protected static <E> ProtoList<E> v(ProtoList<E> list) {
        return new ProtoList<>(list, true);
    }

    /**
     * The generated dispatch; `method` counts from 1: memoized is-initialized, set it, build the
     * message info, new mutable instance, new builder, default instance.
     */
    protected abstract Object H(int method, Object arg0, Object arg1);
}
