// Stand-in for the QuickJS binding's JSObject (see JSContext), backed by a Rhino object.
package com.hippo.quickjs.android;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JSObject extends JSValue {
    JSObject(JSContext context, Object value) {
        super(context, value);
    }

    public JSValue getProperty(String name) {
        return JSContext.run(cx -> context.wrap(ScriptableObject.getProperty((Scriptable) value, name)));
    }

    public void setProperty(String name, JSValue property) {
        JSContext.run(cx -> {
            ScriptableObject.putProperty((Scriptable) value, name, property.value);
            return null;
        });
    }
}
