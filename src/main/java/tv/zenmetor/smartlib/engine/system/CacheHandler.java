/*
 * Exposes a string key-value store to scripts as a JS object with set, get, delete and keys. The
 * store is a private SharedPreferences file mirrored by an in-memory HashMap. The constructor
 * copies every persisted string value into the map, so reads are normally served from memory.
 * Writes and deletes go to both layers, and a miss in the map falls back to the preferences and
 * caches any hit.
 */
package tv.zenmetor.smartlib.engine.system;

import android.content.Context;
import android.content.SharedPreferences;

import com.hippo.quickjs.android.JSFunction;
import com.hippo.quickjs.android.JSObject;
import com.hippo.quickjs.android.JSValue;
import com.hippo.quickjs.android.Method;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.zenmetor.motorjs.JSContext;
import tv.zenmetor.motorjs.QuickJSUtils;
import tv.zenmetor.smartlib.engine.manager.LoggerManager;

public final class CacheHandler {
    public static final Companion Companion = new Companion();

    /**
     * Builds the exported object and every value handed back to scripts.
     */
    public final JSContext jsContext;

    /**
     * In-memory mirror of the preference file; keys() lists only this map, so a key shows up there
     * once it has been loaded, set or read.
     */
    public final HashMap<String, String> storage;

    public final SharedPreferences preferences;

    public CacheHandler(Context context, JSContext jsContext) {
        this.jsContext = jsContext;
        this.storage = new HashMap<>();
        // The file name is fixed, so every instance in the app sees the same persisted entries.
        this.preferences = context.getSharedPreferences("smartlib-cache-handler", Context.MODE_PRIVATE);
        loadStorage();
    }

    // Copies the string entries of the persisted preferences into the in-memory storage
    public final void loadStorage() {
        LoggerManager.Companion.getInstance().printDebugLogs("BpkCacheHandler", "Init cache handler...");
        Map<String, ?> all = this.preferences.getAll();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Non-string preference values are skipped, so they never appear in keys().
            if (value instanceof String)
                this.storage.put(key, (String)value);
        }
    }

    public final JSObject createJSObject() {
        JSObject jsObject = this.jsContext.createJSObject();
        try {
            // Each method is found by reflection with its exact parameter types; if one is not
            // found the exception is only printed, and that property and the ones after it stay
            // unset.
            JSFunction jsFunction = this.jsContext.createJSFunction(this, Method.create(Void.class, getClass().getMethod("set", new Class[] { String.class, String.class })));
            jsObject.setProperty("set", jsFunction);
            jsFunction = this.jsContext.createJSFunction(this, Method.create(JSValue.class, getClass().getMethod("get", new Class[] { String.class })));
            jsObject.setProperty("get", jsFunction);
            jsFunction = this.jsContext.createJSFunction(this, Method.create(Void.class, getClass().getMethod("delete", new Class[] { String.class })));
            jsObject.setProperty("delete", jsFunction);
            jsFunction = this.jsContext.createJSFunction(this, Method.create(JSValue.class, getClass().getMethod("keys", new Class[0])));
            jsObject.setProperty("keys", jsFunction);
        } catch (NoSuchMethodException noSuchMethodException) {
            noSuchMethodException.printStackTrace();
        }
        return jsObject;
    }

    public final void set(String key, String value) {
        this.storage.put(key, value);
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString(key, value);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the caller does not wait for the disk write.
        editor.apply();
    }

    public final JSValue get(String key) {
        JSValue value;
        // A map hit returns a JS string; otherwise the preference file is checked and a found
        // value is cached, and a key found in neither gives JS undefined.
        if (this.storage.containsKey(key)) {
            value = this.jsContext.createJSString(this.storage.get(key));
        } else {
            String item = this.preferences.getString(key, null);
            if (item != null) {
                this.storage.put(key, item);
                value = this.jsContext.createJSString(item);
            } else {
                value = this.jsContext.createJSUndefined();
            }
        }
        return value;
    }

    public final void delete(String key) {
        this.storage.remove(key);
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.remove(key);
        editor.apply();
    }

    public final JSValue keys() {
        // Copied into a list so the JS array is a snapshot of the keys at this moment.
        List<String> keys = new ArrayList<>(this.storage.keySet());
        return QuickJSUtils.toJS(this.jsContext, keys);
    }

    public static final class Companion {
        private Companion() {}
    }
}
