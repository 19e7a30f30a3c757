/*
 * Runs the JS RequestManager against a local JDK HttpServer that records what it receives into
 * seen and always answers 201 with body pong and an X-Served-By header. The GET and POST tests
 * check both the response object handed to the JS callback and the method, headers and body the
 * server saw. The third test points at a closed port. Each test reads r in the same script that
 * made the call, so it relies on the callback having run by the time get or post returns.
 */
package tv.zenmetor.smartlib.engine.system;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Collections;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.zenmetor.smartlib.engine.Engines;

@RunWith(RobolectricTestRunner.class)
public class RequestHandlerTest {
    /**
     * Synchronized because the server's handler writes it on a server thread while the test thread
     * reads it.
     */
    private final Map<String, String> seen = Collections.synchronizedMap(new HashMap<>());
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Set before the engine starts, because the expected User-Agent begins with this value.
        System.setProperty("http.agent", "Dalvik/2.1.0");
        // Port 0 lets the OS pick a free port, which url() reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seen.put("method", exchange.getRequestMethod());
            seen.put("client", exchange.getRequestHeaders().getFirst("X-Client"));
            seen.put("agent", exchange.getRequestHeaders().getFirst("User-Agent"));
            seen.put("type", exchange.getRequestHeaders().getFirst("Content-Type"));
            seen.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "pong".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Served-By", "test");
            exchange.sendResponseHeaders(201, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Engines.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        Engines.stop();
    }

    private String url() {
        return "'http://127.0.0.1:" + server.getAddress().getPort() + "/ping'";
    }

    @Test
    public void jsGetReceivesTheResponseWithLowerCasedHeaders() {
        // Header names are expected in lower case, and message carries the reason phrase for 201.
        assertEquals("201|pong|test|Created", Engines.eval("var r; smartlib.natives.RequestManager.get(" + url()
                + ", {'X-Client': 'js'}, 5000, function (res) { r = res; });"
                + " [r.statusCode, r.body, r.headers['x-served-by'], r.message].join('|')"));
        assertEquals("GET", seen.get("method"));
        assertEquals("js", seen.get("client"));
        // The expected User-Agent chains the http.agent value, a SmartLib token and the OkHttp
        // version, compared as given.
        assertEquals("Dalvik/2.1.0 SmartLib/44d4f3d OkHttp/4.9.3", seen.get("agent"));
    }

    @Test
    public void jsPostSendsItsBody() {
        assertEquals("201", Engines.eval("var r; smartlib.natives.RequestManager.post(" + url()
                + ", {}, 'hello', 5000, function (res) { r = res; }); r.statusCode"));
        assertEquals("POST", seen.get("method"));
        assertEquals("hello", seen.get("body"));
        // With no Content-Type the body is sent as text/plain; a given type is kept. Either way,
        // charset=utf-8 is appended.
        assertEquals("text/plain; charset=utf-8", seen.get("type"));
        Engines.eval("smartlib.natives.RequestManager.post(" + url() + ", {'Content-Type': 'application/json'}, '{}', 5000, function (res) {});");
        assertEquals("application/json; charset=utf-8", seen.get("type"));
    }

    @Test
    public void aRefusedConnectionGivesStatusZeroAndAnEmptyBody() throws Exception {
        int port;
        // Binding port 0 and then closing the socket leaves a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        // The result 0||0 means status 0, a body that joins as empty (an empty string, null or
        // undefined), and no headers.
        assertEquals("0||0", Engines.eval("var r; smartlib.natives.RequestManager.get('http://127.0.0.1:" + port
                + "/', {}, 2000, function (res) { r = res; }); [r.statusCode, r.body, Object.keys(r.headers).length].join('|')"));
    }
}
