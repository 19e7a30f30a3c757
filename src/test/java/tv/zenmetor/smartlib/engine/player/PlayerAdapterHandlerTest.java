/*
 * Tests that drive a PlayerAdapterHandler from Java and check what the JS adapter behind it
 * records. attachPlayer picks the adapter class, the notify and set calls feed the JS handler, and
 * the is and get accessors read its state back. The helper exposes the JS adapter as a global, so
 * a JS expression can inspect fields that have no Java getter. A fresh engine is started before
 * each test and stopped after it.
 */
package tv.zenmetor.smartlib.engine.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.zenmetor.smartlib.engine.CoreEngine;
import tv.zenmetor.smartlib.engine.Engines;
import tv.zenmetor.smartlib.engine.manager.LoggerManager;
import tv.zenmetor.smartlib.player.GenericPlayerAdapter;

@RunWith(RobolectricTestRunner.class)
public class PlayerAdapterHandlerTest {
    private CoreEngine engine;

    /** Accepts only players that are strings. */
    public static class StringPlayerAdapter extends GenericPlayerAdapter {
        @Override
        public boolean checkPlayer(Object player, Object listener) {
            // Only String players pass the check, so the selection test can tell an accepted
            // player from a rejected one.
            return player instanceof String;
        }
    }

    @Before
    public void setUp() {
        engine = Engines.start();
    }

    @After
    public void tearDown() {
        Engines.stop();
    }

    private String handler(PlayerAdapterHandler adapter, String expression) {
        // The global is set through runAndWait on the core executor, so it is in place before the
        // eval that reads it.
        engine.getCoreExecutor().runAndWait(() -> engine.getJSContext().getGlobalObject().setProperty("adapter", adapter.getJSPlayerAdapter()));
        return Engines.eval("var h = adapter.handler; " + expression);
    }

    @Test
    public void notificationsReachTheJsAdapterAndItsStateIsReadBack() {
        // The engine's manager is expected to register a generic adapter, and a plain Object
        // player is expected to get a GenericPlayerAdapter.
        assertEquals("generic", Engines.eval("smartlib.PlayerManager.adapters.generic"));
        PlayerAdapterHandler adapter = engine.getPlayerManager().attachPlayer(new Object(), null);
        assertTrue(adapter instanceof GenericPlayerAdapter);
        adapter.notifyLoading();
        assertTrue(adapter.getManifestInitDate() > 0);
        adapter.notifyFirstImage();
        assertTrue(adapter.isStarted() && adapter.isPlaying() && adapter.getDeviceInitDate() > 0);
        adapter.notifyStallStart();
        assertTrue(adapter.isBuffering());
        // notifyStallEnd(false) is expected to clear both buffering and playing.
        adapter.notifyStallEnd(false);
        assertFalse(adapter.isBuffering() || adapter.isPlaying());
        adapter.notifyResume();
        assertTrue(adapter.isPlaying());
        adapter.notifyPause();
        assertFalse(adapter.isPlaying());
        adapter.notifySeek(1000L, 5000L);
        adapter.notifyLayerSwitch(2500000);
        adapter.notifyVolumeChanged(0.5d);
        adapter.notifyPlayerError(3, "decoder");
        adapter.setStatusCode(404);
        adapter.setPlayerErrorCode("E42");
        adapter.setCustomParameter("cdn", "edge");
        adapter.onDashEvent("scte35");
        adapter.notifyPrecacheEnded();
        // Each item maps to an earlier call: seek 1000-5000, layer-switch bitrate 2500000, volume
        // 0.5, player error 3 decoder, status 404 with error code E42, custom parameter cdn, dash
        // event scte35 among the ad events, and precacheEnded true. The player version is compared
        // as given.
        assertEquals("generic 44d4f3d|1000-5000|2500000|0.5|3 decoder|404 E42|edge|scte35|true",
                handler(adapter, "[h.player.name + ' ' + h.player.version, h.seek.start + '-' + h.seek.end, h.bitrate, h.volume,"
                        + " h.sessionReport.error.code + ' ' + h.sessionReport.error.message,"
                        + " h.sessionReport.statusCode + ' ' + h.sessionReport.playerErrorCode, h.customParameters.cdn,"
                        + " h.adSession.events.join(), h.precacheEnded].join('|')"));
        adapter.notifyClose();
        assertFalse(adapter.isStarted());
    }

    @Test
    public void theFirstAdapterThatAcceptsThePlayerIsChosenAndNoneGivesNull() {
        // A manager built straight on the JS context rejects a String player at first, so none of
        // its classes accepts one. After StringPlayerAdapter is added under 'strings', 42 is still
        // rejected and 'player' is accepted.
        PlayerManagerHandler manager = new PlayerManagerHandler(engine.getJSContext());
        assertNull(manager.attachPlayer("player", null));
        manager.getAdapterClasses().put("strings", StringPlayerAdapter.class);
        assertNull(manager.attachPlayer(42, null));
        assertTrue(manager.attachPlayer("player", null) instanceof StringPlayerAdapter);
    }

    @Test
    public void aDetachedAdapterReadsDefaultsAndDropsNotifications() {
        List<String> lines = new ArrayList<>();
        LoggerManager.getInstance().setLogRedirectListener(lines::add);
        PlayerAdapterHandler adapter = engine.getPlayerManager().attachPlayer(new Object(), null);
        adapter.notifyLoading();
        adapter.notifyFirstImage();
        // Values set before detaching do not survive. After detachPlayer the getters give false,
        // the test expects the two init dates to sum to 0, and setStatusCode only logs the warning
        // checked below.
        adapter.detachPlayer();
        adapter.notifyStallStart();
        adapter.setStatusCode(500);
        assertFalse(adapter.isPlaying() || adapter.isStarted() || adapter.isBuffering());
        assertEquals(0L, adapter.getManifestInitDate() + adapter.getDeviceInitDate());
        assertTrue(String.join("\n", lines), lines.stream().anyMatch(line -> line.endsWith("W/BpkPlayerAdapterHandler: Session is undefined, status code not set")));
    }
}
