/*
 * Takes CoreEngine once from init to release under Robolectric, with a one-context HTTP server on
 * 127.0.0.1. All JS evaluation happens inside runAndWait, so it runs on the core executor's thread
 * while this test thread blocks until the script finishes. The log redirect listener is set before
 * init so that logs written during init are printed too.
 */
package tv.zenmetor.smartlib.engine;

import com.hippo.quickjs.android.JSValue;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.zenmetor.smartlib.engine.manager.LoggerManager;

/**
 * The engine as an app starts it: init, logs through the redirect listener, a cache key stored
 * and read from JS, one JS GET to a server on 127.0.0.1, then release.
 * Run: mvn -B test -Dtest=EngineExample
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {
    @Test
    public void run() throws Exception {
        // Port 0 lets the system pick a free port, and the URL below reads it back from the
        // server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The reply echoes the request's User-Agent, so the printed body shows which agent the
            // JS RequestManager sent.
            byte[] body = ("hello, " + exchange.getRequestHeaders().getFirst("User-Agent")).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            // The exact byte length is declared up front. Closing the body stream in the
            // try-with-resources block ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        LoggerManager.getInstance().setLogRedirectListener(line -> System.out.println("log: " + line));
        CoreEngine engine = CoreEngine.getInstance();
        engine.init(RuntimeEnvironment.getApplication());
        LoggerManager.getInstance().printInfoLogs("Example", "engine initialised: " + engine.isInitialized());

        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/hello";
        engine.getCoreExecutor().runAndWait(() -> {
            // Sets one key and reads it back in the same script. keys().join() lists all stored
            // keys, separated by commas.
            JSValue cached = engine.getJSContext().evaluate("var c = smartlib.natives.CacheManager;"
                    + " c.set('greeting', 'hi'); 'cache: greeting=' + c.get('greeting') + ', keys=' + c.keys().join();", "example.js");
            System.out.println(org.mozilla.javascript.Context.toString(cached.value));
            // The URL is spliced into the JS source between single quotes. The callback stores the
            // response in r, and the rest of the script formats r into one string.
            JSValue response = engine.getJSContext().evaluate("var r; smartlib.natives.RequestManager.get('" + url
                    + "', {'Accept': 'text/plain'}, 5000, function (res) { r = res; });"
                    + " 'GET: ' + r.statusCode + ' ' + r.message + ', content-type=' + r.headers['content-type'] + ', body=' + r.body;", "example.js");
            System.out.println(org.mozilla.javascript.Context.toString(response.value));
        });

        engine.release();
        // Prints isInitialized again to show the state that release leaves behind.
        System.out.println("released, initialised: " + engine.isInitialized());
        server.stop(0);
    }
}
