// Stand-in for the device's DRM module, the native side of android.media.MediaDrm, which
// Robolectric does not have: a Robolectric shadow, registered in robolectric.properties. It opens
// sessions, makes each key request of the init data it is given, and keeps each license response
// under a new keySetId.
package mediadrm;

import android.media.MediaDrm;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaDrm.class)
public class ShadowMediaDrm {
    private static final AtomicInteger ids = new AtomicInteger();
    private static final Map<ByteBuffer, byte[]> licenses = new ConcurrentHashMap<>();

    @Implementation
    protected byte[] openSessionNative(int securityLevel) {
        return ("session-" + ids.incrementAndGet()).getBytes(StandardCharsets.UTF_8);
    }

    /** The request a license server gets is the init data (the pssh); it names no default url. */
    @Implementation
    protected MediaDrm.KeyRequest getKeyRequestNative(byte[] scope, byte[] init, String mimeType, int keyType,
            HashMap<String, String> optionalParameters) {
        MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        ReflectionHelpers.setField(request, "mData", init);
        ReflectionHelpers.setField(request, "mDefaultUrl", "");
        return request;
    }

    @Implementation
    protected byte[] provideKeyResponse(byte[] scope, byte[] response) {
        byte[] keySetId = ("keySet-" + ids.incrementAndGet()).getBytes(StandardCharsets.UTF_8);
        licenses.put(ByteBuffer.wrap(keySetId), response);
        return keySetId;
    }

    /** The license response kept under keySetId, or null. */
    public static byte[] license(byte[] keySetId) {
        return licenses.get(ByteBuffer.wrap(keySetId));
    }
}
