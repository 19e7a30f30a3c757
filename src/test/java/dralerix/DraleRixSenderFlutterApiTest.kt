/*
 * Checks DraleRixSenderFlutterApi against LocalMessenger, whose lambda supplies Dart's reply to
 * each outgoing message. record turns each callback result into a string, so results lists the
 * outcomes in call order.
 */
package dralerix

import npaw.LocalMessenger
import org.junit.Assert.assertEquals
import org.junit.Test

class DraleRixSenderFlutterApiTest {
    private val results = ArrayList<String>()

    /**
     * Any failure is cast to FlutterError, and its code, message and details are joined with ": "
     * and " / ".
     */
    private val record: (Result<Unit>) -> Unit = { result ->
        val error = result.exceptionOrNull() as FlutterError?
        results.add(if (error == null) "ok" else "${error.code}: ${error.message} / ${error.details}")
    }

    @Test
    fun eventsReachDartWithTheirArguments() {
        // An empty list as the reply counts as success. received keeps the method name after the
        // channel's last dot, followed by the decoded arguments, or null when there are none.
        val dart = LocalMessenger { listOf<Any>() }
        val api = DraleRixSenderFlutterApi(dart)
        api.onConnected(record)
        api.onError("lost session", record)
        api.onMetadataChanged(42L, record)
        api.onProgressChanged(5000L, 60000L, record)
        api.onDisconnected(record)
        assertEquals(
            listOf("onConnected null", "onError [lost session]", "onMetadataChanged [42]", "onProgressChanged [5000, 60000]", "onDisconnected null"),
            dart.received
        )
        assertEquals(listOf("ok", "ok", "ok", "ok", "ok"), results)
    }

    @Test
    fun theReplyDecidesTheResult() {
        // Replies are consumed in order. A one-element list is success, a three-element list
        // becomes a FlutterError's code, message and details, and null means no reply, which
        // yields channel-error naming the full channel.
        val replies = mutableListOf(listOf("done"), listOf("busy", "Device busy", "retry later"), null)
        val api = DraleRixSenderFlutterApi(LocalMessenger { replies.removeAt(0) })
        repeat(3) { api.onConnected(record) }
        assertEquals(
            listOf(
                "ok", "busy: Device busy / retry later",
                "channel-error: Unable to establish connection on channel: " +
                    "'dev.flutter.pigeon.google_cast_sender.DraleRixSenderFlutterApi.onConnected'. / "
            ),
            results
        )
    }
}
