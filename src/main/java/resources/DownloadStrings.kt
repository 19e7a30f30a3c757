package resources

import com.galralio.better_player.R

/**
 * String resources of the download notification channel.
 */
object DownloadStrings {
    val channelName: Int = R.string.download_channel_name
    val channelDescription: Int = R.string.download_channel_description
}
