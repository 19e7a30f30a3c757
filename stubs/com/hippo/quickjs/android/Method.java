// Stand-in for the QuickJS binding's Method (see JSContext): the Java method a JS function calls.
package com.hippo.quickjs.android;

import java.lang.reflect.Type;

public final class Method {
    final java.lang.reflect.Method method;

    private Method(java.lang.reflect.Method method) {
        this.method = method;
    }

    /** The return type is read from the Java method itself when the result is converted. */
    public static Method create(Type returnType, java.lang.reflect.Method method) {
        return new Method(method);
    }
}
