/*
 * Runs two checks in one test. First, the NPAW plugin is driven through a LocalMessenger, and the
 * events it recorded are read back by reflection. Second, a DraleRixSenderFlutterApi receives
 * scripted Dart replies, which shows how each callback reports them. The content setup calls come
 * before the fire calls, and the reply list is consumed in call order.
 */
package npaw;

import dralerix.DraleRixSenderFlutterApi;

import gd.g_2;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the Flutter engine: attaches the NPAW plugin and sends it method calls as Dart would,
 * then sends the Cast events to a Dart side that answers.
 * Run: mvn -B test -Dtest=FlutterExample
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterExample {
    @Test
    public void run() throws Exception {
        // The handler returns null for every message, so nothing the plugin sends toward Dart gets
        // an answer.
        LocalMessenger engine = new LocalMessenger(message -> null);
        NpawPlugin plugin = new NpawPlugin();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), engine));
        String channel = "lib_npaw_plugin_flutter";
        System.out.println("getPlatformVersion -> " + engine.invokeMethod(channel, "getPlatformVersion", null));
        engine.invokeMethod(channel, "setupNpawPlugin", Map.of("accountCode", "example-account"));
        engine.invokeMethod(channel, "setContentTitle", Map.of("contentTitle", "Big Buck Bunny"));
        engine.invokeMethod(channel, "setContentIsLive", Map.of("contentIsLive", false));
        engine.invokeMethod(channel, "setContentDuration", Map.of("contentDuration", 596.0d));
        engine.invokeMethod(channel, "fireInit", null);
        engine.invokeMethod(channel, "fireStart", null);
        engine.invokeMethod(channel, "firePause", null);
        engine.invokeMethod(channel, "navigation", Map.of("screenName", "player"));
        System.out.println("fireTeleport -> " + engine.invokeMethod(channel, "fireTeleport", null) + " (not implemented)");
        // npawPlugin is private, so it is read by reflection after setAccessible(true) to list
        // what the calls above recorded.
        Field field = NpawPlugin.class.getDeclaredField("npawPlugin");
        field.setAccessible(true);
        for (g_2.Event event : ((g_2) field.get(plugin)).getEvents()) {
            System.out.println("NPAW event " + event.getName() + " " + event.getArgs() + " with " + event.getOptions());
        }

        // Arrays.asList is used because List.of rejects null, and the ArrayList copy makes
        // remove(0) possible. Replies go out in order: an empty list to onConnected, a code,
        // message and details list to onError, null to onDisconnected, and the fallback List.of()
        // to onProgressChanged once the list is empty.
        List<Object> answers = new java.util.ArrayList<>(java.util.Arrays.asList(List.of(), java.util.Arrays.asList("busy", "Receiver busy", null), null));
        DraleRixSenderFlutterApi cast = new DraleRixSenderFlutterApi(new LocalMessenger(message -> answers.isEmpty() ? List.of() : answers.remove(0)));
        cast.onConnected(result -> print("onConnected", result));
        cast.onError("session lost", result -> print("onError", result));
        cast.onDisconnected(result -> print("onDisconnected", result));
        // 596000 is 1000 times the 596.0 duration set on the NPAW plugin above.
        cast.onProgressChanged(5000L, 596000L, result -> print("onProgressChanged", result));
    }

    /**
     * Returns Unit.INSTANCE so these Java lambdas match Kotlin callbacks that return Unit.
     */
    private static Unit print(String event, Object result) {
        System.out.println("Cast " + event + " -> " + result);
        return Unit.INSTANCE;
    }
}
