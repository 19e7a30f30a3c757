package tv.zenmetor.smartlib.player;

import com.hippo.quickjs.android.JSValue;

import tv.zenmetor.smartlib.SmartLib;
import tv.zenmetor.smartlib.engine.player.PlayerAdapterHandler;

/**
 * The catch-all adapter: it accepts a player that no specific adapter knows. It cannot read
 * bitrate, position or duration from an unknown player, so those stay 0 and the capabilities are
 * empty.
 */
public class GenericPlayerAdapter extends PlayerAdapterHandler {
    public GenericPlayerAdapter() {
        super();
    }

    @Override
    public boolean checkPlayer(Object player, Object listener) {
        return true;
    }

    @Override
    public int getBitrate() {
        return 0;
    }

    @Override
    public JSValue getCapabilities() {
        return this.jsContext.createJSObject();
    }

    @Override
    public double getDuration() {
        return 0.0d;
    }

    @Override
    public String getName() {
        return "generic";
    }

    @Override
    public double getPosition() {
        return 0.0d;
    }

    @Override
    public String getVersion() {
        return SmartLib.getInstance().getVersion();
    }

    @Override
    public void initSessionPlayerObjects() {
    }

    @Override
    public void releaseSessionPlayerObjects() {
    }
}
