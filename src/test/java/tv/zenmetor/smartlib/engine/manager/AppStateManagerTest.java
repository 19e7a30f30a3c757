/*
 * Robolectric tests that start the engine, change what Android reports about the device, network,
 * music volume or process lifecycle, and read the JS object smartlib.AppStateManager back through
 * Engines.eval until it shows the expected values. Changes reach the manager in one of two ways:
 * the test calls its receiver or settings hook directly, or it lets Robolectric's main looper run
 * lifecycle callbacks. Shadow settings made before Engines.start are already in place when the
 * engine first reports the device, and tearDown stops the engine each test started.
 */
package tv.zenmetor.smartlib.engine.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import java.time.Duration;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import tv.zenmetor.smartlib.engine.CoreEngine;
import tv.zenmetor.smartlib.engine.Engines;

@RunWith(RobolectricTestRunner.class)
public class AppStateManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Engines.stop();
    }

    /**
     * Polls the JS expression every 50 ms for up to 100 retries, about five seconds, because the
     * values reach JS asynchronously; inside the expression, a is bound to
     * smartlib.AppStateManager. The final assert reports the last value seen, so a timeout fails
     * with the actual string.
     */
    private static void waitFor(String expected, String expression) throws InterruptedException {
        Supplier<String> actual = () -> Engines.eval("var a = smartlib.AppStateManager; " + expression);
        String value = actual.get();
        for (int i = 0; i < 100 && !expected.equals(value); i++) {
            Thread.sleep(50);
            value = actual.get();
        }
        assertEquals(expected, value);
    }

    /**
     * The detailed state is CONNECTED only for State.CONNECTED and DISCONNECTED otherwise, and the
     * available flag is always true, so the tests vary only the type, subtype and connection
     * state.
     */
    private void setNetwork(int type, int subtype, NetworkInfo.State state) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(detailed, type, subtype, true, state));
    }

    @Test
    public void theEngineSendsDeviceInfoAndBindsOnStart() throws Exception {
        Engines.start();
        // With Robolectric's default device, the test expects os Android, the emulated release,
        // type smartphone and bound true, joined by spaces.
        waitFor("Android " + Build.VERSION.RELEASE + " smartphone true", "a.device.os + ' ' + a.device.osVersion + ' ' + a.device.type + ' ' + a.bound");
    }

    @Test
    public void aTvIsToldApartByItsSystemFeature() throws Exception {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        Engines.start();
        // Until the manager is bound, the expression yields 'unbound', so waitFor keeps polling;
        // the leanback feature declared before start is expected to make the type tv.
        waitFor("tv", "a.bound ? a.device.type : 'unbound'");
    }

    /**
     * A 1280x800 dp screen at mdpi, with no leanback feature, is expected to report as tablet.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-mdpi")
    public void aLargeScreenIsATablet() throws Exception {
        Engines.start();
        waitFor("tablet", "a.bound ? a.device.type : 'unbound'");
    }

    @Test
    public void networkChangesReachJsWithTheirTypeCodes() throws Exception {
        CoreEngine engine = Engines.start();
        setNetwork(ConnectivityManager.TYPE_ETHERNET, 0, NetworkInfo.State.CONNECTED);
        // The receiver is called directly with a null intent rather than through a broadcast, so
        // the network details can only come from the ConnectivityManager shadow set just above.
        engine.appStateManager.onReceive(context, null);
        // Ethernet is expected to show as available with type code 30, and mobile with subtype 13
        // as code 23; the test checks these codes as given.
        waitFor("true 30", "a.networkAvailable + ' ' + a.networkType");
        setNetwork(ConnectivityManager.TYPE_MOBILE, 13, NetworkInfo.State.CONNECTED);
        engine.appStateManager.onReceive(context, null);
        waitFor("true 23", "a.networkAvailable + ' ' + a.networkType");
        // The WiFi info still has its available flag set, yet the test expects networkAvailable
        // false, so availability must follow the DISCONNECTED state; a null active network must
        // also read as false.
        setNetwork(ConnectivityManager.TYPE_WIFI, 0, NetworkInfo.State.DISCONNECTED);
        engine.appStateManager.onReceive(context, null);
        waitFor("false", "String(a.networkAvailable)");
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        engine.appStateManager.onReceive(context, null);
        waitFor("false", "String(a.networkAvailable)");
    }

    @Test
    public void crossingTheVolumeThresholdMutesAndUnmutes() throws Exception {
        AudioManager audio = context.getSystemService(AudioManager.class);
        // Volume 5 before start gives an unmuted baseline; the test then expects 1 to read as
        // muted and 2 as unmuted, which puts the threshold between them.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        CoreEngine engine = Engines.start();
        waitFor("true", "String(a.bound)");
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        // The companion hook is called by hand in place of a settings-change notification, so the
        // new volume is read at once.
        AppStateManager.Companion.onSettingsChanged(engine.appStateManager);
        waitFor("true", "String(a.muted)");
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        AppStateManager.Companion.onSettingsChanged(engine.appStateManager);
        waitFor("false", "String(a.muted)");
    }

    @Test
    public void theProcessLifecycleMovesTheAppToForegroundAndBackground() throws Exception {
        // Running the androidx startup provider initialises process lifecycle tracking, which the
        // foreground flag follows; idling the main looper lets the start and resume events it
        // posts run.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.galralio.better_player.androidx-startup");
        Engines.start();
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("true", "String(a.foreground)");
        // ProcessLifecycleOwner reports pause and stop after a short delay, so the looper is
        // advanced a full second before the test expects foreground false.
        activity.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("false", "String(a.foreground)");
    }
}
