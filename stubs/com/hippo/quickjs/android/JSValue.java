// Stand-in for the QuickJS binding's JSValue (see JSContext): a Rhino value with its context.
package com.hippo.quickjs.android;

public abstract class JSValue {
    public final JSContext context;
    public final Object value;

    JSValue(JSContext context, Object value) {
        this.context = context;
        this.value = value;
    }

    public final <T extends JSValue> T cast(Class<T> type) {
        if (type.isInstance(this)) {
            return type.cast(this);
        }
        throw new ClassCastException("Expected " + type.getSimpleName() + ", got " + getClass().getSimpleName());
    }
}
