// Stand-in for the QuickJS binding's JSNull (see JSContext).
package com.hippo.quickjs.android;

public final class JSNull extends JSValue {
    JSNull(JSContext context) {
        super(context, null);
    }
}
