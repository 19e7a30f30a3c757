/*
 * Supplies what a device and host app would give BetterPlayerDownloadService under Robolectric: an
 * HTTP server on the loopback address, a validated internet connection, start intents and a way to
 * pump the main looper. Tests call serve and connectNetwork in setUp and build intents with intent
 * or downloadIntent. They start the service with start, then poll with idleUntil while the looper
 * runs queued work. reset must run after each test because DownloadUtil keeps its download manager
 * and cache in static fields that outlive the test.
 */
package app.download;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.galralio.better_player.BetterPlayerDownloadService;
import com.google.android.exoplayer2.offline.DownloadService;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The host's part for the download service: a local server, a validated network, the looper. */
public final class Downloads {
    private Downloads() {
    }

    /** Serves each path's bytes on 127.0.0.1. */
    public static HttpServer serve(HashMap<String, byte[]> files) throws Exception {
        // Port 0 lets the OS pick a free port, which callers read back from getAddress; a backlog
        // of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Lookup uses the path alone, so query strings play no part. An unknown path answers
            // 404 with length -1, meaning no body, and the stream is still closed so the exchange
            // ends.
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    /** As a device would report it once its network is up and validated. */
    public static void connectNetwork() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities are attached to whatever network getActiveNetwork reports, so code that
        // queries the active network sees both INTERNET and VALIDATED.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    public static Intent intent(String action, String url, String vodId) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, BetterPlayerDownloadService.class).putExtra("action", action).putExtra("url", url);
        // vodId is added only when given, so a test can send a command that lacks it.
        return vodId == null ? intent : intent.putExtra("vodId", vodId);
    }

    public static Intent downloadIntent(String url, String vodId) {
        // Every extra a download command carries is filled in, with an empty drmType for a clear
        // stream. Tests override single extras afterwards, since a later putExtra with the same
        // key replaces the value.
        return intent("download", url, vodId)
                .putExtra("drmHeader", new HashMap<>(java.util.Map.of("Authorization", "Bearer t")))
                .putExtra("drmType", "")
                .putExtra("imageUrl", "http://127.0.0.1/poster.png")
                .putExtra("vodTitle", "Title " + vodId)
                .putExtra("downloadDirectoryPath", RuntimeEnvironment.getApplication().getFilesDir().getPath());
    }

    /** Creates the service and hands it the intent; later intents go to the same service. */
    public static ServiceController<BetterPlayerDownloadService> start(Intent intent) {
        // create() runs onCreate, and startCommand(0, 1) delivers the intent with start id 1.
        // Tests send later intents through withIntent on the returned controller, using higher
        // start ids.
        ServiceController<BetterPlayerDownloadService> service = Robolectric.buildService(BetterPlayerDownloadService.class, intent).create();
        service.startCommand(0, 1);
        return service;
    }

    /** Idles the main looper until the condition holds, for the given seconds at most. */
    public static boolean idleUntil(int seconds, BooleanSupplier condition) throws InterruptedException {
        // The loop runs seconds * 20 rounds with a 50 ms sleep each; for example, 5 seconds gives
        // 100 rounds. The condition is checked right after each idle, so work the looper has just
        // run counts before any sleep.
        for (int i = 0; i < seconds * 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The download manager and its cache live as long as the process: a test ends them. */
    public static void reset() throws Exception {
        // Clears the download manager helpers that DownloadService keeps statically, so the next
        // test's service does not find one left from this test.
        DownloadService.clearDownloadManagerHelpers();
        for (String name : new String[] { "downloadManager", "cache" }) {
            // Reflection reaches the private static fields. Each non-null value is released
            // through its public release method, then the field is set back to null.
            Field field = DownloadUtil.class.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(null);
            if (value != null) {
                value.getClass().getMethod("release").invoke(value);
            }
            field.set(null, null);
        }
    }
}
