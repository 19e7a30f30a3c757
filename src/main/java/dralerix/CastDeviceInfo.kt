package dralerix

/**
 * The error a Dart reply carries: its code, message and details.
 */
class CastDeviceInfo(
    val code: String,
    override val message: String? = null,
    val details: Any? = null
) : Throwable()

/**
 * The error for a reply that is no list: nothing answered on the channel.
 */
fun asDeviceInfo(channelName: String): CastDeviceInfo {
    return CastDeviceInfo("channel-error", "Unable to establish connection on channel: '$channelName'.", "")
}
