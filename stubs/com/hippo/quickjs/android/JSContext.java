// Stand-in for the QuickJS binding's JSContext: the real engine is a native library that cannot
// be had, so this one runs the JavaScript on Rhino (interpreted mode) and wraps every value by its
// JS type.
package com.hippo.quickjs.android;

import java.lang.reflect.InvocationTargetException;
import java.util.function.Function;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class JSContext {
    public final Scriptable scope;

    protected JSContext() {
        this.scope = run(Context::initStandardObjects);
    }

    /** Runs the action with a Rhino context entered on the calling thread. */
    public static <T> T run(Function<Context, T> action) {
        Context cx = Context.enter();
        try {
            cx.setInterpretedMode(true);
            // Rhino interprets scripts at this ES6 level, which covers less of modern JavaScript
            // than QuickJS does, so syntax the real engine accepts can fail to parse here.
            cx.setLanguageVersion(Context.VERSION_ES6);
            return action.apply(cx);
        } finally {
            Context.exit();
        }
    }

    public JSValue wrap(Object value) {
        if (value == null) {
            return new JSNull(this);
        }
        if (value instanceof Undefined || value == Scriptable.NOT_FOUND) {
            return new JSUndefined(this);
        }
        if (value instanceof Boolean) {
            return new JSBoolean(this, value);
        }
        if (value instanceof Number) {
            return new JSNumber(this, value);
        }
        if (value instanceof CharSequence) {
            return new JSString(this, value.toString());
        }
        if (value instanceof org.mozilla.javascript.Function) {
            return new JSFunction(this, value);
        }
        if (value instanceof Scriptable) {
            return new JSObject(this, value);
        }
        return wrap(Context.javaToJS(value, scope));
    }

    public JSValue evaluate(String script, String fileName) {
        return run(cx -> wrap(cx.evaluateString(scope, script, fileName, 1, null)));
    }

    public JSObject getGlobalObject() {
        return new JSObject(this, scope);
    }

    public JSObject createJSObject() {
        return run(cx -> new JSObject(this, cx.newObject(scope)));
    }

    public JSString createJSString(String value) {
        return new JSString(this, value);
    }

    public JSNumber createJSNumber(int value) {
        return new JSNumber(this, value);
    }

    public JSNumber createJSNumber(double value) {
        return new JSNumber(this, value);
    }

    public JSBoolean createJSBoolean(boolean value) {
        return new JSBoolean(this, value);
    }

    public JSUndefined createJSUndefined() {
        return new JSUndefined(this);
    }

    /**
     * A JS function that converts its arguments to the Java method's parameter types (int, long,
     * double, boolean, String, JSValue) and its result back.
     */
    public JSFunction createJSFunction(Object instance, Method method) {
        BaseFunction function = new BaseFunction(scope, ScriptableObject.getFunctionPrototype(scope)) {
            @Override
            public Object call(Context cx, Scriptable callScope, Scriptable thisObj, Object[] args) {
                Class<?>[] types = method.method.getParameterTypes();
                Object[] javaArgs = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    javaArgs[i] = toJava(types[i], i < args.length ? args[i] : Undefined.instance);
                }
                try {
                    Object result = method.method.invoke(instance, javaArgs);
                    if (result instanceof JSValue) {
                        return ((JSValue) result).value;
                    }
                    return result == null ? Undefined.instance : Context.javaToJS(result, scope);
                } catch (InvocationTargetException e) {
                    throw Context.throwAsScriptRuntimeEx(e.getCause());
                } catch (IllegalAccessException e) {
                    throw Context.throwAsScriptRuntimeEx(e);
                }
            }
        };
        return new JSFunction(this, function);
    }

    private Object toJava(Class<?> type, Object value) {
        if (type == int.class) {
            return ScriptRuntime.toInt32(value);
        }
        if (type == long.class) {
            return (long) Context.toNumber(value);
        }
        if (type == double.class) {
            return Context.toNumber(value);
        }
        if (type == boolean.class) {
            return Context.toBoolean(value);
        }
        if (type == String.class) {
            return value == null || value instanceof Undefined ? null : Context.toString(value);
        }
        if (type == JSValue.class) {
            return wrap(value);
        }
        return Context.jsToJava(value, type);
    }

    /** Rhino frees the context's objects by garbage collection; nothing is held natively. */
    public void close() {
    }
}
