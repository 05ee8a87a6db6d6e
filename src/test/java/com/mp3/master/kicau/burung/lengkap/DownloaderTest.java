/*
 * Runs Downloader against a local HttpServer whose /7.html page returns the text held in page, and
 * records what its listener hears in heard. Each lookUp waits for the background work, then idles
 * the main looper so callbacks run before assertions. One test checks the parsed StreamStatus
 * fields; two others check the uri and code from onError followed by a null result.
 */
package com.mp3.master.kicau.burung.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    private HttpServer server;
    /**
     * Written by the test thread and read on the server's handler thread.
     */
    private volatile String page;
    /**
     * onResult adds one entry; onError adds the uri and the code, so an error followed by a null
     * result leaves three entries.
     */
    private final List<Object> heard = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 picks a free port; streamUri reads the actual port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void lookUp(String streamUri) throws Exception {
        Downloader task = new Downloader(new Downloader.ResultListener() {
            @Override
            public void onResult(StreamStatus result) {
                heard.add(result);
            }

            @Override
            public void onError(String streamUri, int code) {
                heard.add(streamUri);
                heard.add(code);
            }
        });
        // get() blocks until the background work ends; the idle then runs the callbacks posted to
        // the main looper.
        task.execute(streamUri).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String streamUri() {
        // The uri ends in /;stream.mp3 while only /7.html is served, so the first test expects the
        // lookup to fetch /7.html from the same host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @Test
    public void statusPageIsParsedIntoEveryField() throws Exception {
        // Fields split in order: current 5, status 1, peak 9, max 100, unique 4, bitrate 128; the
        // remaining text, comma included, is the title.
        page = "<html><body>5,1,9,100,4,128,Bird - Morning, song</body></html>";
        lookUp(streamUri());
        assertEquals(1, heard.size());
        StreamStatus info = (StreamStatus) heard.get(0);
        assertEquals(5, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(9, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(4, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Bird - Morning, song", info.getSongTitle());
    }

    @Test
    public void pageThatIsNotAStatusPageGivesMinusThreeThenNull() throws Exception {
        page = "<html><body>Not found</body></html>";
        lookUp(streamUri());
        // onError runs first with the uri and -3, then the result is null.
        assertEquals(streamUri(), heard.get(0));
        assertEquals(-3, heard.get(1));
        assertNull(heard.get(2));
    }

    @Test
    public void unreachablePortGivesMinusOneThenNull() throws Exception {
        // Binding and then closing a socket yields a port nothing listens on, so the connection
        // fails and gives -1.
        ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        String uri = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        socket.close();
        lookUp(uri);
        assertEquals(uri, heard.get(0));
        assertEquals(-1, heard.get(1));
        assertNull(heard.get(2));
    }
}
