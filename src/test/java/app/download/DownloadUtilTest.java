/*
 * Checks how DownloadUtil turns a completed entry in the download index into a playback source.
 * setUp gets the process-wide download manager from DownloadUtil and waits for it to initialize.
 * It then opens a DefaultDownloadIndex over a DownloadDatabaseHelper database, and completed()
 * writes the entries that source() is later asked about. Each test seeds entries, then checks the
 * source class, its DRM configuration, null for an unknown URI, or the exception for a rejected
 * DRM type. tearDown releases DownloadUtil's static manager and cache so that the next test starts
 * with none.
 */
package app.download;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.database.DefaultDatabaseProvider;
import com.google.android.exoplayer2.offline.DefaultDownloadIndex;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private DownloadManager manager;
    private DefaultDownloadIndex index;

    @Before
    public void setUp() throws Exception {
        manager = DownloadUtil.INSTANCE.getDownloadManager(context, null);
        // setUp fails if the manager has not reported itself initialized within five seconds of
        // pumping the main looper.
        assertTrue(Downloads.idleUntil(5, manager::isInitialized));
        index = new DefaultDownloadIndex(new DefaultDatabaseProvider(new DownloadDatabaseHelper(context)));
    }

    @After
    public void tearDown() throws Exception {
        Downloads.reset();
    }

    /** A completed download as the service stores it; with a null drmType, one stored without DRM data. */
    private void completed(String uri, String drmType) throws Exception {
        // The map is stored as the request's data in JSON, encoded as UTF-8. The DRM keys are
        // added for any non-null drmType, so an empty string still writes a license URL and
        // headers, while null leaves an empty JSON object.
        Map<String, Object> data = new HashMap<>();
        if (drmType != null) {
            data.put("drmType", drmType);
            data.put("licenseUrl", "http://127.0.0.1/license");
            data.put("drmHeaders", Map.of("Authorization", "Bearer t"));
        }
        DownloadRequest request = new DownloadRequest.Builder(uri, Uri.parse(uri))
                .setData(new Gson().toJson(data).getBytes(StandardCharsets.UTF_8)).build();
        // The entry is marked STATE_COMPLETED with start and update times of 0, a content length
        // of 10, and no stop or failure reason.
        index.putDownload(new Download(request, Download.STATE_COMPLETED, 0, 0, 10, Download.STOP_REASON_NONE, Download.FAILURE_REASON_NONE));
    }

    private MediaSource source(String uri) {
        return DownloadUtil.INSTANCE.createMediaSource(uri, manager, context);
    }

    @Test
    public void theSourceTypeFollowsTheUri() throws Exception {
        // The first three URIs get an empty drmType, which still writes license data; movie.mp4
        // shows that this yields no DRM configuration, and clear.mp4 covers a record with no DRM
        // keys at all.
        completed("http://127.0.0.1/live/index.m3u8", "");
        completed("http://127.0.0.1/vod/manifest.mpd", "");
        completed("http://127.0.0.1/movie.mp4", "");
        completed("http://127.0.0.1/clear.mp4", null);
        // The extension picks the class: .m3u8 gives HLS, .mpd gives DASH and anything else gives
        // progressive. A URI with no index entry gives null rather than an exception.
        assertTrue(source("http://127.0.0.1/live/index.m3u8") instanceof HlsMediaSource);
        assertTrue(source("http://127.0.0.1/vod/manifest.mpd") instanceof DashMediaSource);
        MediaSource progressive = source("http://127.0.0.1/movie.mp4");
        assertTrue(progressive instanceof ProgressiveMediaSource);
        assertNull(progressive.getMediaItem().localConfiguration.drmConfiguration);
        assertTrue(source("http://127.0.0.1/clear.mp4") instanceof ProgressiveMediaSource);
        assertNull(source("http://127.0.0.1/never-downloaded.mp4"));
    }

    @Test
    public void anUnsupportedDrmTypeThrows() throws Exception {
        // This drmType string is one that createMediaSource rejects, so it throws
        // IllegalArgumentException instead of returning a source.
        completed("http://127.0.0.1/movie.mp4", "DrmType.fairplay");
        assertThrows(IllegalArgumentException.class, () -> source("http://127.0.0.1/movie.mp4"));
    }
}
