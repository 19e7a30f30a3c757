package core;

/**
 * Base of the MotorJS callbacks: a thread waiting on the callback object wakes when it is called.
 */
public class MotorJSCallback {
    public final synchronized void notifyCallback() {
        notifyAll();
    }
}
