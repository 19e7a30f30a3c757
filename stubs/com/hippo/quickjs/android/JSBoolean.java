// Stand-in for the QuickJS binding's JSBoolean (see JSContext).
package com.hippo.quickjs.android;

public final class JSBoolean extends JSValue {
    JSBoolean(JSContext context, Object value) {
        super(context, value);
    }

    public boolean getBoolean() {
        return (Boolean) value;
    }
}
