/*
 * Sends event notifications from the platform side to Dart over Flutter basic message channels,
 * one channel name per event. Each method builds a new BasicMessageChannel on the given messenger
 * with one shared, lazily created StandardMessageCodec. It sends its arguments wrapped in a list,
 * or null when there are none, and turns the reply into a Result for the caller's callback. All
 * five methods decode the reply the same way, so a change to the reply format has to be made in
 * each of them. The callback runs when the reply arrives, not during the call.
 */
package dralerix

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.StandardMessageCodec

class DraleRixSenderFlutterApi(private val `binaryMessenger`: BinaryMessenger) {
    companion object {
        /**
         * The codec is created on first access and then shared by every instance and channel. The
         * default mode of lazy synchronizes that first creation.
         */
        private val codecLazy: Lazy<StandardMessageCodec> =
            lazy {
                StandardMessageCodec()
            }

        /**
         * Typed as MessageCodec<Any?> so that it fits BasicMessageChannel<Any?>.
         */
        val codec: MessageCodec<Any?>
            get() = codecLazy.value
    }

    fun onConnected(callback: (Result<Unit>) -> Unit) {
        // The name must match the one the Dart side registers exactly. If no handler is registered
        // under it, the reply is null and the result is a connection failure.
        val channelName = "dev.flutter.pigeon.google_cast_sender.DraleRixSenderFlutterApi.onConnected"
        // The event has no arguments, so null is sent rather than an empty list.
        BasicMessageChannel<Any?>(binaryMessenger, channelName, codec).send(null) {
            // A list reply with more than one entry is read as three values, the third nullable,
            // and becomes a failure. A list of size 0 or 1 is success. Any non-list reply, null
            // included, fails with createConnectionError(channelName).
            val error =
                {
                    if ((it is List<*>)) {
                        if ((it.size > 1)) {
                            // Entries 0 and 1 are cast to non-null String and entry 2 to nullable
                            // String, giving the error code, message and details in that order.
                            Result.failure(FlutterError(it[0] as String, it[1] as String, it[2] as String?))
                        } else {
                            Result.success(Unit)
                        }
                    } else {
                        Result.failure(createConnectionError(channelName))
                    }
                }
            // The lambda is built and run at once, so the callback receives exactly one Result per
            // reply.
            callback.invoke(error())
        }
    }

    fun onDisconnected(callback: (Result<Unit>) -> Unit) {
        val channelName = "dev.flutter.pigeon.google_cast_sender.DraleRixSenderFlutterApi.onDisconnected"
        // Decodes the reply exactly as onConnected does.
        BasicMessageChannel<Any?>(binaryMessenger, channelName, codec).send(null) {
            val error =
                {
                    if ((it is List<*>)) {
                        if ((it.size > 1)) {
                            Result.failure(FlutterError(it[0] as String, it[1] as String, it[2] as String?))
                        } else {
                            Result.success(Unit)
                        }
                    } else {
                        Result.failure(createConnectionError(channelName))
                    }
                }
            callback.invoke(error())
        }
    }

    fun onError(errorArg: String, callback: (Result<Unit>) -> Unit) {
        val channelName = "dev.flutter.pigeon.google_cast_sender.DraleRixSenderFlutterApi.onError"
        // The single string is wrapped in a one-element list, which the Dart side reads as
        // positional arguments.
        BasicMessageChannel<Any?>(binaryMessenger, channelName, codec).send(listOf(errorArg)) {
            val error =
                {
                    if ((it is List<*>)) {
                        if ((it.size > 1)) {
                            Result.failure(FlutterError(it[0] as String, it[1] as String, it[2] as String?))
                        } else {
                            Result.success(Unit)
                        }
                    } else {
                        Result.failure(createConnectionError(channelName))
                    }
                }
            callback.invoke(error())
        }
    }

    /**
     * Despite its name, errorArg here carries a Long, which is sent as the only list element.
     */
    fun onMetadataChanged(errorArg: Long, callback: (Result<Unit>) -> Unit) {
        val channelName = "dev.flutter.pigeon.google_cast_sender.DraleRixSenderFlutterApi.onMetadataChanged"
        BasicMessageChannel<Any?>(binaryMessenger, channelName, codec).send(listOf(errorArg)) {
            val error =
                {
                    if ((it is List<*>)) {
                        if ((it.size > 1)) {
                            Result.failure(FlutterError(it[0] as String, it[1] as String, it[2] as String?))
                        } else {
                            Result.success(Unit)
                        }
                    } else {
                        Result.failure(createConnectionError(channelName))
                    }
                }
            callback.invoke(error())
        }
    }

    fun onProgressChanged(
        positionArg: Long,
        durationArg: Long,
        callback: (Result<Unit>) -> Unit) {
        val channelName = "dev.flutter.pigeon.google_cast_sender.DraleRixSenderFlutterApi.onProgressChanged"
        // The arguments go in declaration order, position first and then duration. For example, a
        // position of 5000 and a duration of 60000 are sent as [5000, 60000], and swapping them
        // changes what Dart reads.
        BasicMessageChannel<Any?>(binaryMessenger, channelName, codec).send(listOf(positionArg, durationArg)) {
            val error =
                {
                    if ((it is List<*>)) {
                        if ((it.size > 1)) {
                            Result.failure(FlutterError(it[0] as String, it[1] as String, it[2] as String?))
                        } else {
                            Result.success(Unit)
                        }
                    } else {
                        Result.failure(createConnectionError(channelName))
                    }
                }
            callback.invoke(error())
        }
    }
}
