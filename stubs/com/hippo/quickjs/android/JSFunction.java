// Stand-in for the QuickJS binding's JSFunction (see JSContext), backed by a Rhino function.
package com.hippo.quickjs.android;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class JSFunction extends JSObject {
    JSFunction(JSContext context, Object value) {
        super(context, value);
    }

    /** A null receiver calls the function on the global object. */
    public JSValue invoke(JSValue thisObj, JSValue... args) {
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = args[i].value;
        }
        Scriptable self = thisObj == null ? context.scope : (Scriptable) thisObj.value;
        return JSContext.run(cx -> context.wrap(((Function) value).call(cx, context.scope, self, values)));
    }
}
