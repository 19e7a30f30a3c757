// Stand-in for the QuickJS binding's JSUndefined (see JSContext).
package com.hippo.quickjs.android;

public final class JSUndefined extends JSValue {
    JSUndefined(JSContext context) {
        super(context, org.mozilla.javascript.Undefined.instance);
    }
}
