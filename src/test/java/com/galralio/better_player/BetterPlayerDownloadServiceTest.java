/*
 * Drives BetterPlayerDownloadService end to end under Robolectric: intents start and command the
 * service, files come from a loopback HTTP server, and results are read back from the download
 * index and DownloadUtil. The server reads the shared path-to-bytes map on every request, so a
 * test may add files or a license context after the server has started. The tests cover a clear
 * progressive download and its catalogue entry, deletion keyed on vodId, a DASH download whose
 * offline license is fetched and stored, and commands the service refuses. tearDown stops the
 * server and releases DownloadUtil's static manager and cache.
 */
package com.galralio.better_player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;

import app.download.DownloadDatabaseHelper;
import app.download.DownloadUtil;
import app.download.Downloads;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.database.DefaultDatabaseProvider;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import mediadrm.ShadowMediaDrm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BetterPlayerDownloadServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The content is 1024 * 1024 bytes; the catalogue test expects a downloadSize of exactly 1.0
     * for it.
     */
    private final byte[] video = new byte[1024 * 1024];
    private final HashMap<String, byte[]> files = new HashMap<>();
    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        // A fixed seed gives the same bytes on every run.
        new Random(7).nextBytes(video);
        files.put("/movie.mp4", video);
        server = Downloads.serve(files);
        // The port is the one the server picked when it was bound.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/movie.mp4";
        Downloads.connectNetwork();
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        Downloads.reset();
    }

    private Download download(String vodId) {
        try {
            // The lookup key is the vodId, not the URL, as the tests show by finding "vod-1" after
            // downloading with that vodId. Null means the index has no such entry.
            return DownloadUtil.INSTANCE.getDownloadManager(context, null).getDownloadIndex().getDownload(vodId);
        } catch (IOException e) {
            // The IOException is wrapped as an unchecked exception, so download() can be called
            // inside the BooleanSupplier lambdas passed to idleUntil.
            throw new IllegalStateException(e);
        }
    }

    private ServiceController<BetterPlayerDownloadService> downloadMovie() throws Exception {
        // KEY_FOREGROUND asks DownloadService to run in the foreground, and the next line checks
        // that a notification was posted.
        ServiceController<BetterPlayerDownloadService> service = Downloads.start(Downloads.downloadIntent(url, "vod-1").putExtra(DownloadService.KEY_FOREGROUND, true));
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // Null is checked first because the entry exists only once the service has queued it; the
        // wait allows up to 20 seconds for the transfer.
        assertTrue(Downloads.idleUntil(20, () -> download("vod-1") != null && download("vod-1").state == Download.STATE_COMPLETED));
        return service;
    }

    @Test
    public void aClearStreamIsDownloadedAndListedInTheCatalogue() throws Exception {
        downloadMovie();
        // A single completed download yields exactly one entry, which combines the URL with the
        // vodId, title and image URL from the start intent's extras.
        List<Map<String, Object>> downloads = DownloadUtil.INSTANCE.getDownloads(context);
        assertEquals(1, downloads.size());
        Map<String, Object> entry = downloads.get(0);
        assertEquals(url, entry.get("manifestUrl"));
        assertEquals("vod-1 Title vod-1 http://127.0.0.1/poster.png", entry.get("vodId") + " " + entry.get("vodTitle") + " " + entry.get("imageUrl"));
        assertEquals(Download.STATE_COMPLETED, entry.get("state"));
        assertEquals(1.0d, (Double) entry.get("downloadSize"), 0.0d);
        // The vod file is named by the vodId inside the external files directory.
        assertEquals(new java.io.File(context.getExternalFilesDir(null), "vod-1"), DownloadUtil.INSTANCE.getVodFile(context, "vod-1"));
    }

    @Test
    public void deleteRemovesTheDownloadAndItsDataOnlyWithAVodId() throws Exception {
        ServiceController<BetterPlayerDownloadService> service = downloadMovie();
        // The cache is obtained before the delete so its keys can be checked once the delete has
        // run.
        Cache cache = DownloadUtil.INSTANCE.getCache(context.getFilesDir(), new DefaultDatabaseProvider(new DownloadDatabaseHelper(context)));
        // A delete command without a vodId removes nothing: the entry is still present after two
        // seconds of idling.
        service.withIntent(Downloads.intent("delete", url, null)).startCommand(0, 2);
        assertFalse(Downloads.idleUntil(2, () -> download("vod-1") == null));
        // Start ids rise with each command sent to the same service instance.
        service.withIntent(Downloads.intent("delete", url, "vod-1")).startCommand(0, 3);
        assertTrue(Downloads.idleUntil(20, () -> download("vod-1") == null));
        // An empty key set shows that the cached bytes were removed as well, not only the index
        // entry.
        assertTrue(cache.getKeys().isEmpty());
    }

    @Test
    public void aProtectedStreamIsDownloadedWithItsOfflineLicense() throws Exception {
        // Builds a PSSH box for C.WIDEVINE_UUID with fixed payload bytes. The manifest embeds it
        // in base64, and the license request body is expected to be exactly this box.
        byte[] pssh = PsshAtomUtil.buildPsshAtom(C.WIDEVINE_UUID, "key-id".getBytes(StandardCharsets.UTF_8));
        // This is a static two-segment DASH manifest. The SegmentURL entries are relative and
        // resolve against the manifest's path, which is why both segments are served under /vod.
        files.put("/vod/manifest.mpd", ("<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" xmlns:cenc=\"urn:mpeg:cenc:2013\""
                + " type=\"static\" mediaPresentationDuration=\"PT4S\" minBufferTime=\"PT2S\"><Period>"
                + "<AdaptationSet mimeType=\"video/mp4\" contentType=\"video\">"
                + "<ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\">"
                + "<cenc:pssh>" + Base64.getEncoder().encodeToString(pssh) + "</cenc:pssh></ContentProtection>"
                + "<Representation id=\"video\" bandwidth=\"500000\" codecs=\"avc1.42c01e\" width=\"640\" height=\"360\">"
                + "<SegmentList timescale=\"1\" duration=\"2\"><SegmentURL media=\"segment-1.m4s\"/><SegmentURL media=\"segment-2.m4s\"/>"
                + "</SegmentList></Representation></AdaptationSet></Period></MPD>").getBytes(StandardCharsets.UTF_8));
        files.put("/vod/segment-1.m4s", new byte[2048]);
        files.put("/vod/segment-2.m4s", new byte[2048]);
        byte[] license = "offline license".getBytes(StandardCharsets.UTF_8);
        // The server handles requests on its own dispatcher thread, so the list must allow the
        // test thread to read it while that thread writes.
        List<String> licenseRequests = new CopyOnWriteArrayList<>();
        server.createContext("/license", exchange -> {
            // Each request is recorded as one string holding the method, the Authorization header
            // and the base64 body.
            licenseRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Authorization") + " "
                    + Base64.getEncoder().encodeToString(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(200, license.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(license);
            }
        });
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Downloads.start(Downloads.downloadIntent(base + "/vod/manifest.mpd", "vod-drm")
                .putExtra("licenseUrl", base + "/license").putExtra("drmType", "DrmType.widevine"));

        // vod-drm is the download id; the wait covers the manifest, both segments and the license
        // call.
        assertTrue(Downloads.idleUntil(20, () -> download("vod-drm") != null && download("vod-drm").state == Download.STATE_COMPLETED));
        // Exactly one POST is expected, carrying the header from the drmHeader extra and the PSSH
        // box as its body.
        assertEquals(List.of("POST Bearer t " + Base64.getEncoder().encodeToString(pssh)), licenseRequests);
        // ShadowMediaDrm.license maps the keySetId stored on the request back to the bytes the
        // license endpoint returned.
        byte[] keySetId = download("vod-drm").request.keySetId;
        assertArrayEquals(license, ShadowMediaDrm.license(keySetId));
        // Rebuilding the source from the index gives a DASH source whose DRM configuration repeats
        // the scheme, license URL, header and stored keySetId.
        MediaSource source = DownloadUtil.INSTANCE.createMediaSource(base + "/vod/manifest.mpd", DownloadUtil.INSTANCE.getDownloadManager(context, null), context);
        assertTrue(source instanceof DashMediaSource);
        MediaItem.DrmConfiguration drm = source.getMediaItem().localConfiguration.drmConfiguration;
        assertEquals(C.WIDEVINE_UUID, drm.scheme);
        assertEquals(Uri.parse(base + "/license"), drm.licenseUri);
        assertEquals("Bearer t", drm.licenseRequestHeaders.get("Authorization"));
        assertArrayEquals(keySetId, drm.getKeySetId());
    }

    @Test
    public void anUrlThatIsEmptyOrNotHttpIsRejected() throws Exception {
        // The first start sends an ftp URL and a second command to the same service sends an empty
        // URL. Neither creates an index entry within two seconds.
        ServiceController<BetterPlayerDownloadService> service = Downloads.start(Downloads.downloadIntent("ftp://127.0.0.1/movie.mp4", "vod-2"));
        service.withIntent(Downloads.downloadIntent("", "vod-2")).startCommand(0, 2);
        assertFalse(Downloads.idleUntil(2, () -> download("vod-2") != null));
    }

    @Test
    public void aMissingExtraQueuesNothing() throws Exception {
        // Casting null to String selects the String overload of putExtra, which keeps the key
        // present with a null value; the service then queues nothing.
        Downloads.start(Downloads.downloadIntent(url, "vod-3").putExtra("vodTitle", (String) null));
        assertFalse(Downloads.idleUntil(2, () -> download("vod-3") != null));
        assertNull(download("vod-3"));
    }
}
