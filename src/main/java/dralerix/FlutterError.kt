package dralerix

/**
 * The error a Dart reply carries: its code, message and details.
 */
class FlutterError(
    val code: String,
    override val message: String? = null,
    val details: Any? = null
) : Throwable()

/**
 * The error for a reply that is no list: nothing answered on the channel.
 */
fun createConnectionError(channelName: String): FlutterError {
    return FlutterError("channel-error", "Unable to establish connection on channel: '$channelName'.", "")
}
