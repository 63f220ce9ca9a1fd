// Stand-in for the notch centre server that Notch posts to: a small HTTP server on loopback.
// It answers each POST with {"status":1,"data":{...}} built from the posted unit_type, cpu_type,
// resolution and is_shaped: "f" is is_shaped (0 for no notch) and "out_time" how many seconds the
// answer may be cached. A post without unit_type or resolution gets {"status":0,"data":{}}.
// Run on its own: java -cp target/classes com.fast.stubs.NotchCenterServer [port]
package com.fast.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class NotchCenterServer {
    public static final int OUT_TIME_SECONDS = 3600;
    private final HttpServer server;
    private int requests;

    public NotchCenterServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] reply = answer(readForm(exchange.getRequestBody())).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(reply);
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/index.php/sdk/getbycode1";
    }

    public synchronized int getRequests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized String answer(Map<String, String> form) {
        requests++;
        String unitType = form.getOrDefault("unit_type", "");
        String resolution = form.getOrDefault("resolution", "");
        if (unitType.isEmpty() || resolution.isEmpty()) {
            return "{\"status\":0,\"data\":{}}";
        }
        int f = "1".equals(form.get("is_shaped")) ? 1 : 0;
        return "{\"status\":1,\"data\":{\"unit_type\":\"" + unitType + "\",\"cpu_type\":\""
                + form.getOrDefault("cpu_type", "") + "\",\"resolution\":\"" + resolution
                + "\",\"f\":" + f + ",\"out_time\":\"" + OUT_TIME_SECONDS + "\"}}";
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        Map<String, String> form = new HashMap<>();
        for (String pair : out.toString(StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8).replace("\"", ""));
            }
        }
        return form;
    }

    public static void main(String[] args) throws IOException {
        NotchCenterServer server = new NotchCenterServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("notch centre stand-in at " + server.getUrl());
    }
}
