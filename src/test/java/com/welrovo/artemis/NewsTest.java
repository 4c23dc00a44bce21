/*
 * Tests News, which parses a news-list JSON together with a current time joined by "<SPLIT>" and
 * picks one item, and which asks a server for its time through the Date header of an HTTP reply.
 * Parsing is synchronous, and the getters read the last pick. The time request runs in the
 * background; is_requesting answers "1" until it ends, and HttpConnector.cancel drops a pending
 * request. Every call passes a null context.
 */
package com.welrovo.artemis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.GregorianCalendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ContentServer;
import stubs.Engine;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Dates are year/month/day/hour/minute/second. Every item starts on 2024/01/01 at 09:00, and
     * end_date is left out when end is null.
     */
    private static String item(String id, String platform, String end) {
        return "{\"id\":\"" + id + "\",\"platform\":\"" + platform + "\",\"title\":\"t" + id
                + "\",\"text\":\"b" + id + "\",\"start_date\":\"2024/01/01/09/00/00\""
                + (end == null ? "" : ",\"end_date\":\"" + end + "\"") + "}";
    }

    private static String list(String... items) {
        return "{\"news_list\":[" + String.join(",", items) + "]}";
    }

    /**
     * GregorianCalendar months count from 0, so this is 1 June 2024 at 12:00, local time.
     */
    private static final long NOW = new GregorianCalendar(2024, 5, 1, 12, 0).getTimeInMillis();

    @Test
    public void firstCurrentItemForThisPlatformIsChosen() {
        // Item 1 is for another platform and item 2 ended on 31 May, before NOW. Item 3 (common,
        // ending 30 June) is therefore the first current one, and item 4 is never reached although
        // it also matches.
        String json = list(item("1", "ios", null), item("2", "android", "2024/05/31/23/59/59"),
                item("3", "common", "2024/06/30/00/00/00"), item("4", "android", null));
        assertEquals("0", News.info_parse(null, json + "<SPLIT>" + NOW));
        assertEquals("3", News.id_get(null, ""));
        assertEquals("t3", News.title_get(null, ""));
        assertEquals("b3", News.body_get(null, ""));
        // Times come back as epoch milliseconds in the local zone; 2024/06/30/00/00/00 equals
        // midnight that starts 30 June.
        assertEquals(String.valueOf(new GregorianCalendar(2024, 0, 1, 9, 0).getTimeInMillis()),
                News.start_time_get(null, ""));
        assertEquals(String.valueOf(new GregorianCalendar(2024, 5, 30).getTimeInMillis()),
                News.end_time_get(null, ""));

        assertEquals("0", News.info_parse(null, list(item("5", "android", null)) + "<SPLIT>" + NOW));
        assertEquals("5", News.id_get(null, ""));
        // An item without end_date gives an end time of "0".
        assertEquals("0", News.end_time_get(null, ""));
    }

    @Test
    public void brokenJsonAndNothingCurrentAreReported() {
        // Truncated JSON gives "1". A list with no running item for this platform gives "2".
        assertEquals("1", News.info_parse(null, "{\"news_list\":<SPLIT>" + NOW));
        assertEquals("2", News.info_parse(null, list(item("1", "ios", null),
                item("2", "common", "2024/05/31/23/59/59")) + "<SPLIT>" + NOW));
    }

    @Test
    public void serverTimeComesFromTheDateHeader() throws Exception {
        // An empty file is enough because only the Date header is used. That header holds whole
        // seconds, so the lower bound is the current time rounded down to a second.
        folder.newFile("time.txt");
        try (ContentServer server = new ContentServer(folder.getRoot().toPath(), 0)) {
            long before = System.currentTimeMillis() / 1000 * 1000;
            assertEquals("0", News.actual_time_request(null, server.url() + "/time.txt"));
            assertEquals("0", Engine.await(() -> News.is_requesting(null, ""), "1"));
            long time = Long.parseLong(News.actual_time_get(null, ""));
            assertTrue(before <= time && time <= System.currentTimeMillis());
        }
    }

    @Test
    public void serverTimeStaysZeroWhenTheRequestFails() throws Exception {
        // Binding port 0 and then closing the socket gives a port that nothing listens on, so the
        // connection is refused.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        News.actual_time_request(null, "http://127.0.0.1:" + port + "/");
        assertEquals("0", Engine.await(() -> News.is_requesting(null, ""), "1"));
        assertEquals("0", News.actual_time_get(null, ""));

        try (ServerSocket server = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    socket.getInputStream().read(new byte[4096]);
                    // The reply carries a Date header but promises a 5-byte chunk, sends 2 bytes
                    // and closes. The time is therefore expected to stay "0" despite the header.
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nDate: Wed, 16 Dec 2026 08:00:00 GMT\r\n"
                            + "Transfer-Encoding: chunked\r\n\r\n5\r\nab").getBytes(StandardCharsets.US_ASCII));
                } catch (IOException e) {
                }
            }).start();
            News.actual_time_request(null, "http://127.0.0.1:" + server.getLocalPort() + "/");
            assertEquals("0", Engine.await(() -> News.is_requesting(null, ""), "1"));
            assertEquals("0", News.actual_time_get(null, ""));
        }
    }

    @Test
    public void aCancelledRequestLeavesTheSlotToTheNext() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            // A malformed URL is requested and then cancelled; the request that follows must still
            // be able to start.
            News.actual_time_request(null, "no url");
            HttpConnector.cancel();
            News.actual_time_request(null, "http://127.0.0.1:" + silent.getLocalPort() + "/");
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            HttpConnector.cancel();  // cancels the second request, so its listener is never called
        }
        // is_requesting is expected to stay "1", because nothing clears it once the second request
        // is dropped.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", News.is_requesting(null, ""));
    }
}
