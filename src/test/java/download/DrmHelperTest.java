package download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.Uri;

import app.download.Downloads;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrmHelperTest {
    @Test
    public void loadDrmInfoGivesTheFormatWithItsWidevineInitData() throws Exception {
        byte[] pssh = PsshAtomUtil.buildPsshAtom(C.WIDEVINE_UUID, "key-id".getBytes(StandardCharsets.UTF_8));
        String mpd = "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" xmlns:cenc=\"urn:mpeg:cenc:2013\" type=\"static\""
                + " mediaPresentationDuration=\"PT10S\" minBufferTime=\"PT2S\"><Period>"
                + "<AdaptationSet mimeType=\"video/mp4\" contentType=\"video\">"
                + "<ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\">"
                + "<cenc:pssh>" + Base64.getEncoder().encodeToString(pssh) + "</cenc:pssh></ContentProtection>"
                + "<Representation id=\"video\" bandwidth=\"500000\" codecs=\"avc1.42c01e\" width=\"640\" height=\"360\">"
                + "<BaseURL>video.mp4</BaseURL></Representation></AdaptationSet></Period></MPD>";
        HashMap<String, byte[]> files = new HashMap<>();
        files.put("/vod/manifest.mpd", mpd.getBytes(StandardCharsets.UTF_8));
        HttpServer server = Downloads.serve(files);
        try {
            Uri uri = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/vod/manifest.mpd");
            Format format = DrmHelper.INSTANCE.loadDrmInfo(new DefaultHttpDataSource.Factory().createDataSource(), uri).getFormat();
            assertEquals(640, format.width);
            assertEquals(C.WIDEVINE_UUID, format.drmInitData.get(0).uuid);
            assertArrayEquals(pssh, format.drmInitData.get(0).data);
        } finally {
            server.stop(0);
        }
    }
}
