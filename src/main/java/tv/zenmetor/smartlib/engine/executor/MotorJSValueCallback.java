/*
 * Callback that ignores the delivered JSValue and only calls notifyCallback on its base class.
 */
package tv.zenmetor.smartlib.engine.executor;

import com.hippo.quickjs.android.JSValue;

import core.MotorJSCallback;

public class MotorJSValueCallback extends MotorJSCallback {
    public void callback(JSValue value) {
        notifyCallback();
    }
}
