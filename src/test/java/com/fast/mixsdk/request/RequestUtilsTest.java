/*
 * Exercises the request, download and upload helpers against a real HTTP server on a loopback port
 * chosen by the system; the server is started before each test and stopped after it. One handler
 * picks the reply by path: an envelope wrapping the posted body, an envelope with a failure
 * result, a fixed 10000-byte payload, a 404 with no body, or, for any other path, the method and
 * body echoed as text. Callbacks run asynchronously, so each one appends a line to the shared
 * events list. The await helper polls the main looper until enough lines arrive, then fails if
 * there are extra ones.
 */
package com.fast.mixsdk.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.fastsdk.bridge.Poll;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RequestUtilsTest {
    /**
     * Payload for the /file route. setUp sets byte i to the low 8 bits of i, so the 10000 bytes
     * cycle through all 256 values and a chunk that is dropped or reordered fails the
     * byte-for-byte comparison.
     */
    private static final byte[] FILE = new byte[10000];
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private String base;
    /**
     * Ordered log written by the callbacks below. Tests read it by index, so the order in which
     * callbacks fire matters.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < FILE.length; i++) {
            FILE[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, and a backlog of 0 means the default. base is
        // then built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            byte[] reply;
            switch (path) {
                // The raw request body is pasted in as the data field, so params posted as
                // {"k":"v"} come back as {"result":1,"data":{"k":"v"}}.
                case "/ok": reply = ("{\"result\":1,\"data\":" + body + "}").getBytes(); break;
                case "/no": reply = "{\"result\":0,\"msg\":\"no\"}".getBytes(); break;
                case "/file": reply = FILE; break;
                // A null reply selects the 404 branch below.
                case "/missing": reply = null; break;
                default: reply = (exchange.getRequestMethod() + ":" + body).getBytes(StandardCharsets.UTF_8);
            }
            if (reply == null) {
                // A length of -1 tells HttpServer that no body follows, so the client gets a 404
                // with an empty response.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The exact length goes out as the content length, and the try block closes the
                // body stream once every byte is written.
                exchange.sendResponseHeaders(200, reply.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(reply);
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Waits up to 5 s for at least count events, then fails if more arrived than expected. The
     * list is used as the failure message, so a failure shows what actually fired.
     */
    private void await(int count) throws InterruptedException {
        Poll.until(() -> events.size() >= count, 5000);
        assertEquals(events.toString(), count, events.size());
    }

    private final Callback callback = new Callback() {
        @Override
        public void onSuccess(String data) {
            events.add("raw " + data);
        }

        @Override
        public void onSuccess(JSONObject data) {
            events.add("data " + data);
        }

        @Override
        public void onError(String msg) {
            events.add("error " + msg);
        }
    };

    private final DownloadCallback downloadCallback = new DownloadCallback() {
        @Override
        public void onProgress(int downloaded, int total) {
            // Only the first progress call is recorded, so the event count does not depend on how
            // many chunks the download is split into.
            if (events.isEmpty()) {
                events.add("progress of " + total);
            }
        }

        @Override
        public void onSuccess() {
            events.add("done");
        }

        @Override
        public void onError(String msg) {
            events.add("error " + msg);
        }
    };

    @Test
    public void requestPostsParamsAndGivesEnvelopeData() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("k", "v");
        // With a null method, the /ok echo shows the params sent as a JSON body. With the last
        // argument false the envelope is unpacked, and onSuccess(JSONObject) receives only the
        // data field.
        RequestUtilsKt.request(base + "/ok", null, params, callback, null, false);
        await(1);
        assertEquals("data {\"k\":\"v\"}", events.get(0));
    }

    @Test
    public void envelopeErrorsAndRawData() throws Exception {
        // /no answers with result 0, so its msg is passed to onError.
        RequestUtilsKt.request(base + "/no", null, null, callback, null, false);
        await(1);
        assertEquals("error no", events.get(0));
        // /text answers with plain text rather than an envelope, so in envelope mode the fixed
        // parse-error message asserted below is reported.
        RequestUtilsKt.request(base + "/text", null, null, callback, null, false);
        await(2);
        assertEquals("error 解析参数有误", events.get(1));
        // This overload takes an explicit method. With the last flag true, the reply goes to
        // onSuccess(String) unparsed, and a GET sends no body, so the echo is just GET:.
        RequestUtilsKt.request(base + "/text", HttpRequestMethod.GET, null, null, callback, null, true);
        await(3);
        assertEquals("raw GET:", events.get(2));
        // The fifth argument becomes the raw request body, and with no method given the echo shows
        // POST.
        RequestUtilsKt.request(base + "/text", null, null, callback, "body", true);
        await(4);
        assertEquals("raw POST:body", events.get(3));
    }

    @Test
    public void downloadWritesFileWithProgressOrWithoutCallback() throws Exception {
        File dir = folder.getRoot();
        // Directory a does not exist yet, and the file is read back from a/x.bin, so the helper
        // has to create it.
        RequestUtilsKt.downloadFile(base + "/file", dir.getPath() + "/a", "x.bin", downloadCallback);
        await(2);
        // Exactly two events: the first progress call, carrying the full 10000 total, then done.
        assertEquals(List.of("progress of 10000", "done"), events);
        assertArrayEquals(FILE, Files.readAllBytes(new File(dir, "a/x.bin").toPath()));

        // Without a callback there is nothing to await, so the loop checks the file size every 20
        // ms for up to 250 rounds, about 5 s.
        RequestUtilsKt.downloadFile(base + "/file", dir.getPath() + "/b", "y.bin");
        File plain = new File(dir, "b/y.bin");
        for (int i = 0; i < 250 && plain.length() < FILE.length; i++) {
            Thread.sleep(20);
        }
        assertArrayEquals(FILE, Files.readAllBytes(plain.toPath()));

        // Cleared so the 404 error becomes event 0 and await counts from zero.
        events.clear();
        RequestUtilsKt.downloadFile(base + "/missing", dir.getPath(), "z.bin", downloadCallback);
        await(1);
        // Not Found is the standard status text for the 404 the server sends.
        assertEquals("error Not Found", events.get(0));
    }

    @Test
    public void uploadPostsFileBytes() throws Exception {
        File file = folder.newFile("up.txt");
        Files.write(file.toPath(), "hello file".getBytes(StandardCharsets.UTF_8));
        // /echo falls to the default route. The expected POST:hello file therefore shows that the
        // file content went out as the raw POST body.
        RequestUtilsKt.uploadFile(base + "/echo", folder.getRoot().getPath(), "up.txt", null, new CommonCallback() {
            @Override
            public void onSuccess(String data) {
                events.add(data);
            }

            @Override
            public void onError(String msg) {
                events.add("error " + msg);
            }
        });
        await(1);
        assertEquals("POST:hello file", events.get(0));
    }
}
