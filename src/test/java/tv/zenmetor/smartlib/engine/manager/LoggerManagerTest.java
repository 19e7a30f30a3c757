/*
 * Tests for the LoggerManager singleton: the format and severity letter of each line handed to the
 * redirect listener, gating by output level, and the route a log takes once an engine is running.
 * Every test installs a listener that collects lines, and tearDown stops any engine, so the logger
 * is exercised both without the JS side and with it.
 */
package tv.zenmetor.smartlib.engine.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.zenmetor.smartlib.engine.Engines;

@RunWith(RobolectricTestRunner.class)
public class LoggerManagerTest {
    private final LoggerManager logger = LoggerManager.getInstance();
    private final List<String> lines = new ArrayList<>();

    @After
    public void tearDown() {
        Engines.stop();
    }

    @Test
    public void beforeInitALogGoesStraightToTheRedirectListener() {
        logger.setLogRedirectListener(lines::add);
        logger.printWarnLogs("Net", "timeout");
        assertEquals(1, lines.size());
        // Expected shape: the date, then the time with milliseconds after a colon, then the
        // process id and the calling thread's id joined by a dash, then W/tag: message. The thread
        // id shows that the line was written on the caller's thread.
        assertTrue(lines.get(0), lines.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d{3} \\d+-"
                + Thread.currentThread().getId() + " W/Net: timeout"));
    }

    @Test
    public void eachSeverityHasItsLetter() {
        logger.setLogRedirectListener(lines::add);
        for (int level = 0; level <= 5; level++) {
            // Levels 0 to 5 are logged in turn. The regex keeps only the letter before /T, or
            // nothing when a line has no letter, so the expected trailing empty item also proves
            // that level 5 still produced a line; a missing line would leave one comma fewer.
            logger.getLoggerHandler().log(level, "T", "m", null);
        }
        StringBuilder letters = new StringBuilder();
        for (String line : lines) {
            letters.append(line.replaceAll(".* (?:(\\w)/)?T: m", "$1")).append(',');
        }
        assertEquals("V,D,I,W,E,,", letters.toString());
    }

    @Test
    public void theOutputLevelGatesBySeverity() {
        logger.setLogRedirectListener(lines::add);
        int[] levels = { LoggerManager.LOG_LEVEL_OUTPUT_NONE, LoggerManager.LOG_LEVEL_OUTPUT_BASIC, LoggerManager.LOG_LEVEL_OUTPUT_VERBOSE };
        List<Integer> counts = new ArrayList<>();
        for (int level : levels) {
            lines.clear();
            // The field is written directly. The expected counts are 0 for NONE, 3 of the 5 calls
            // for BASIC and all 5 for VERBOSE.
            logger.logLevel = level;
            logger.printVerboseLogs("T", "v");
            logger.printDebugLogs("T", "d");
            logger.printInfoLogs("T", "i");
            logger.printWarnLogs("T", "w");
            logger.printErrorLogs("T", "e");
            counts.add(lines.size());
        }
        assertEquals(List.of(0, 3, 5), counts);
    }

    @Test
    public void onceInitialisedALogGoesThroughTheJsLoggerAndBack() throws Exception {
        Engines.start();
        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        logger.setLogRedirectListener(line -> received.add(Thread.currentThread().getName() + " " + line));
        logger.printErrorLogs("Player", "failed");
        String line = received.poll(10, TimeUnit.SECONDS);
        // With an engine running, the line is expected on the CoreExecutor thread after passing
        // through the JS logger; poll waits up to ten seconds for it.
        assertTrue(line, line.startsWith("CoreExecutor ") && line.endsWith(" E/Player: failed"));
        logger.setLogLevel(LoggerManager.LOG_LEVEL_OUTPUT_BASIC);
        // setLogLevel is expected to pass BASIC on to JS, where it reads as 0.
        assertEquals("0", Engines.eval("smartlib.LoggerManager.logLevel"));
    }
}
