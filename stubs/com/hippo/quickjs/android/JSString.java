// Stand-in for the QuickJS binding's JSString (see JSContext).
package com.hippo.quickjs.android;

public final class JSString extends JSValue {
    JSString(JSContext context, Object value) {
        super(context, value);
    }

    public String getString() {
        return (String) value;
    }
}
