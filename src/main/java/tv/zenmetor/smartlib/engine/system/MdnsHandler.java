/*
 * Lets scripts start and stop mDNS discovery of one service type through a JS object with start
 * and stop. start creates a fresh InternalMdnsManager for the given type and a new
 * MdnsDiscoveryListener bound to the CoreEngine, replacing any previous pair. The started flag
 * turns repeat start calls into no-ops until stop clears it. stop and release halt discovery on
 * the current manager and drop the listener but keep the manager, which the next start stops
 * before replacing.
 */
package tv.zenmetor.smartlib.engine.system;

import android.content.Context;

import com.hippo.quickjs.android.JSFunction;
import com.hippo.quickjs.android.JSObject;
import com.hippo.quickjs.android.Method;

import tv.zenmetor.motorjs.JSContext;
import tv.zenmetor.smartlib.engine.CoreEngine;
import tv.zenmetor.smartlib.engine.manager.InternalMdnsManager;

import mdns.MdnsDiscoveryListener;

public final class MdnsHandler {
    public static final Companion Companion = new Companion();

    public final Context context;

    public final CoreEngine coreEngine;

    public final JSContext jsContext;

    public MdnsDiscoveryListener discoveryListener;

    public InternalMdnsManager mdnsManager;

    /**
     * True between start and stop; guards start against running twice.
     */
    public boolean started;

    public MdnsHandler(Context context, CoreEngine coreEngine) {
        // The application context is kept when there is one, so the handler does not hold a
        // shorter-lived context such as an Activity.
        this.context = (context.getApplicationContext() != null) ? context.getApplicationContext() : context;
        this.coreEngine = coreEngine;
        this.jsContext = coreEngine.getJSContext();
    }

    public final JSObject createJSObject() {
        JSObject jsObject = this.jsContext.createJSObject();
        try {
            JSFunction jsFunction = this.jsContext.createJSFunction(this, Method.create(Void.class, getClass().getMethod("start", new Class[] { String.class })));
            jsObject.setProperty("start", jsFunction);
            jsFunction = this.jsContext.createJSFunction(this, Method.create(Void.class, getClass().getMethod("stop", new Class[0])));
            jsObject.setProperty("stop", jsFunction);
        } catch (NoSuchMethodException noSuchMethodException) {
            noSuchMethodException.printStackTrace();
        }
        return jsObject;
    }

    /**
     * Example: start("_a._tcp") then start("_b._tcp") with no stop in between keeps discovering
     * the first type, because the second call returns at once.
     */
    public final void start(String serviceType) {
        if (!this.started) {
            this.started = true;
            // A manager left over from an earlier start is stopped with whatever listener the
            // field holds before it is replaced.
            InternalMdnsManager mdnsManager = this.mdnsManager;
            if (mdnsManager != null)
                mdnsManager.stopDiscovery(this.discoveryListener);
            this.mdnsManager = new InternalMdnsManager(this.context, serviceType);
            this.mdnsManager.stopDiscovery(this.discoveryListener);
            this.discoveryListener = null;
            this.discoveryListener = new MdnsDiscoveryListener(this.coreEngine);
            if (this.mdnsManager != null)
                this.mdnsManager.startDiscovery(this.discoveryListener);
        }
    }

    public final void stop() {
        InternalMdnsManager mdnsManager = this.mdnsManager;
        if (mdnsManager != null)
            mdnsManager.stopDiscovery(this.discoveryListener);
        this.discoveryListener = null;
        this.started = false;
    }

    /**
     * Release only stops discovery; the handler can be started again afterwards.
     */
    public final void release() {
        stop();
    }

    public static final class Companion {
        private Companion() {}
    }
}
