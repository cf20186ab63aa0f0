package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.locale.AppPreferences;
import app.locale.LocaleStrings;
import app.network.stats.Session;
import app.network.stats.StatsClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import stubs.server.LocalMediaServer;

/**
 * Job 12: StatsClient reports its events to the stats host (LocaleStrings.localeText20, pointed at
 * the local stand-in server) only while AppPreferences allow it.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    private LocalMediaServer server;
    private final LocaleStrings strings = LocaleStrings.getInstance();
    private final String[] saved = {strings.localeText20, strings.localeText09, strings.localeText10,
            strings.localeText24, strings.localeText23, strings.localeText26};

    @After
    public void stop() {
        if (server != null) server.close();
        strings.localeText20 = saved[0];
        strings.localeText09 = saved[1];
        strings.localeText10 = saved[2];
        strings.localeText24 = saved[3];
        strings.localeText23 = saved[4];
        strings.localeText26 = saved[5];
        AppPreferences.instance = null;
    }

    private LocalMediaServer.Request waitForRequest(int count) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (server.requests.size() < count) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        return server.requests.get(count - 1);
    }

    @Test
    public void sendsEventsOnlyWhenPreferencesAllow() throws Exception {
        File root = Files.createTempDirectory("stats").toFile();
        server = new LocalMediaServer(root);
        // The hidden host, request methods and header names (blank here) are given plain values
        // so the requests reach this machine's stand-in server.
        strings.localeText20 = server.url("stats");
        strings.localeText09 = "POST";
        strings.localeText10 = "GET";
        strings.localeText24 = "Content-Type";
        strings.localeText23 = "application/x-www-form-urlencoded";
        strings.localeText26 = "Content-Length";
        AppPreferences prefs = AppPreferences.getInstance();
        StatsClient client = new StatsClient();

        prefs.enabled = false;
        client.logEvent(6, "off");
        client.reportAdvertiserWork(1, "ad-off", 0, 1);

        prefs.enabled = true;
        Session.instance = new Session();
        Session.instance.value = "  >>7<<  ";
        client.logEvent(6, "a&b");
        LocalMediaServer.Request event = waitForRequest(1);
        assertEquals("POST", event.method);
        assertEquals("/stats", event.path);
        assertTrue(event.body, event.body.startsWith("message=_a_amp_b  (  >>7<<  )  _&rqst=6&v="));

        client.reportAdvertiserWork(2, "ad-1", 3, 0);
        LocalMediaServer.Request work = waitForRequest(2);
        assertEquals("GET", work.method);
        assertTrue(work.path, work.path.startsWith("/stats?action=advertiser_work&app_v=15&pac="));
        assertTrue(work.path, work.path.endsWith("&advID=ad-1&status=3&fb=0&banner=2"));

        Thread.sleep(200);
        assertEquals(2, server.requests.size());
    }
}
