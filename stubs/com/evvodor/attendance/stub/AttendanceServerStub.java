/*
 * Stand-in for the attendance server (an Odoo module that can't be had here): a small JDK-only
 * HTTP server on 127.0.0.1 with just the endpoints the app calls. It answers the health check and
 * the OTA check, and serves one package file whose version it is told when it starts.
 *
 * Run: java stubs/com/evvodor/attendance/stub/AttendanceServerStub.java PORT APK VERSION_CODE VERSION_NAME FORCE [APP_CODE]
 */
package com.evvodor.attendance.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AttendanceServerStub {
    private static final String DOWNLOAD_PATH = "/app/ota/download/";

    private final HttpServer server;
    private final Path apk;
    private final int versionCode;
    private final String versionName;
    private final boolean force;
    private final String appCode;

    public AttendanceServerStub(int port, Path apk, int versionCode, String versionName, boolean force, String appCode)
            throws IOException {
        this.apk = apk;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.force = force;
        this.appCode = appCode;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.equals("/") || path.equals("/web/health")) {
                send(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/app/ota/check") && ex.getRequestMethod().equals("POST")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                send(ex, 200, "application/json", check(body).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals(DOWNLOAD_PATH + appCode + ".apk")) {
                send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Answers a JSON-RPC OTA check against the package this server was started with. */
    private String check(String body) throws Exception {
        String id = find(body, "\"id\"\\s*:\\s*(\\d+)", "null");
        String askedCode = find(body, "\"app_code\"\\s*:\\s*\"([^\"]*)\"", "");
        int installed = Integer.parseInt(find(body, "\"version_code\"\\s*:\\s*(\\d+)", "0"));
        if (!find(body, "\"jsonrpc\"\\s*:\\s*\"([^\"]*)\"", "").equals("2.0")) {
            return "{\"jsonrpc\":\"2.0\",\"id\":null,\"error\":{\"code\":-32600,\"message\":\"Invalid Request\"}}";
        }
        String result;
        if (!askedCode.equals(appCode)) {
            result = "{\"error\":\"unknown app_code: " + askedCode + "\"}";
        } else {
            byte[] bytes = Files.readAllBytes(apk);
            StringBuilder sha = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                sha.append(String.format("%02x", b));
            }
            result = "{\"has_update\":" + (versionCode > installed)
                    + ",\"force_update\":" + force
                    + ",\"version_code\":" + versionCode
                    + ",\"version_name\":\"" + versionName + "\""
                    + ",\"apk_size\":" + bytes.length
                    + ",\"sha256\":\"" + sha + "\""
                    + ",\"release_notes\":\"version " + versionName + "\""
                    + ",\"download_url\":\"" + DOWNLOAD_PATH + appCode + ".apk\"}";
        }
        return "{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"result\":" + result + "}";
    }

    private static String find(String text, String regex, String fallback) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : fallback;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        AttendanceServerStub stub = new AttendanceServerStub(Integer.parseInt(args[0]), Path.of(args[1]),
                Integer.parseInt(args[2]), args[3], Boolean.parseBoolean(args[4]),
                args.length > 5 ? args[5] : "attendance_kiosk");
        System.out.println("Attendance server stand-in on http://127.0.0.1:" + stub.port());
    }
}
