package bridge;

import com.hippo.quickjs.android.JSFunction;
import com.hippo.quickjs.android.JSObject;

import tv.zenmetor.smartlib.engine.CoreEngine;

/**
 * Wraps the bundle's global `smartlib` module: native managers go in through its register
 * function, and its singletons (SmartLib, LoggerManager, AppStateManager, ...) come out by name.
 */
public final class CoreSingleton {
    public final JSObject module;

    public CoreSingleton(JSObject module) {
        this.module = module;
    }

    public final void register(String name, JSObject nativeManager) {
        JSFunction register = this.module.getProperty("register").cast(JSFunction.class);
        register.invoke(this.module, CoreEngine.getInstance().getJSContext().createJSString(name), nativeManager);
    }

    public final JSObject get(String name) {
        return this.module.getProperty(name).cast(JSObject.class);
    }
}
