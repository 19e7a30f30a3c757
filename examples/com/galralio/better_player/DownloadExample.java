/*
 * Drives BetterPlayerDownloadService under Robolectric against a local HTTP server and checks the
 * download list through DownloadUtil at each stage. The served file's URL is the download key, and
 * "trailer" is the id that the start intent, the VOD lookup and the delete intent all share. Each
 * stage waits with idleUntil on a condition over getDownloads: the list becoming non-empty marks
 * completion, and the list becoming empty again marks deletion.
 */
package com.galralio.better_player;

import android.content.Context;

import app.download.DownloadUtil;
import app.download.Downloads;

import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.source.MediaSource;
import com.sun.net.httpserver.HttpServer;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The download service as its host runs it: a small file served on 127.0.0.1 is downloaded,
 * listed, given a playback source from the cache, then deleted.
 * Run: mvn -B test -Dtest=DownloadExample
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HashMap<String, byte[]> files = new HashMap<>();
        // The body is 512 * 1024 = 524288 bytes. Its content is never checked, only whether the
        // download shows up in the list.
        files.put("/videos/trailer.mp4", new byte[512 * 1024]);
        HttpServer server = Downloads.serve(files);
        // The port is read from the running server, so the URL matches wherever the server bound.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/videos/trailer.mp4";
        Downloads.connectNetwork();

        ServiceController<BetterPlayerDownloadService> service = Downloads.start(Downloads.downloadIntent(url, "trailer"));
        DownloadManager manager = DownloadUtil.INSTANCE.getDownloadManager(context, null);
        System.out.println("completed: " + Downloads.idleUntil(20, () -> !DownloadUtil.INSTANCE.getDownloads(context).isEmpty()));
        System.out.println("downloads: " + DownloadUtil.INSTANCE.getDownloads(context));
        System.out.println("vod file: " + DownloadUtil.INSTANCE.getVodFile(context, "trailer"));

        // The source is built only after the completion wait, so the download for this same URL is
        // already listed when the source is made.
        MediaSource source = DownloadUtil.INSTANCE.createMediaSource(url, manager, context);
        System.out.println("source: " + source.getClass().getSimpleName() + " for " + source.getMediaItem().localConfiguration.uri);

        // Reuses the running service controller. startCommand(0, 2) passes no flags and start id
        // 2.
        service.withIntent(Downloads.intent("delete", url, "trailer")).startCommand(0, 2);
        System.out.println("deleted: " + Downloads.idleUntil(20, () -> DownloadUtil.INSTANCE.getDownloads(context).isEmpty()));
        System.out.println("downloads: " + DownloadUtil.INSTANCE.getDownloads(context));
        // The server is stopped with no delay only after the deletion wait, and Downloads.reset
        // runs last.
        server.stop(0);
        Downloads.reset();
    }
}
