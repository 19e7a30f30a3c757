package npaw;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Plays the Flutter engine's part: platform messages get Dart's answer, and Dart's method calls
 * go to the platform's channel handlers, all in the standard codec.
 */
public final class LocalMessenger implements BinaryMessenger {
    private final StandardMessageCodec codec = new StandardMessageCodec();
    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    private final Function<Object, Object> dart;
    /** Each message the platform sent, as Dart decoded it: channel and value. */
    public final List<String> received = new ArrayList<>();

    /** dart answers each platform message; a null answer is no reply. */
    public LocalMessenger(Function<Object, Object> dart) {
        this.dart = dart;
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        Object value = codec.decodeMessage(message);
        received.add(channel.substring(channel.lastIndexOf('.') + 1) + " " + value);
        callback.reply(codec.encodeMessage(dart.apply(value)));
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        handlers.put(channel, handler);
    }

    /** A method call from Dart; the decoded reply, or null when none came. */
    public Object invokeMethod(String channel, String method, Object arguments) {
        Object[] reply = new Object[1];
        handlers.get(channel).onMessage(codec.encodeMessage(Arrays.asList(method, arguments)), answer -> reply[0] = codec.decodeMessage(answer));
        return reply[0];
    }
}
