// Stand-in for the SmartLib ad manager: the ad service it drives cannot be had, so each step only
// records that it ran.
package tv.zenmetor.smartlib.ad;

import android.content.Context;

import tv.zenmetor.smartlib.engine.CoreEngine;

public final class InternalAdManager {
    public boolean initializedOnSameThread;
    public boolean initialized;
    public boolean released;

    public InternalAdManager(Context context, CoreEngine coreEngine) {
    }

    public void initOnSameThread() {
        this.initializedOnSameThread = true;
    }

    public void init() {
        this.initialized = true;
    }

    public void release() {
        this.released = true;
    }
}
