/*
 * Drives NpawPlugin through the method channel it registers when attached, with LocalMessenger
 * playing Dart's side. The plugin's private npawPlugin field is read by reflection to inspect what
 * the calls produced. Each test gets a fresh plugin and messenger, attached in the @Before method.
 * A call's outcome is judged by the decoded reply: a one-element list on success, null for a
 * method the plugin does not handle, or the exception a bad argument raises.
 */
package npaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.os.Build;

import gd.g_2;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pc.e_2;

@RunWith(RobolectricTestRunner.class)
public class NpawPluginTest {
    private static final String CHANNEL = "lib_npaw_plugin_flutter";
    /**
     * Dart never answers platform messages here; only method calls sent into the plugin matter.
     */
    private final LocalMessenger messenger = new LocalMessenger(message -> null);
    private final NpawPlugin plugin = new NpawPlugin();

    @Before
    public void attach() {
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger));
    }

    private Object call(String method, Object arguments) {
        return messenger.invokeMethod(CHANNEL, method, arguments);
    }

    private g_2 npaw() throws Exception {
        Field field = NpawPlugin.class.getDeclaredField("npawPlugin");
        field.setAccessible(true);
        return (g_2) field.get(plugin);
    }

    @Test
    public void callsOnTheChannelReachTheSdk() throws Exception {
        // A successful reply is a one-element list, and a void method's result is the null inside
        // it.
        assertEquals(List.of("Android " + Build.VERSION.RELEASE), call("getPlatformVersion", null));
        assertEquals(Collections.singletonList(null), call("setupNpawPlugin", Map.of("accountCode", "acme")));
        call("setContentTitle", Map.of("contentTitle", "Pilot"));
        assertEquals(Collections.singletonList(null), call("fireInit", null));
        call("fireStart", null);
        call("setPosition", Map.of("position", 12.5d));
        call("startSession", Map.of("screenName", "home", "dimensions", Map.of("tab", "films")));
        List<String> events = new ArrayList<>();
        // Each recorded event is flattened to its name, args and options. The expected strings
        // show that options set before fireInit accompany every later event.
        for (g_2.Event event : npaw().getEvents()) {
            events.add(event.getName() + event.getArgs() + event.getOptions());
        }
        assertEquals(List.of("init[]{accountCode=acme, contentTitle=Pilot}", "start[]{accountCode=acme, contentTitle=Pilot}",
                "position[12.5]{accountCode=acme, contentTitle=Pilot}", "sessionStart[home, {tab=films}]{accountCode=acme, contentTitle=Pilot}"), events);
        // The context passed in the binding at attach time is the application.
        assertEquals(RuntimeEnvironment.getApplication(), npaw().getContext());
    }

    @Test
    public void eachMetadataSetterCastsItsValueType() throws Exception {
        // setContentIsLive is called once before setupNpawPlugin and again after it; only the
        // options map that results is checked.
        call("setContentIsLive", Map.of("contentIsLive", true));
        call("setupNpawPlugin", Map.of("accountCode", "acme"));
        call("setContentIsLive", Map.of("contentIsLive", true));
        call("setContentDuration", Map.of("contentDuration", 3600.5d));
        // An Integer sent over the channel is stored as a Long, while a String setter given a
        // number throws ClassCastException.
        call("setContentBitrate", Map.of("contentBitrate", 4000000));
        call("setAccountCode", Map.of("accountCode", "other"));
        assertEquals("{accountCode=other, contentIsLive=true, contentDuration=3600.5, contentBitrate=4000000}", npaw().getOptions().getValues().toString());
        assertEquals(Long.class, npaw().getOptions().getValues().get("contentBitrate").getClass());
        assertThrows(ClassCastException.class, () -> call("setContentTitle", Map.of("contentTitle", 7)));
    }

    @Test
    public void logLevelsOneToSixMapAndOthersThrow() {
        // Level 1 maps to VERBOSE and level 6 to SILENT, while 7 lies outside the mapped range and
        // throws IllegalArgumentException.
        call("setLogLevel", Map.of("logLevel", 1));
        assertEquals(e_2.b_2.VERBOSE, e_2.a.getLevel());
        call("setLogLevel", Map.of("logLevel", 6));
        assertEquals(e_2.b_2.SILENT, e_2.a.getLevel());
        assertThrows(IllegalArgumentException.class, () -> call("setLogLevel", Map.of("logLevel", 7)));
    }

    @Test
    public void anUnknownMethodIsNotImplemented() {
        // An unknown method name gets no reply, so call returns null.
        assertNull(call("fireTeleport", null));
    }
}
