// Stand-in for the MotorJS entry point: hands out Rhino-backed runtimes (see JSContext).
package tv.zenmetor.motorjs;

public final class QuickJS {
    private QuickJS() {
    }

    public JSRuntime createJSRuntime() {
        return new JSRuntime();
    }

    public static final class Builder {
        public QuickJS build() {
            return new QuickJS();
        }
    }
}
