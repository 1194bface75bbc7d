package audiogram;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN for the audiogram upload server (not part of the app): a small HTTP server on this
 * machine (127.0.0.1) that takes the hearing-test record the result screen POSTs as JSON, checks
 * it, keeps it in memory and answers 200 {"error":0,"id":n}, or 400 {"error":1,"message":...} for
 * a record it refuses. The app finds it through the system property hear.audiogram.url, which
 * start() sets to this server's address.
 */
public final class AudiogramServer {

    private final HttpServer server;
    private final List<JSONObject> records = Collections.synchronizedList(new ArrayList<JSONObject>());

    private AudiogramServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/audiogram", this::handle);
        server.start();
    }

    /** Starts on the given port (0 = any free one) and points hear.audiogram.url at it. */
    public static AudiogramServer start(int port) {
        AudiogramServer s;
        try {
            s = new AudiogramServer(port);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        System.setProperty("hear.audiogram.url", s.getUrl());
        return s;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/audiogram";
    }

    /** The records kept so far, oldest first. */
    public List<JSONObject> getRecords() {
        synchronized (records) {
            return new ArrayList<>(records);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 400;
        String message;
        if (!"POST".equals(exchange.getRequestMethod())) {
            code = 405;
            message = "POST only";
        } else {
            try {
                JSONObject record = new JSONObject(read(exchange.getRequestBody()));
                message = check(record);
                if (message == null) {
                    records.add(record);
                    code = 200;
                }
            } catch (JSONException e) {
                message = "not JSON: " + e.getMessage();
            }
        }
        String reply = code == 200 ? "{\"error\":0,\"id\":" + records.size() + "}"
                : "{\"error\":1,\"message\":" + JSONObject.quote(message) + "}";
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Null when the record is acceptable, else what is wrong with it. */
    static String check(JSONObject r) {
        int age = r.optInt("Age", -1);
        if (age < 1 || age > 120) return "Age must be 1..120";
        int gender = r.optInt("Gender", -1);
        if (gender != 0 && gender != 1) return "Gender must be 0 or 1";
        if (r.optInt("AudiogramVer", 0) < 1) return "AudiogramVer missing";
        if (r.optString("VendorCode", "").isEmpty()) return "VendorCode missing";
        for (String ear : new String[]{"LeftEar", "RightEar"}) {
            JSONArray points = r.optJSONArray(ear);
            if (points == null || points.length() == 0) return ear + " has no points";
            for (int i = 0; i < points.length(); i++) {
                JSONObject p = points.optJSONObject(i);
                if (p == null || p.optInt("freq", 0) <= 0 || Double.isNaN(p.optDouble("gain")))
                    return ear + "[" + i + "] needs freq and gain";
            }
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString(StandardCharsets.UTF_8.name());
    }

    /** Runs on its own: java -cp <test class path> audiogram.AudiogramServer [port]. */
    public static void main(String[] args) {
        AudiogramServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("audiogram stand-in at " + s.getUrl());
    }
}
