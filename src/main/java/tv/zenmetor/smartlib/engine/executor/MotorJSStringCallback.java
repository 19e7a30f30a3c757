/*
 * Callback that ignores the delivered string and only calls notifyCallback.
 */
package tv.zenmetor.smartlib.engine.executor;

import core.MotorJSCallback;

public class MotorJSStringCallback extends MotorJSCallback {
    public void callback(String value) {
        notifyCallback();
    }
}
