// Stand-in for the MotorJS runtime: creates Rhino-backed contexts (see JSContext).
package tv.zenmetor.motorjs;

public final class JSRuntime {
    JSRuntime() {
    }

    /** Rhino's interpreter grows its own stack, so the limit is not applied. */
    public void setMaxStackSize(int size) {
    }

    public JSContext createJSContext() {
        return new JSContext();
    }

    public void close() {
    }
}
