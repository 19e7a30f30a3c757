// Stand-in for the MotorJS helpers, working on the Rhino-backed values (see JSContext).
package tv.zenmetor.motorjs;

import com.hippo.quickjs.android.JSObject;
import com.hippo.quickjs.android.JSValue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public final class QuickJSUtils {
    private QuickJSUtils() {
    }

    /** Strings, numbers and booleans as they are; a List becomes a JS array. */
    public static JSValue toJS(JSContext context, Object value) {
        return context.wrap(com.hippo.quickjs.android.JSContext.run(cx -> toRhino(cx, context, value)));
    }

    private static Object toRhino(Context cx, JSContext context, Object value) {
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            Object[] items = new Object[list.size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = toRhino(cx, context, list.get(i));
            }
            return cx.newArray(context.scope, items);
        }
        return Context.javaToJS(value, context.scope);
    }

    /** The object's own properties: strings as String, undefined as null, objects as JSValue. */
    public static Map<String, Object> toMap(JSContext context, JSObject object) {
        return com.hippo.quickjs.android.JSContext.run(cx -> {
            Map<String, Object> map = new LinkedHashMap<>();
            Scriptable scriptable = (Scriptable) object.value;
            for (Object id : scriptable.getIds()) {
                Object value = ScriptableObject.getProperty(scriptable, id.toString());
                if (value instanceof CharSequence) {
                    value = value.toString();
                } else if (value instanceof Undefined) {
                    value = null;
                } else if (value instanceof Scriptable) {
                    value = context.wrap(value);
                }
                map.put(id.toString(), value);
            }
            return map;
        });
    }

    /** Calls the constructor found at the dotted path from the global object, e.g. "a.b.C". */
    public static JSObject create(JSContext context, String constructorPath) {
        return com.hippo.quickjs.android.JSContext.run(cx -> {
            Object target = context.scope;
            for (String name : constructorPath.split("\\.")) {
                target = ScriptableObject.getProperty((Scriptable) target, name);
            }
            Function constructor = (Function) target;
            Callable construct = (c, scope, self, args) -> constructor.construct(c, scope, args);
            return (JSObject) context.wrap(ScriptRuntime.hasTopCall(cx) ? constructor.construct(cx, context.scope, new Object[0])
                    : ScriptRuntime.doTopCall(construct, cx, context.scope, context.scope, new Object[0]));
        });
    }

    /** Runs the promise jobs that JS code has queued. */
    public static void executePendingJobs(JSContext context) {
        com.hippo.quickjs.android.JSContext.run(cx -> {
            cx.processMicrotasks();
            return null;
        });
    }
}
