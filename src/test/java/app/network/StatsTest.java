/*
 * Drives one stats event through StatsClient and checks, from outside, what the background
 * reporter does with it. The test points the stats host at a LocalMediaServer rooted in a temp
 * folder and relies on the AppPreferences and Session singletons, which @After resets so the next
 * test builds them anew. Live threads are found by scanning every thread's stack for ReportTask
 * frames. The test then waits until that thread has used up its attempts, and confirms the server
 * saw no request.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.locale.AppPreferences;
import app.locale.LocaleStrings;
import app.network.stats.ReportTask;
import app.network.stats.Session;
import app.network.stats.StatsClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ProtocolException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.server.LocalMediaServer;

/**
 * Job 12: StatsClient hands an event to a ReportTask thread for the stats host (localeText20,
 * pointed at the local stand-in server) only while AppPreferences allow it. The request methods
 * and header names are hidden (blank): openConnection stops at setRequestMethod(""), ReportTask
 * retries 20 times 500 ms apart, then drops the event, so nothing reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    private LocalMediaServer server;
    private final String host = LocaleStrings.getInstance().localeText20;

    @After
    public void stop() {
        if (server != null) server.close();
        LocaleStrings.getInstance().localeText20 = host;
        // Clearing the singletons makes the next test in this JVM start from fresh preferences
        // (reporting off) and no Session.
        AppPreferences.instance = null;
        Session.instance = null;
    }

    /** Threads now inside ReportTask.run, with their stacks. */
    private static List<StackTraceElement[]> reportTasks(List<Thread> threads) {
        // Fills threads and the returned stacks in step, so threads.get(i) is the thread whose
        // stack is stacks.get(i).
        List<StackTraceElement[]> stacks = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : e.getValue()) {
                // Any frame of ReportTask counts, not just the top one, so a task blocked inside a
                // library call is still found.
                if (frame.getClassName().equals(ReportTask.class.getName())) {
                    threads.add(e.getKey());
                    stacks.add(e.getValue());
                    // Stops at the first matching frame so a thread with several ReportTask frames
                    // is added only once.
                    break;
                }
            }
        }
        return stacks;
    }

    @Test
    public void eventRunsReportTaskOnlyWhenEnabledAndStopsOnTheBlankMethod() throws Exception {
        server = new LocalMediaServer(Files.createTempDirectory("stats").toFile());
        LocaleStrings.getInstance().localeText20 = server.url("stats");
        AppPreferences prefs = AppPreferences.getInstance();
        StatsClient client = new StatsClient();
        // Cleared here as well, so the assertNull below depends only on the first logEvent call.
        Session.instance = null;

        // Reporting off (the saved default): the event is dropped before its Session is made.
        assertFalse(prefs.enabled);
        client.logEvent(6, "off");
        assertNull(Session.instance);

        // Reporting on: a code without a feature is dropped; code 6 makes the Session, appends
        // its value and starts one ReportTask.
        prefs.enabled = true;
        client.logEvent(7, "unknown");
        client.logEvent(6, "a&b");
        assertNotNull(Session.instance);
        List<Thread> threads = new ArrayList<>();
        // Polls for up to 5 s in 50 ms steps until a ReportTask thread exists and its top frame is
        // a method whose name starts with "wait", meaning it is idle between attempts.
        long end = System.currentTimeMillis() + 5000;
        List<StackTraceElement[]> stacks;
        do {
            assertTrue("no ReportTask", System.currentTimeMillis() < end);
            Thread.sleep(50);
            // Cleared each round so threads matches the stacks of the latest scan only.
            threads.clear();
            stacks = reportTasks(threads);
        } while (stacks.isEmpty() || !stacks.get(0)[0].getMethodName().startsWith("wait"));
        // A short pause before counting again, so a second task started late by either logEvent
        // call would show up as a count of 2.
        Thread.sleep(200);
        assertEquals(1, reportTasks(new ArrayList<>()).size());

        // It waits between attempts because the connection cannot be made: the blank method.
        try {
            // HttpURLConnection.setRequestMethod rejects a method outside its known set with
            // ProtocolException, and a blank one is such a method.
            client.openConnection(null);
            fail("blank method accepted");
        } catch (ProtocolException expected) {
        }

        // After its 20 attempts the task drops the event; nothing was sent.
        threads.get(0).join(15000);
        assertFalse(threads.get(0).isAlive());
        // The request list doubles as the failure message, so any request that slipped through is
        // printed.
        assertTrue(server.requests.toString(), server.requests.isEmpty());
    }
}
