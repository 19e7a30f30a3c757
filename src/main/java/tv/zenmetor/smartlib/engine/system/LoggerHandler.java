/*
 * Lets scripts log through a JS object with a single log function taking a level, tag, message and
 * one extra value. When the LoggerManager has a redirect listener, each message becomes a
 * logcat-style text line handed to that listener. Otherwise it goes to Android logcat at the
 * matching priority. Levels 0 to 4 map to verbose, debug, info, warn and error.
 */
package tv.zenmetor.smartlib.engine.system;

import android.os.Process;
import android.util.Log;

import com.hippo.quickjs.android.JSFunction;
import com.hippo.quickjs.android.JSObject;
import com.hippo.quickjs.android.JSValue;
import com.hippo.quickjs.android.Method;

import java.text.SimpleDateFormat;
import java.util.Date;

import tv.zenmetor.motorjs.JSContext;
import tv.zenmetor.smartlib.engine.manager.LoggerManager;

public final class LoggerHandler {
    public final LoggerManager loggerManager;

    public LoggerHandler(LoggerManager loggerManager) {
        this.loggerManager = loggerManager;
    }

    public final JSObject createJSObject(JSContext context) {
        JSObject jsObject = context.createJSObject();
        try {
            // The reflected signature (int, String, String, JSValue) must match log exactly or
            // getMethod fails and the object has no log property.
            JSFunction jsFunction = context.createJSFunction(this, Method.create(Void.class, getClass().getMethod("log", new Class[] { int.class, String.class, String.class, JSValue.class })));
            jsObject.setProperty("log", jsFunction);
        } catch (NoSuchMethodException noSuchMethodException) {
            noSuchMethodException.printStackTrace();
        }
        return jsObject;
    }

    /**
     * Example: level 3, tag "Net", message "slow" with a listener gives "<date> <pid>-<tid> W/Net:
     * slow"; without one it calls Log.w("Net", "slow").
     */
    public final void log(int level, String tag, String logs, JSValue error) {
        if (this.loggerManager.getRedirectListener() != null) {
            // Logcat-like line: date, pid-thread id, level letter, tag and message
            String prefix = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS")).format(new Date()) + " " + Process.myPid() + "-" + Thread.currentThread().getId() + " ";
            // A level outside 0 to 4 adds no letter, so the redirected line reads "<date>
            // <pid>-<tid> Tag: msg".
            if (level != 0) {
                if (level != 1) {
                    if (level != 2) {
                        if (level != 3) {
                            if (level == 4)
                                prefix = prefix + "E/";
                        } else {
                            prefix = prefix + "W/";
                        }
                    } else {
                        prefix = prefix + "I/";
                    }
                } else {
                    prefix = prefix + "D/";
                }
            } else {
                prefix = prefix + "V/";
            }
            String msg = prefix + tag + ": " + logs;
            LoggerManager.LogRedirectListener logRedirectListener = this.loggerManager.getRedirectListener();
            if (logRedirectListener != null)
                logRedirectListener.onLog(msg);
        } else if (level != 0) {
            if (level != 1) {
                if (level != 2) {
                    if (level != 3) {
                        if (level == 4)
                            Log.e(tag, logs);
                    } else {
                        Log.w(tag, logs);
                    }
                } else {
                    Log.i(tag, logs);
                }
            } else {
                Log.d(tag, logs);
            }
        } else {
            Log.v(tag, logs);
        }
    }
}
