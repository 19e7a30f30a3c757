// Stand-in for the QuickJS binding's JSNumber (see JSContext).
package com.hippo.quickjs.android;

public final class JSNumber extends JSValue {
    JSNumber(JSContext context, Object value) {
        super(context, value);
    }

    public long getLong() {
        return ((Number) value).longValue();
    }
}
