/*
 * The REST side of the server stand-in (test and start runs only): when the setting
 * triton.rest.url names this machine, it serves that address (port 0 takes a free port) from what
 * EngineStandIn holds: ForgotPassword.php (success for a known user and its e-mail address),
 * sync.php (the login sync of contacts, IMs and groups, call logs, recordings,
 * contact locations, presence, pictures), UploadFile.php and UploadPresentation.php (uploads kept
 * in memory; a presentation counts one slide), downloadfile.php (what was uploaded; a
 * presentation's slides as plain placeholder images: no renderer here), the sound of voicemails and recordings, and
 * LocationService.php (the contacts' map page).
 */
package com.pelvino.tritonsdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * base() reads the URL setting, adds a trailing slash, and returns the cached result while the
 * setting is unchanged; a new setting stops any running server first. Only a loopback host gets an
 * HttpServer, bound to the URL's port and serving the URL's path plus "rest/". The base it returns
 * then carries the port actually bound, so with port 0 the caller learns the chosen port. serve
 * picks a handler by the last segment of the request path, rewriting voicemail WAV paths to
 * voicemail.php, and answers 404 with no body whenever the handler gives null. Requests reach
 * these handlers only after base() has started the server.
 */
final class StandInRest {

    private static HttpServer server;
    private static String setting;
    private static String base;

    private StandInRest() {
    }

    /** The REST base to hand out at login, served here when the setting names this machine; null without a setting. */
    static synchronized String base() {
        String wanted = System.getProperty(EngineStandIn.REST_URL_SETTING);
        if (wanted == null || wanted.isEmpty()) {
            stop();
            return null;
        }
        if (!wanted.endsWith("/")) {
            wanted += "/";
        }
        if (wanted.equals(setting)) {
            return base;
        }
        stop();
        setting = wanted;
        base = wanted;
        try {
            URI uri = URI.create(wanted);
            InetAddress host = InetAddress.getByName(uri.getHost());
            if (host.isLoopbackAddress()) {
                server = HttpServer.create(new InetSocketAddress(host, Math.max(uri.getPort(), 0)), 0);
                server.createContext(uri.getPath() + "rest/", StandInRest::serve);
                server.start();
                base = uri.getScheme() + "://" + uri.getHost() + ":" + server.getAddress().getPort() + uri.getPath();
            }
        } catch (IOException | IllegalArgumentException e) {
            // Another server on this machine answers at that address.
            server = null;
        }
        return base;
    }

    static synchronized void stop() {
        if (server != null) {
            server.stop(0);
        }
        server = null;
        setting = null;
        base = null;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String script = path.substring(path.lastIndexOf('/') + 1);
        // A voicemail's sound is the file rest/voicemail/<id>.wav.
        if (path.contains("/voicemail/")) {
            query.put("id", script.replace(".wav", ""));
            script = "voicemail.php";
        }
        byte[] answer;
        switch (script) {
            case "sync.php": {
                Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
                answer = sync(form.getOrDefault("type", ""), form.getOrDefault("username", "")).getBytes(StandardCharsets.UTF_8);
                break;
            }
            case "ForgotPassword.php": {
                Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
                boolean known = EngineStandIn.knowsAccount(form.getOrDefault("username", ""), form.getOrDefault("email", ""));
                answer = ("<r><status>" + (known ? "success" : "failure") + "</status></r>").getBytes(StandardCharsets.UTF_8);
                break;
            }
            case "UploadFile.php":
            case "NewUploadFile.php":
            case "UploadPresentation.php": {
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                boolean stored = upload(body, type == null ? "" : type.substring(type.indexOf("boundary=") + 9));
                answer = ("<r><status>" + (stored ? "success" : "failure") + "</status><message>"
                        + (stored ? "file_upload_success" : "file_not_found") + "</message><slidecount>1</slidecount></r>")
                        .getBytes(StandardCharsets.UTF_8);
                break;
            }
            case "downloadfile.php": {
                String wanted = query.getOrDefault("filename", "");
                String name = wanted.replaceAll("(_thumbnail|slide\\d+\\.png)$", "");
                // A presentation is kept as <id>.<ext>; its slides are <id>slide<n>.png.
                answer = wanted.matches(".*slide\\d+\\.png") && EngineStandIn.presentation(name) ? slide() : EngineStandIn.file(name);
                break;
            }
            case "LocationService.php": {
                String page = EngineStandIn.mapPage(query.getOrDefault("username", ""), query.getOrDefault("latitude", ""),
                        query.getOrDefault("longitude", ""));
                answer = page == null ? null : page.getBytes(StandardCharsets.UTF_8);
                break;
            }
            case "voicemail.php":
            case "recording.php": {
                int seconds = EngineStandIn.seconds(script.replace(".php", ""), query.getOrDefault("id", ""));
                answer = seconds < 0 ? null : silence(seconds);
                break;
            }
            default:
                answer = null;
                break;
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static String sync(String type, String user) {
        switch (type) {
            case "allcontacts":
                return EngineStandIn.contacts("contacts", user);
            case "p2pims":
                return EngineStandIn.pendingIms(user, false);
            case "groupims":
                return EngineStandIn.pendingIms(user, true);
            case "allgroupsandgroupcontact":
                return EngineStandIn.groupContacts(user);
            case "calllogs":
                return EngineStandIn.callLogs(user);
            case "recordings":
            case "recording":
                return EngineStandIn.recordings(user);
            case "locations":
            case "location":
                return EngineStandIn.locations(user);
            case "presence":
                return EngineStandIn.presences(user);
            case "custompics":
            case "grouppics":
                return EngineStandIn.pictures(type.equals("grouppics"), user);
            default:
                return "<root><status>failure</status></root>";
        }
    }

    /** Keeps the "uploadedfile" part of a multipart body under its file name. */
    private static boolean upload(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int name = text.indexOf("name=\"uploadedfile\"; filename=");
        if (name < 0 || boundary.isEmpty()) {
            return false;
        }
        int nameEnd = text.indexOf("\r\n", name);
        String fileName = text.substring(name + 30, nameEnd).replace("\"", "").trim();
        int start = text.indexOf("\r\n\r\n", nameEnd) + 4;
        int end = text.indexOf("\r\n--" + boundary, start);
        if (start < 4 || end < 0) {
            return false;
        }
        byte[] data = new byte[end - start];
        System.arraycopy(body, start, data, 0, data.length);
        EngineStandIn.upload(fileName, data);
        return true;
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** A slide of a presentation: a plain white PNG. */
    private static byte[] slide() throws IOException {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 320, 240);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** A WAV file of the given seconds of silence (8 kHz, 8-bit mono). */
    private static byte[] silence(int seconds) {
        int samples = 8000 * seconds;
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        int[] header = {0x46464952, 36 + samples, 0x45564157, 0x20746d66, 16, 0x00010001, 8000, 8000, 0x00080001, 0x61746164, samples};
        for (int word : header) {
            wav.write(word);
            wav.write(word >> 8);
            wav.write(word >> 16);
            wav.write(word >> 24);
        }
        for (int i = 0; i < samples; i++) {
            wav.write(0x80);
        }
        return wav.toByteArray();
    }
}
