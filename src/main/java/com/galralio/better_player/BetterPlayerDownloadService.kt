/*
 * Runs an ExoPlayer download service that takes start intents carrying a media URL, DRM headers, a
 * license URL and display metadata, and either queues a download or removes one. onStartCommand
 * reads and checks the extras, then hands the work to startDownload or removeDownload on
 * IO-dispatcher coroutines. startDownload builds a MediaItem and stores the metadata as UTF-8 JSON
 * in the request's data bytes. For licensed content it first gets a key set id through DrmHelper,
 * then adds the request to the DownloadManager. The service listens to that manager, and when the
 * queue is empty it leaves the foreground, cancels notification 1 and stops itself.
 */
package com.galralio.better_player

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.scheduler.Requirements
import com.google.android.exoplayer2.scheduler.Scheduler
import com.google.android.exoplayer2.ui.DownloadNotificationHelper
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.util.Util
import com.google.gson.Gson
import app.download.DownloadUtil
import download.DrmHelper
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import resources.DownloadStrings

/**
 * The first argument, 1, is the foreground notification id that the listener methods later cancel
 * by number. The notification is refreshed every 1000 ms on the "download_channel" channel, which
 * getForegroundNotification also uses.
 */
class BetterPlayerDownloadService : DownloadService(
    1,
    1000L, "download_channel",
    DownloadStrings.channelName, DownloadStrings.channelDescription
), DownloadManager.Listener {
    /**
     * Runs inside a coroutine started by onStartCommand and returns before the download request
     * exists, because the request is built in a second IO coroutine. If anything fails there, the
     * only sign is a log line, and nothing is queued.
     */
    private fun startDownload(
        url: String,
        drmHeader: Map<String, String>,
        licenseUrl: String?,
        drmType: String?,
        vodId: String,
        imageUrl: String?,
        vodTitle: String?,
        downloadDirectoryPath: String
    ) {
        // Requests go to the manager that DownloadUtil returns for the directory the caller chose.
        val downloadManager = DownloadUtil.getDownloadManager(this, File(downloadDirectoryPath))
        val uuid = Util.getDrmUuid("widevine")
        // This check comes before the license test, so on a device without a Widevine UUID or
        // below API 18, content without DRM is not queued either.
        if (uuid == null || Util.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Log.e("DownloadService", "Protected content not supported on API levels below 18")
            return
        }

        // Only header names are logged, the values may carry credentials
        Log.i("DownloadService", "(DownloadService) drmHeaders: ${drmHeader.keys}")
        val drmCallback = HttpMediaDrmCallback(licenseUrl, DefaultHttpDataSource.Factory())
        drmHeader.forEach { (key: String, value: String) -> drmCallback.setKeyRequestProperty(key, value) }
        // The configuration always uses the Widevine UUID. The license URI is set only when one
        // was passed. Multi-session allows separate DRM sessions, such as different keys for
        // different tracks.
        val drmConfigBuilder = MediaItem.DrmConfiguration.Builder(uuid)

        if (licenseUrl != null) {
            drmConfigBuilder.setLicenseUri(licenseUrl)
        }

        val drmConfig: MediaItem.DrmConfiguration = drmConfigBuilder.setMultiSession(true).build()
        val mediaItem: MediaItem = MediaItem.Builder().setUri(url).setDrmConfiguration(drmConfig).build()
        Log.i("DownloadService", "(DownloadService) Media ID for download: ${mediaItem.mediaId}")

        // This map becomes the request's data. A reader of a Download can parse
        // download.request.data as UTF-8 JSON to get back the id, title, image and DRM details.
        // The header values are stored there in full.
        val dataMap = mapOf(
            "licenseUrl" to licenseUrl,
            "drmType" to drmType,
            "drmHeaders" to drmHeader,
            "imageUrl" to imageUrl,
            "vodId" to vodId,
            "vodTitle" to vodTitle,
        )

        val dataString = Gson().toJson(dataMap)
        val data = dataString.toByteArray(Charsets.UTF_8)

        Log.i("DownloadService", "(DownloadService) licenseUrl: $licenseUrl")
        Log.i("DownloadService", "(DownloadService) data url: $url")
        // This scope is not tied to the service's lifecycle, so the work goes on after
        // startDownload returns.
        CoroutineScope(Dispatchers.IO).launch {
            // This data source is used only to load DRM information from the media URL in the
            // licensed branch.
            val dataSourceFactory = DefaultHttpDataSource.Factory()
                .setUserAgent("MediaApp-exoPlayer2")
                .createDataSource()
            Log.i("DownloadService", "new after dataSource")
            // Subtracting the "drmHeaders" key keeps header values out of the log while the other
            // entries are printed.
            Log.i("DownloadService", "(DownloadService) DRM Data Map when starting download: ${dataMap - "drmHeaders"}")

            // A null license URL and an empty one are both treated as content without DRM, so the
            // request carries no key set id.
            if (licenseUrl == null || licenseUrl.isEmpty()) {
                // Handle DRM-free content
                val downloadRequest = DownloadRequest.Builder(vodId, mediaItem.localConfiguration!!.uri)
                    .setMimeType(mediaItem.localConfiguration!!.mimeType)
                    .setStreamKeys(mediaItem.localConfiguration!!.streamKeys)
                    .setCustomCacheKey(mediaItem.localConfiguration!!.customCacheKey)
                    .setData(data)
                    .build()

                downloadManager.addDownload(downloadRequest)
            } else {
                // This is the drm part
                // Delegate to DrmHelper for DRM-protected content
                val drmData = DrmHelper.loadDrmInfo(
                    dataSourceFactory, Uri.parse(url)
                )
                Log.i("DownloadService", "new after loadDrmInfo")
                val format = drmData.format
                if (format == null) {
                    Log.i("DownloadService", "new format is null!!!")
                    return@launch
                }

                // The key set id comes from a Widevine license request built from the license URL,
                // the format and the caller's headers. Attaching it to the request stores the
                // offline license together with the download.
                val keySetId = DrmHelper.acquireKeySetId(
                    "widevine",
                    licenseUrl,
                    format,
                    drmHeader
                )
                Log.i("DownloadService", "(DownloadService) keySetId beforeDownloading: $keySetId")
                val downloadRequest = DownloadRequest.Builder(vodId, mediaItem.localConfiguration!!.uri)
                    .setMimeType(mediaItem.localConfiguration!!.mimeType)
                    .setStreamKeys(mediaItem.localConfiguration!!.streamKeys)
                    .setCustomCacheKey(mediaItem.localConfiguration!!.customCacheKey)
                    .setData(data)
                    .setKeySetId(keySetId) // Use the keySetId from DrmHelper
                    .build()
                downloadManager.addDownload(downloadRequest)
            }
        }
    }

    /**
     * Called from an IO coroutine in onStartCommand, with the URL and vodId taken from the delete
     * intent.
     */
    private fun removeDownload(context: Context, url: String, vodId: String) {
        DownloadUtil.removeDownload(context, url, vodId)
    }

    override fun onDownloadRemoved(
        downloadManager: DownloadManager,
        download: Download
    ) {
        // The base handling runs first. After that, the foreground state and notification 1 are
        // cleared even if other downloads are still in the queue.
        super.onDownloadRemoved(
            downloadManager,
            download
        )
        Log.i("BetterPlayerService", "Download removed: ${download.request.id}")

        stopForeground(true) // Stop foreground service immediately
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(1) // Cancel the notification
    }

    /**
     * Like onInitialized, onRequirementsStateChanged and onWaitingForRequirementsChanged, this
     * only forwards to the inherited behaviour.
     */
    override fun onDownloadsPausedChanged(
        downloadManager: DownloadManager,
        downloadsPaused: Boolean
    ) {
        super.onDownloadsPausedChanged(
            downloadManager,
            downloadsPaused
        )
    }

    override fun onInitialized(downloadManager: DownloadManager) {
        super.onInitialized(downloadManager)
    }

    override fun onRequirementsStateChanged(
        downloadManager: DownloadManager,
        requirements: Requirements,
        notMetRequirements: Int
    ) {
        super.onRequirementsStateChanged(
            downloadManager,
            requirements,
            notMetRequirements
        )
    }

    override fun onIdle(downloadManager: DownloadManager) {
        // The qualifier selects the default body from the DownloadManager.Listener interface.
        super<DownloadManager.Listener>.onIdle(downloadManager)
    }

    /**
     * Example: with two downloads queued, when one completes, currentDownloads still holds one
     * entry, so the notification stays. When the last one completes, the list is empty, so the
     * completed branch and the check below both clear the foreground state, and the service stops.
     */
    override fun onDownloadChanged(
        downloadManager: DownloadManager,
        download: Download,
        e: Exception?
    ) {
        super.onDownloadChanged(
            downloadManager,
            download,
            e
        )

        // This snapshot is taken after the base class has handled the change.
        val downloads = downloadManager.currentDownloads
        Log.i("BetterPlayerService", "(DownloadService) Current download queue length is: ${downloads.size}.")

        when (download.state) {
            Download.STATE_COMPLETED -> {
                Log.i("BetterPlayerService", "(DownloadService) Download completed. Dismissing notification.")
                if (downloads.isEmpty()) {
                    stopForeground(true) // Remove the service from foreground
                    val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.cancel(1) // Cancel the notification
                }
            }
            Download.STATE_FAILED -> {
                // The failure is only logged. The failed download is not retried here.
                Log.e("BetterPlayerService", "(DownloadService) Download failed: ${e?.message}")
                e?.printStackTrace()
            }
            else -> Log.i("BetterPlayerService", "(DownloadService) Download state is ${download.state}.")
        }

        // Stop the service if there are no active downloads
        if (downloadManager.currentDownloads.isEmpty()) {
            // The queue is read again rather than reusing the snapshot, so this also runs after
            // failures or other state changes that leave the queue empty.
            stopForeground(true) // Remove the service from foreground
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(1) // Cancel the notification
            // stopSelf and the stopService call below both target this same service.
            stopSelf() // Stop the service if no downloads are active
            Log.i("BetterPlayerService", "(DownloadService) No active downloads. Stopping service and removing notification.")
            stopService(Intent(this, BetterPlayerDownloadService::class.java))
        }
    }

    override fun onWaitingForRequirementsChanged(
        downloadManager: DownloadManager,
        waitingForRequirements: Boolean
    ) {
        super.onWaitingForRequirementsChanged(
            downloadManager,
            waitingForRequirements
        )
    }

    /**
     * The base class calls this to get the manager. Registering the listener here routes the
     * manager's events to the overrides above.
     */
    protected override fun getDownloadManager(): DownloadManager {
        val downloadManager: DownloadManager = DownloadUtil.getDownloadManager(this)
        downloadManager.addListener(this)
        return downloadManager
    }

    /**
     * With no scheduler, nothing restarts the service when requirements become met while it is not
     * running.
     */
    protected override fun getScheduler(): Scheduler? =
        null

    protected override fun getForegroundNotification(
        downloads: List<Download>,
        notMetRequirements: Int
    ): Notification {
        // A new helper is made on every call. The progress variant is used while downloads exist;
        // otherwise the completed variant is used, with stock system icons and no content intent.
        val helper: DownloadNotificationHelper = DownloadNotificationHelper(this, "download_channel")
        return if (downloads.isNotEmpty()) {
            helper.buildProgressNotification(
                this,
                android.R.drawable.stat_sys_download,
                null,
                "Download in progress",
                downloads,
                notMetRequirements
            )
        } else {
            helper.buildDownloadCompletedNotification(
                this,
                android.R.drawable.stat_sys_download_done,
                null,
                "Download completed"
            )
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The base class asks getDownloadManager only for the first service in the process, so
        // each later one registers itself here.
        downloadManager.addListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // This removes the listener that onCreate and getDownloadManager registered.
        downloadManager.removeListener(this)
    }

    /**
     * The base class handles its own ExoPlayer actions first. Custom work is chosen by the
     * "action" string extra, not by the intent's action. Because the method returns START_STICKY,
     * the system may restart the service with a null intent. In that case every extra is null, so
     * the method only logs that no action was passed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.e("BetterPlayerDownload", "(onStartCommand)")
        super.onStartCommand(intent, flags, startId)
        // Extract the video URL from the intent
        val url = intent?.getStringExtra("url")
        // The cast is unchecked. It is null when the extra is missing, which later blocks the
        // download branch.
        val drmHeader: HashMap<String, String>? = intent?.getSerializableExtra("drmHeader") as HashMap<String, String>?
        val licenseUrl = intent?.getStringExtra("licenseUrl")
        val drmType = intent?.getStringExtra("drmType")
        val vodId = intent?.getStringExtra("vodId")
        val imageUrl = intent?.getStringExtra("imageUrl")
        val vodTitle = intent?.getStringExtra("vodTitle")
        val downloadDirectoryPath = intent?.getStringExtra("downloadDirectoryPath")
        val action = intent?.getStringExtra("action")
        // Handle the case when the download is removed
        Log.i("DownloadService", "Url: $url")
        Log.i("DownloadService", "vodTitle: $vodTitle")
        if (action == "delete") {
            Log.i("DownloadService", "Delete Url: $url")
            Log.i("DownloadService", "Delete vodId: $vodId")
            // A delete needs both the URL and the vodId. Otherwise it is only logged.
            if (url != null && vodId != null) {
                val serviceScope = CoroutineScope(Dispatchers.IO + Job())
                serviceScope.launch {
                    removeDownload(this@BetterPlayerDownloadService, url, vodId)
                    Log.i("BetterPlayerService", url)
                }
            }
        } else if (action == "download") {
            // let it be clear in case of empty url
            if (url.isNullOrEmpty() || !(url.startsWith("http://") || url.startsWith("https://"))) {
                Log.e("BetterPlayerDownload", "Invalid URL: $url")
            } else if (drmHeader != null &&
                drmType != null &&
                vodId != null &&
                imageUrl != null &&
                vodTitle != null &&
                downloadDirectoryPath != null) {
                // Every extra except licenseUrl must be present. licenseUrl may be null, which
                // leads to the path without DRM. imageUrl and vodTitle are required here even
                // though startDownload accepts null for them.
                val serviceScope = CoroutineScope(Dispatchers.IO + Job())
                    serviceScope.launch {
                        startDownload(
                            url,
                            drmHeader,
                            licenseUrl,
                            drmType,
                            vodId,
                            imageUrl,
                            vodTitle,
                            downloadDirectoryPath,
                        )
                        Log.i("BetterPlayerService", url)
                    }
            } else {
                // Reached when any required extra is missing, not only when the URL is empty.
                Log.i("BetterPlayerService", "Url is probably empty.")
            }
        } else {
            Log.i("BetterPlayerService", "No action passed. Doing nothing.")
        }
        Log.i("BetterPlayerService", "STARTING STICKY!!!")
        // START_STICKY asks the system to recreate the service after it is killed, and it then
        // calls this method again, possibly with a null intent.
        return START_STICKY
    }
}
