/*
 * Checks that YouTubeClient treats an HTTP 503 answer with a plain-text body, not JSON, as a
 * failed request. A loopback server on a free port gives that answer on every path. The system
 * property vmv.youtube.rootUrl points at this server for the test and is restored afterwards. The
 * direct search and both asynchronous tasks must each yield null.
 */
package com.dorlevia.viralmyvideo.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorlevia.viralmyvideo.TestApp;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YouTubeClientTest extends TestApp {

    @Test
    public void serviceErrorWithAPlainTextBodyIsAFailedRequest() throws Exception {
        // A server that answers every request with a plain-text error page, as a proxy does.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "Service Unavailable".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(503, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The previous value is kept so the finally block can put it back, or clear the property
        // if none was set, leaving later tests unaffected.
        String rootUrl = System.getProperty("vmv.youtube.rootUrl");
        System.setProperty("vmv.youtube.rootUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            YouTubeClient client = new YouTubeClient();
            assertNull(client.searchVideos("guitar", null));

            List<Object> pages = new ArrayList<>();
            // Each task hands its result to pages::add, so after drain() the list holds one entry
            // per callback; the assertion needs exactly two nulls.
            client.new SearchChannelsTask("guitar", null, pages::add).execute();
            client.new ChannelVideosTask("UC9EHtKLn4-okIOsOsc1OoJa", null, pages::add).execute();
            drain();
            assertEquals(Arrays.asList(null, null), pages);
        } finally {
            server.stop(0);
            if (rootUrl == null) System.clearProperty("vmv.youtube.rootUrl");
            else System.setProperty("vmv.youtube.rootUrl", rootUrl);
        }
    }
}
