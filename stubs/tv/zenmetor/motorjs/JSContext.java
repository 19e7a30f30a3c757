// Stand-in for the MotorJS context, the QuickJS binding's context on Rhino (see
// com.hippo.quickjs.android.JSContext).
package tv.zenmetor.motorjs;

public final class JSContext extends com.hippo.quickjs.android.JSContext {
    JSContext() {
    }
}
