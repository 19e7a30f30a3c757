/*
 * Checks that calling callback on either callback type wakes a thread blocked in wait() on that
 * object's monitor.
 */
package tv.zenmetor.smartlib.engine.executor;

import static org.junit.Assert.assertFalse;

import core.MotorJSCallback;

import org.junit.Test;

public class MotorJSCallbackTest {
    private static Thread waitOn(MotorJSCallback callback) throws InterruptedException {
        Thread waiter = new Thread(() -> {
            synchronized (callback) {
                try {
                    callback.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        waiter.start();
        // Polling until the waiter reaches WAITING ensures the wake-up from callback cannot arrive
        // before wait() and be lost.
        while (waiter.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
        return waiter;
    }

    @Test
    public void callingTheCallbackWakesTheWaitingThread() throws Exception {
        MotorJSStringCallback stringCallback = new MotorJSStringCallback();
        Thread first = waitOn(stringCallback);
        stringCallback.callback("done");
        // join with a five-second limit returns either way; the isAlive check below shows whether
        // the waiter actually woke.
        first.join(5000);
        MotorJSValueCallback valueCallback = new MotorJSValueCallback();
        Thread second = waitOn(valueCallback);
        valueCallback.callback(null);
        second.join(5000);
        assertFalse(first.isAlive() || second.isAlive());
    }
}
