/*
 * Keeps one process-wide download manager and cache, and turns finished downloads back into
 * playable media sources. getDownloadManager lazily builds the manager on top of the single
 * SimpleCache from getCache. createMediaSource reads that same cache field, so one of them must
 * run before any media source is built. Each download request carries a UTF-8 JSON payload:
 * createMediaSource reads its DRM fields to set up offline license playback, and getDownloads
 * reads its display fields. findDownloadRequest matches completed downloads by exact URI string
 * and is shared by playback and removal.
 */
package app.download

import android.content.Context
import android.os.Build
import android.util.Log

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.database.DatabaseProvider
import com.google.android.exoplayer2.database.DefaultDatabaseProvider
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadCursor
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object DownloadUtil {
    private const val LOG_TAG = "BetterPlayerDownload"

    /**
     * Created once by getDownloadManager and reused for every later call; null until then.
     */
    private var downloadManager: DownloadManager? = null
    /**
     * Shared by the download manager and by createMediaSource; it stays null until getCache runs,
     * and createMediaSource dereferences it with !!.
     */
    private var cache: Cache? = null

    /**
     * Wraps an HTTP factory with a fixed user agent in DefaultDataSource.Factory, which also
     * handles local and content URIs; used only as the cache's upstream in createMediaSource.
     */
    private fun buildHttpDataSourceFactory(context: Context): DefaultDataSource.Factory {
        val userAgent = DefaultHttpDataSource.Factory().setUserAgent("StreamApp-exoPlayer2")
        return DefaultDataSource.Factory(context, userAgent)
    }

    /**
     * Returns the given manager unchanged for every media item, so all items share the one session
     * manager built in createMediaSource; the DASH and progressive variants below do the same.
     */
    private fun provideHlsDrmSessionManager(
        drmSessionManager: DrmSessionManager,
        mediaItem: MediaItem
    ): DrmSessionManager {
        return drmSessionManager
    }

    private fun provideDashDrmSessionManager(
        drmSessionManager: DrmSessionManager,
        mediaItem: MediaItem
    ): DrmSessionManager {
        return drmSessionManager
    }

    private fun provideProgressiveDrmSessionManager(
        drmSessionManager: DrmSessionManager,
        mediaItem: MediaItem
    ): DrmSessionManager {
        return drmSessionManager
    }

    /**
     * Prefers app-specific external storage and falls back to internal files when
     * getExternalFilesDir returns null.
     */
    private fun getDownloadDirectory(context: Context): File {
        return context.getExternalFilesDir(null) ?: context.filesDir
    }

    /**
     * Returns null when no completed download matches uri exactly, throws IllegalArgumentException
     * for an unrecognized drmType, and requires the cache field to be set already.
     */
    fun createMediaSource(
        uri: String,
        downloadManager: DownloadManager,
        context: Context
    ): MediaSource? {
        val downloadRequest = findDownloadRequest(uri, downloadManager) ?: return null

        val jsonBytes = downloadRequest.data
        val jsonString = String(jsonBytes, Charsets.UTF_8)
        // The request data is UTF-8 JSON stored with the download. Missing drmHeaders count as no
        // headers.
        val drmData = Gson().fromJson(jsonString, Map::class.java) as Map<String, Any>

        val licenseUrl = drmData["licenseUrl"] as String?
        val drmType = drmData["drmType"] as String?
        val drmHeaders = drmData["drmHeaders"] as Map<String, String>? ?: emptyMap()

        // Maps the stored type string to a scheme UUID; null or empty means clear content, and for
        // example "DrmType.widevine" selects C.WIDEVINE_UUID.
        val drmScheme = when (drmType) {
            null, "" -> null
            "DrmType.widevine" -> C.WIDEVINE_UUID
            "DrmType.playready" -> C.PLAYREADY_UUID
            "DrmType.clearkey" -> C.CLEARKEY_UUID
            else -> throw IllegalArgumentException("Unsupported DRM scheme: $drmType")
        }

        // Reads downloaded media from the cache only; nothing is written back
        val dataSourceFactory = CacheDataSource.Factory()
            .setCache(cache!!)
            .setUpstreamDataSourceFactory(buildHttpDataSourceFactory(context))
            .setCacheWriteDataSinkFactory(null)
            .setFlags(CacheDataSource.FLAG_BLOCK_ON_CACHE or CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

        // Headers stored with the download are attached to every key request sent to licenseUrl.
        val drmCallback = HttpMediaDrmCallback(licenseUrl, DefaultHttpDataSource.Factory())
        drmHeaders.forEach { (key, value) ->
            drmCallback.setKeyRequestProperty(key, value)
        }

        // Given the mapping above, drmScheme is non-null exactly when drmType is non-empty, so the
        // two checks agree.
        val drmMediaSourceFactory = if (!drmType.isNullOrEmpty() && drmScheme != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                TODO("VERSION.SDK_INT < JELLY_BEAN_MR2")
            }

            // Single-session manager for the chosen scheme that issues its license requests
            // through drmCallback.
            val drmSessionManager = DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(drmScheme, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .setMultiSession(false)
                .build(drmCallback)
            // Play back with the offline license stored alongside the download
            drmSessionManager.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, downloadRequest.keySetId)

            // The container is picked by substring match on the URI: ".m3u8" means HLS, ".mpd"
            // means DASH, anything else progressive; a URI containing both goes to HLS because
            // that branch is tested first.
            when {
                uri.contains(".m3u8") -> HlsMediaSource.Factory(dataSourceFactory)
                    .setDrmSessionManagerProvider { mediaItem -> provideHlsDrmSessionManager(drmSessionManager, mediaItem) }

                uri.contains(".mpd") -> DashMediaSource.Factory(dataSourceFactory)
                    .setDrmSessionManagerProvider { mediaItem -> provideDashDrmSessionManager(drmSessionManager, mediaItem) }

                else -> ProgressiveMediaSource.Factory(dataSourceFactory)
                    .setDrmSessionManagerProvider { mediaItem -> provideProgressiveDrmSessionManager(drmSessionManager, mediaItem) }
            }
        } else {
            when {
                uri.contains(".m3u8") -> HlsMediaSource.Factory(dataSourceFactory)
                uri.contains(".mpd") -> DashMediaSource.Factory(dataSourceFactory)
                else -> ProgressiveMediaSource.Factory(dataSourceFactory)
            }
        }

        // customCacheKey must equal the key used when downloading so cache lookups hit the stored
        // data; the DRM configuration repeats the scheme, license URL, headers and keySetId.
        val mediaItem = if (!drmType.isNullOrEmpty() && drmScheme != null) {
            MediaItem.Builder()
                .setUri(uri)
                .setCustomCacheKey(downloadRequest.customCacheKey)
                .setDrmConfiguration(
                    MediaItem.DrmConfiguration.Builder(drmScheme)
                        .setLicenseUri(licenseUrl)
                        .setLicenseRequestHeaders(drmHeaders)
                        .setKeySetId(downloadRequest.keySetId)
                        .setMultiSession(false)
                        .build()
                )
                .build()
        } else {
            MediaItem.Builder().setUri(uri).setCustomCacheKey(downloadRequest.customCacheKey).build()
        }

        return drmMediaSourceFactory.createMediaSource(mediaItem)
    }

    /**
     * Scans only completed downloads; when several share the URI, the last one in cursor order
     * wins, and null is returned if none match.
     */
    private fun findDownloadRequest(
        url: String,
        downloadManager: DownloadManager
    ): DownloadRequest? {
        val downloadIndex = downloadManager.downloadIndex
        val downloads: DownloadCursor = downloadIndex.getDownloads(Download.STATE_COMPLETED)
        var request: DownloadRequest? = null

        while (downloads.moveToNext()) {
            val download = downloads.download
            val downloadUri = download.request.uri.toString()

            Log.i(LOG_TAG, "(DownloadUtil) Download URI: $url, State: ${download.state} ")

            // Exact string equality against request.uri.toString(), so a differing query string or
            // encoding does not match.
            if (url == downloadUri) {
                request = download.request
            }
        }

        downloads.close()
        Log.i(LOG_TAG, "(DownloadUtil) Download index: $downloadIndex ")
        return request
    }

    /**
     * Synchronized on the object like getCache and getDownloadManager, so a removal cannot
     * interleave with lazy initialization; when no completed download matches manifestUrl it only
     * logs.
     */
    @Synchronized
    fun removeDownload(context: Context, manifestUrl: String, vodId: String) {
        val downloadManager = getDownloadManager(context)
        val request = findDownloadRequest(manifestUrl, downloadManager)

        if (request != null) {
            Log.e("DownloadUtil", "Download request custom cache key: ${request.customCacheKey}")
            // Removal is by request id, handing deletion of the download and its cached data to
            // the manager.
            downloadManager.removeDownload(request.id)
        } else {
            Log.e("DownloadUtil", "Download request not found for URI: $manifestUrl")
        }
    }

    /**
     * Builds the SimpleCache on the first call only; later calls return it and ignore both
     * arguments. NoOpCacheEvictor means downloaded content is never evicted to free space.
     */
    @Synchronized
    fun getCache(downloadDirectory: File,  databaseProvider: DatabaseProvider): Cache {
        if (cache == null) {
            cache = SimpleCache(
                downloadDirectory,
                NoOpCacheEvictor(),
                databaseProvider
            )
        }
        return cache!!
    }

    @Synchronized
    fun getDownloadManager(context: Context, file: File? = null): DownloadManager {
        if (downloadManager == null) {
            val databaseProvider = DefaultDatabaseProvider(DownloadDatabaseHelper(context))
            val cache = getCache(file ?: getDownloadDirectory(context), databaseProvider)
            // Executor handed to the DownloadManager for its download work, with a pool of three
            // threads.
            val executorService: ExecutorService = Executors.newFixedThreadPool(3)

            downloadManager = DownloadManager(
                context,
                databaseProvider,
                cache,
                DefaultHttpDataSource.Factory(),
                executorService
            )
            // The listener only logs state changes.
            downloadManager!!.addListener(DownloadListener())
        }
        return downloadManager!!
    }

    /**
     * Lists completed downloads with the metadata stored in each request's JSON payload. A missing
     * or non-string imageUrl, vodId or vodTitle becomes an empty string. An IOException from the
     * index ends the listing and returns what was collected so far.
     */
    fun getDownloads(context: Context): List<Map<String, Any>> {
        val downloadManager = getDownloadManager(context)
        val index = downloadManager.downloadIndex
        val resultList = mutableListOf<Map<String, Any>>()
        var cursor: DownloadCursor? = null
        try {
            cursor = index.getDownloads(Download.STATE_COMPLETED)
            while (cursor.moveToNext()) {
                val download = cursor.download
                val request = download.request
                // Size in megabytes, for example 5,242,880 bytes / 1024 = 5120 KB, / 1024 = 5.0
                // MB.
                val downloadBytes = download.bytesDownloaded.toDouble()
                val kilobytes = downloadBytes / 1024.0
                val megabytes = kilobytes / 1024.0

                val jsonBytes = request.data
                val jsonString = String(jsonBytes, Charsets.UTF_8)
                val type = object : TypeToken<Map<String, Any>>() {}.type
                val drmData: Map<String, Any> = Gson().fromJson(jsonString, type)

                val imageUrl = drmData["imageUrl"] as? String ?: ""
                val vodId = drmData["vodId"] as? String ?: ""
                val vodTitle = drmData["vodTitle"] as? String ?: ""

                resultList.add(
                    mapOf(
                        "manifestUrl" to request.uri.toString(),
                        "imageUrl" to imageUrl,
                        "vodId" to vodId,
                        "vodTitle" to vodTitle,
                        "state" to download.state,
                        "downloadSize" to megabytes,
                    )
                )
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            // Runs on success and failure; cursor stays null if getDownloads itself threw.
            cursor?.close()
        }

        return resultList
    }

    /**
     * Builds a path under the download directory named by vodId; it does not check that the file
     * exists.
     */
    fun getVodFile(context: Context, vodId: String): File {
        val dir = getDownloadDirectory(context)
        return File(dir, vodId)
    }

    /**
     * Registered once on the shared manager; every state change gets the first log line, and only
     * completed and failed downloads get an extra one.
     */
    class DownloadListener : DownloadManager.Listener {
        override fun onDownloadChanged(
            downloadManager: DownloadManager,
            download: Download,
            exception: Exception?
        ) {
            Log.i(LOG_TAG, "(DownloadUtil) Download changed: ${download.request.id} | State: ${download.state}")

            when (download.state) {
                Download.STATE_COMPLETED -> {
                    Log.i(LOG_TAG, "Download completed: ${download.request.id}")
                }

                Download.STATE_FAILED -> {
                    Log.e(LOG_TAG, "(DownloadUtil) Download failed: ${download.request.id}, exception: $exception")
                }
            }
        }
    }
}
