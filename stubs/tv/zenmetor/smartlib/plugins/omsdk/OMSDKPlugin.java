// Stand-in for the Open Measurement SDK plugin: the SDK cannot be had, so each step only records
// that it ran.
package tv.zenmetor.smartlib.plugins.omsdk;

import android.content.Context;

import tv.zenmetor.smartlib.engine.CoreEngine;

public final class OMSDKPlugin {
    public boolean initialized;
    public boolean activated;
    public boolean released;

    public OMSDKPlugin(Context context, CoreEngine coreEngine) {
    }

    public void init() {
        this.initialized = true;
    }

    public void activate() {
        this.activated = true;
    }

    public void release() {
        this.released = true;
    }
}
