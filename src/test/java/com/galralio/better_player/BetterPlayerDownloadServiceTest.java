package com.galralio.better_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.download.DownloadDatabaseHelper;
import app.download.DownloadUtil;
import app.download.Downloads;

import com.google.android.exoplayer2.database.DefaultDatabaseProvider;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BetterPlayerDownloadServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final byte[] video = new byte[1024 * 1024];
    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        new Random(7).nextBytes(video);
        HashMap<String, byte[]> files = new HashMap<>();
        files.put("/movie.mp4", video);
        server = Downloads.serve(files);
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
            return DownloadUtil.INSTANCE.getDownloadManager(context, null).getDownloadIndex().getDownload(vodId);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private ServiceController<BetterPlayerDownloadService> downloadMovie() throws Exception {
        ServiceController<BetterPlayerDownloadService> service = Downloads.start(Downloads.downloadIntent(url, "vod-1"));
        assertTrue(Downloads.idleUntil(20, () -> download("vod-1") != null && download("vod-1").state == Download.STATE_COMPLETED));
        return service;
    }

    @Test
    public void aClearStreamIsDownloadedAndListedInTheCatalogue() throws Exception {
        downloadMovie();
        List<Map<String, Object>> downloads = DownloadUtil.INSTANCE.getDownloads2(context);
        assertEquals(1, downloads.size());
        Map<String, Object> entry = downloads.get(0);
        assertEquals(url, entry.get("manifestUrl"));
        assertEquals("vod-1 Title vod-1 http://127.0.0.1/poster.png", entry.get("vodId") + " " + entry.get("vodTitle") + " " + entry.get("imageUrl"));
        assertEquals(Download.STATE_COMPLETED, entry.get("state"));
        assertEquals(1.0d, (Double) entry.get("downloadSize"), 0.0d);
        assertEquals(new java.io.File(context.getExternalFilesDir(null), "vod-1"), DownloadUtil.INSTANCE.getVodFile(context, "vod-1"));
    }

    @Test
    public void deleteRemovesTheDownloadAndItsDataOnlyWithAVodId() throws Exception {
        ServiceController<BetterPlayerDownloadService> service = downloadMovie();
        Cache cache = DownloadUtil.INSTANCE.getCache(context.getFilesDir(), new DefaultDatabaseProvider(new DownloadDatabaseHelper(context)));
        service.withIntent(Downloads.intent("delete", url, null)).startCommand(0, 2);
        assertFalse(Downloads.idleUntil(2, () -> download("vod-1") == null));
        service.withIntent(Downloads.intent("delete", url, "vod-1")).startCommand(0, 3);
        assertTrue(Downloads.idleUntil(20, () -> download("vod-1") == null));
        assertTrue(cache.getKeys().isEmpty());
    }

    @Test
    public void anUrlThatIsEmptyOrNotHttpIsRejected() {
        ServiceController<BetterPlayerDownloadService> service = Robolectric.buildService(BetterPlayerDownloadService.class).create();
        assertThrows(IllegalArgumentException.class, () -> service.withIntent(Downloads.downloadIntent("ftp://127.0.0.1/movie.mp4", "vod-2")).startCommand(0, 1));
        assertThrows(IllegalArgumentException.class, () -> service.withIntent(Downloads.downloadIntent("", "vod-2")).startCommand(0, 2));
    }

    @Test
    public void aMissingExtraQueuesNothing() throws Exception {
        Downloads.start(Downloads.downloadIntent(url, "vod-3").putExtra("vodTitle", (String) null));
        assertFalse(Downloads.idleUntil(2, () -> download("vod-3") != null));
        assertNull(download("vod-3"));
    }
}
