package tv.zenmetor.smartlib.engine.executor;

import com.hippo.quickjs.android.JSObject;

import tv.zenmetor.motorjs.JSContext;
import tv.zenmetor.smartlib.engine.CoreEngine;

/**
 * Background work of the engine: a task can be cancelled and its result is handed to JS as an
 * object.
 */
public final class CoreWorker {
    public final CoreEngine coreEngine;

    public CoreWorker(CoreEngine coreEngine) {
        this.coreEngine = coreEngine;
    }

    public interface WorkerResult {
        JSObject toJSObject(JSContext context);
    }

    public interface WorkerTask {
        void cancel();
    }
}
