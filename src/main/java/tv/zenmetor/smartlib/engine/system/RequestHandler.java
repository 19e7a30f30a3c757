/*
 * Performs blocking HTTP GET and POST requests for scripts through a JS object with get and post,
 * using OkHttp. Each call turns the JS header object into a string map, builds a request, picks an
 * OkHttpClient cached by timeout and runs the call on the calling thread. It then invokes the JS
 * callback with a result object holding body, headers, statusCode and message. The task classes
 * keep network failures from escaping: a failed call yields status 0 with an empty body and
 * message. All clients share one static connection pool and an interceptor that stamps the
 * handler's current User-Agent on each request.
 */
package tv.zenmetor.smartlib.engine.system;

import android.content.Context;

import com.hippo.quickjs.android.JSFunction;
import com.hippo.quickjs.android.JSObject;
import com.hippo.quickjs.android.JSValue;
import com.hippo.quickjs.android.Method;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import tv.zenmetor.motorjs.JSContext;
import tv.zenmetor.motorjs.QuickJSUtils;
import tv.zenmetor.smartlib.SmartLib;
import tv.zenmetor.smartlib.engine.executor.CoreWorker;
import tv.zenmetor.smartlib.engine.manager.LoggerManager;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class RequestHandler {
    public static final Companion Companion = new Companion();

    /**
     * Static, so every handler and every cached client reuses up to 15 idle connections, each kept
     * alive for 5 minutes.
     */
    public static final ConnectionPool connectionPool = new ConnectionPool(15, 5L, TimeUnit.MINUTES);

    public final JSContext jsContext;

    /**
     * Keyed by timeout in milliseconds; entries are never removed, so each distinct timeout seen
     * keeps its own client for the handler's life.
     */
    public final HashMap<Integer, OkHttpClient> clientCache;

    /**
     * Read by the interceptor as each request is sent, so a change reaches clients already in the
     * cache.
     */
    public String userAgent;

    /**
     * Set by setUserAgent; once true, getClient no longer rebuilds userAgent.
     */
    private boolean userAgentSet;

    public RequestHandler(Context context, JSContext jsContext) {
        this.jsContext = jsContext;
        this.clientCache = new HashMap<>();
        // Overwritten by getClient before each request is built, unless setUserAgent was called.
        this.userAgent = System.getProperty("http.agent") + " OkHttp/4.9.3";
    }

    public final JSObject createJSObject() {
        JSObject jsObject = this.jsContext.createJSObject();
        try {
            // The reflected parameter lists must match get and post exactly; a mismatch only
            // prints the exception, and the object comes back without those functions.
            JSFunction jsFunction = this.jsContext.createJSFunction(this, Method.create(Void.class, getClass().getMethod("get", new Class[] { String.class, JSValue.class, int.class, JSValue.class })));
            jsObject.setProperty("get", jsFunction);
            jsFunction = this.jsContext.createJSFunction(this, Method.create(Void.class, getClass().getMethod("post", new Class[] { String.class, JSValue.class, String.class, int.class, JSValue.class })));
            jsObject.setProperty("post", jsFunction);
        } catch (NoSuchMethodException noSuchMethodException) {
            noSuchMethodException.printStackTrace();
        }
        return jsObject;
    }

    /**
     * Blocks until the response arrives or the timeout expires, then calls back on the same
     * thread. Example: headers {Accept: "text/html", Retry: 3} send only Accept, because
     * non-string values are dropped. The callback gets a result even on failure, with statusCode
     * 0.
     */
    public final void get(String url, JSValue jsRequestHeaders, int timeout, JSValue callback) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        JSObject jsHeaders = jsRequestHeaders.cast(JSObject.class);
        Map<String, Object> headers = QuickJSUtils.toMap(this.jsContext, jsHeaders);
        Map<String, String> requestHeaders = new HashMap<>();
        for (String key : headers.keySet()) {
            Object value = headers.get(key);
            if (value instanceof String)
                requestHeaders.put(key, (String)value);
        }
        RequestResult requestResult = createGetRequest(url, requestHeaders, timeout).execute();
        JSObject jsResult = requestResult.toJSObject(this.jsContext);
        JSFunction jsCallback = callback.cast(JSFunction.class);
        // The callback runs with a null this and one argument, the result object.
        jsCallback.invoke(null, new JSValue[] { jsResult });
    }

    /**
     * Same flow as get, with body sent as the request payload; createPostRequest picks its media
     * type.
     */
    public final void post(String url, JSValue jsRequestHeaders, String body, int timeout, JSValue callback) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        JSObject jsHeaders = jsRequestHeaders.cast(JSObject.class);
        Map<String, Object> headers = QuickJSUtils.toMap(this.jsContext, jsHeaders);
        Map<String, String> requestHeaders = new HashMap<>();
        for (String key : headers.keySet()) {
            Object value = headers.get(key);
            if (value instanceof String)
                requestHeaders.put(key, (String)value);
        }
        RequestResult requestResult = createPostRequest(url, requestHeaders, body, timeout).execute();
        JSObject jsResult = requestResult.toJSObject(this.jsContext);
        JSFunction jsCallback = callback.cast(JSFunction.class);
        jsCallback.invoke(null, new JSValue[] { jsResult });
    }

    // One client per timeout (in milliseconds), all sharing the same connection pool
    public final OkHttpClient getClient(int timeout) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        String property = System.getProperty("http.agent");
        String agentPrefix = " ";
        if (property != null) {
            String agent = System.getProperty("http.agent");
            agentPrefix = (agent != null) ? agent.concat(" ") : null;
        }
        // Example: agent "Dalvik/2.1.0" and version V give "Dalvik/2.1.0 SmartLib/V OkHttp/4.9.3".
        // Without the http.agent property the value begins with a space. A value from
        // setUserAgent is kept.
        if (!this.userAgentSet)
            this.userAgent = agentPrefix + "SmartLib/" + SmartLib.getInstance().getVersion() + " OkHttp/4.9.3";
        // Example: two calls with 5000 share one client, while 3000 builds a second; each uses the
        // value for connect, read and write timeouts, and in OkHttp 0 means no timeout.
        OkHttpClient client = this.clientCache.get(timeout);
        if (client == null) {
            // Each cached client starts from its own default OkHttpClient and shares only the
            // static pool and the interceptor set below.
            OkHttpClient.Builder builder = (new OkHttpClient()).newBuilder();
            // Added as an application interceptor, so the User-Agent it sets replaces any
            // User-Agent header the script passed.
            client = builder.connectTimeout(timeout, TimeUnit.MILLISECONDS).readTimeout(timeout, TimeUnit.MILLISECONDS).writeTimeout(timeout, TimeUnit.MILLISECONDS).connectionPool(connectionPool).addInterceptor(chain -> addUserAgentHeader(this, chain)).build();
            this.clientCache.put(timeout, client);
        }
        return client;
    }

    public final GetRequestTask createGetRequest(String url, Map<String, String> requestHeaders, int timeout) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        // A URL that is not valid http or https makes Request.Builder.url throw
        // IllegalArgumentException, which reaches the caller before any callback runs.
        Request.Builder requestBuilder = (new Request.Builder()).url(url);
        Headers.Builder headerBuilder = new Headers.Builder();
        // OkHttp rejects header names or values with illegal characters by throwing, so such a
        // header aborts the request before it is sent.
        for (Map.Entry<String, String> entry : requestHeaders.entrySet())
            headerBuilder.add(entry.getKey(), entry.getValue());
        Request request = requestBuilder.headers(headerBuilder.build()).build();
        // getClient also refreshes userAgent before the call is created.
        OkHttpClient client = getClient(timeout);
        Call call = client.newCall(request);
        // The returned task has not run yet; its execute performs the call.
        return new GetRequestTask(call);
    }

    public final PostRequestTask createPostRequest(String url, Map<String, String> requestHeaders, String body, int timeout) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        Request.Builder requestBuilder = (new Request.Builder()).url(url);
        // The body is sent as UTF-8 with the Content-Type among the JS headers, or "text/plain".
        String contentType = Headers.of(requestHeaders).get("Content-Type");
        // MediaType.parse returns null for a malformed Content-Type, and the body is then sent
        // without a media type.
        RequestBody postBody = RequestBody.Companion.create(body, MediaType.Companion.parse(contentType != null ? contentType : "text/plain"));
        requestBuilder.post(postBody);
        Headers.Builder headerBuilder = new Headers.Builder();
        for (Map.Entry<String, String> entry : requestHeaders.entrySet())
            headerBuilder.add(entry.getKey(), entry.getValue());
        Request request = requestBuilder.headers(headerBuilder.build()).build();
        OkHttpClient client = getClient(timeout);
        Call call = client.newCall(request);
        return new PostRequestTask(call);
    }

    // Interceptor that puts the current user agent on every outgoing request
    public static final Response addUserAgentHeader(RequestHandler handler, Interceptor.Chain chain) throws java.io.IOException {
        Request originalRequest = chain.request();
        // header() replaces any existing User-Agent rather than adding a second one.
        Request newRequest = originalRequest.newBuilder().header("User-Agent", handler.userAgent).build();
        return chain.proceed(newRequest);
    }

    public final void setUserAgent(String userAgent) {
        // Takes effect on the next request, including those through clients already cached, and is
        // never reset to the computed value.
        this.userAgent = userAgent;
        this.userAgentSet = true;
    }

    public static final class Companion {
        private Companion() {}
    }

    /**
     * Holds the outcome of one request; mHeaders may be null, which toJSObject turns into an empty
     * object.
     */
    public static final class RequestResult implements CoreWorker.WorkerResult {
        public final String mBody;

        public final Map<String, String> mHeaders;

        public final int mStatusCode;

        public final String mMessage;

        public RequestResult(String body, Map<String, String> headers, int statusCode, String message) {
            this.mBody = body;
            this.mHeaders = headers;
            this.mStatusCode = statusCode;
            this.mMessage = message;
        }

        @Override
        public JSObject toJSObject(JSContext context) {
            JSObject jsObject = context.createJSObject();
            JSObject jsHeaders = context.createJSObject();
            // A null header map gives an empty headers object rather than a missing property.
            if (this.mHeaders != null)
                for (Map.Entry<String, String> entry : this.mHeaders.entrySet()) {
                    JSValue value = context.createJSString(entry.getValue());
                    jsHeaders.setProperty(entry.getKey(), value);
                }
            jsObject.setProperty("body", QuickJSUtils.toJS(context, this.mBody));
            jsObject.setProperty("headers", jsHeaders);
            // statusCode becomes a JS number; 0 marks a request that produced no response.
            jsObject.setProperty("statusCode", context.createJSNumber(this.mStatusCode));
            jsObject.setProperty("message", context.createJSString(this.mMessage));
            return jsObject;
        }

        @Override
        public String toString() {
            // Includes the whole body, so logging this prints the full response text.
            return "RequestResult{mBody='" + this.mBody + "', mHeaders=" + this.mHeaders + ", mStatusCode=" + this.mStatusCode + ", mMessage='" + this.mMessage + "'}";
        }
    }

    /**
     * Wraps one OkHttp Call; a Call runs only once, so each task performs at most one request.
     */
    public static final class PostRequestTask implements CoreWorker.WorkerTask {
        public final Call call;

        public PostRequestTask(Call call) {
            this.call = call;
        }

        /**
         * Always returns a result, starting from an empty body, no headers, status 0 and an empty
         * message and keeping whatever was filled in before a failure. Example: a 404 with body
         * "nf" gives statusCode 404, body "nf" and its reason text; a connection timeout gives
         * status 0 and logs the exception text.
         */
        public RequestResult execute() {
            String lowerName;
            ResponseBody responseBody = null;
            Response response = null;
            String body = "";
            Map<String, String> headers = new HashMap<>();
            int statusCode = 0;
            String message = "";
            try {
                response = this.call.execute();
                // Header names are lower-cased, only the first value of each is kept
                for (String name : response.headers().names()) {
                    // Example: two Set-Cookie headers yield one "set-cookie" entry holding the
                    // first value.
                    lowerName = name.toLowerCase(Locale.getDefault());
                    String value = response.headers(name).get(0);
                    headers.put(lowerName, value);
                }
                statusCode = response.code();
                message = response.message();
                responseBody = response.body();
                if (responseBody != null)
                    body = responseBody.string();
            } catch (Exception ex) {
                String reason = ex.getMessage();
                // An exception with no message is only printed, not passed to the logger.
                if (reason != null)
                    LoggerManager.Companion.getInstance().printErrorLogs("BpkRequestHandler", reason);
                ex.printStackTrace();
            }
            // Closing happens after the try, so the connection is released on both success and
            // failure.
            if (responseBody != null)
                try {
                    responseBody.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            if (response != null)
                try {
                    response.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            return new RequestResult(body, headers, statusCode, message);
        }

        @Override
        public void cancel() {
            try {
                this.call.cancel();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Same as PostRequestTask but for a GET call; the two execute methods are identical and must
     * be changed together.
     */
    public static final class GetRequestTask implements CoreWorker.WorkerTask {
        public final Call call;

        public GetRequestTask(Call call) {
            this.call = call;
        }

        /**
         * Builds its result exactly as PostRequestTask.execute does, with the same defaults on
         * failure.
         */
        public RequestResult execute() {
            String lowerName;
            ResponseBody responseBody = null;
            Response response = null;
            String body = "";
            Map<String, String> headers = new HashMap<>();
            int statusCode = 0;
            String message = "";
            try {
                response = this.call.execute();
                // Header names are lower-cased, only the first value of each is kept
                for (String name : response.headers().names()) {
                    lowerName = name.toLowerCase(Locale.getDefault());
                    String value = response.headers(name).get(0);
                    headers.put(lowerName, value);
                }
                statusCode = response.code();
                message = response.message();
                responseBody = response.body();
                if (responseBody != null)
                    body = responseBody.string();
            } catch (Exception ex) {
                String reason = ex.getMessage();
                if (reason != null)
                    LoggerManager.Companion.getInstance().printErrorLogs("BpkRequestHandler", reason);
                ex.printStackTrace();
            }
            if (responseBody != null)
                try {
                    responseBody.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            if (response != null)
                try {
                    response.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            return new RequestResult(body, headers, statusCode, message);
        }

        @Override
        public void cancel() {
            try {
                this.call.cancel();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
