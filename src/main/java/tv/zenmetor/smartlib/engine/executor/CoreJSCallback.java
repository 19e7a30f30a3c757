package tv.zenmetor.smartlib.engine.executor;

import com.hippo.quickjs.android.JSObject;

/**
 * Receives a JS object on the core executor.
 */
public interface CoreJSCallback {
    void run(JSObject jsObject);
}
