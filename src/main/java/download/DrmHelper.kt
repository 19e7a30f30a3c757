package download

import android.net.Uri
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.drm.OfflineLicenseHelper
import com.google.android.exoplayer2.source.dash.DashUtil
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.util.Util

/**
 * Reads the DRM data of a DASH stream and downloads its offline license.
 */
object DrmHelper {
    class DrmInfo(val format: Format?)

    /**
     * The format of the manifest's first period, with the DRM init data of its protection.
     */
    fun loadDrmInfo(dataSource: DataSource, uri: Uri): DrmInfo {
        val manifest = DashUtil.loadManifest(dataSource, uri)
        return DrmInfo(DashUtil.loadFormatWithDrmInitData(dataSource, manifest.getPeriod(0)))
    }

    /**
     * Requests an offline license for the format from licenseUrl, with the given headers, and
     * returns its keySetId. The scheme is a DRM name such as "widevine".
     */
    fun acquireKeySetId(scheme: String, licenseUrl: String, format: Format, headers: Map<String, String>): ByteArray {
        val callback = HttpMediaDrmCallback(licenseUrl, DefaultHttpDataSource.Factory())
        headers.forEach { (key, value) -> callback.setKeyRequestProperty(key, value) }
        val drmSessionManager = DefaultDrmSessionManager.Builder()
            .setUuidAndExoMediaDrmProvider(Util.getDrmUuid(scheme)!!, FrameworkMediaDrm.DEFAULT_PROVIDER)
            .build(callback)
        val helper = OfflineLicenseHelper(drmSessionManager, DrmSessionEventListener.EventDispatcher())
        try {
            return helper.downloadLicense(format)
        } finally {
            helper.release()
        }
    }
}
