/*
 * Stand-in for the servers a Hub operator runs: the catalogue lists (apps.json) with their icons,
 * the app and book files, the update feed, the owner's people list and the code relay. Not part of
 * the app; used by the start example and the tests, or run alone:
 *   java stubs/server/HubServer.java <port, 0 for any> <site folder>
 * It serves the files of the site folder on 127.0.0.1, with its own address in place of {base} in
 * JSON files, and answers POST /hubcode/redeem from <site>/codes.json, read on every request.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HubServer {
    private final HttpServer http;
    private final Path site;
    /** Code -> the device that redeemed it first. */
    private final Map<String, String> owners = new ConcurrentHashMap<>();

    private HubServer(HttpServer http, Path site) {
        this.http = http;
        this.site = site;
    }

    public static HubServer start(int port, Path site) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        HubServer s = new HubServer(http, site.toAbsolutePath().normalize());
        http.createContext("/", s::handle);
        http.start();
        return s;
    }

    /** http://127.0.0.1:port, without a trailing '/'. */
    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            if ("POST".equals(x.getRequestMethod()) && "/hubcode/redeem".equals(x.getRequestURI().getPath())) {
                redeem(x);
                return;
            }
            Path f = site.resolve(x.getRequestURI().getPath().substring(1)).normalize();
            if (!"GET".equals(x.getRequestMethod()) || !f.startsWith(site) || !Files.isRegularFile(f)) {
                reply(x, 404, "not found");
                return;
            }
            byte[] body = Files.readAllBytes(f);
            if (f.toString().endsWith(".json")) body = withBase(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            reply(x, 200, body);
        } finally {
            x.close();
        }
    }

    private String withBase(String text) {
        return text.replace("{base}", base());
    }

    /** {"code","device"} -> 404 unknown, 409 owned by another device, else the code's entry. */
    private void redeem(HttpExchange x) throws IOException {
        String req = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String code = field(req, "code"), device = field(req, "device");
        String codes = withBase(new String(Files.readAllBytes(site.resolve("codes.json")), StandardCharsets.UTF_8));
        String entry = code.isEmpty() ? null : entryOf(codes, code);
        if (entry == null) {
            reply(x, 404, "unknown code");
            return;
        }
        String owner = owners.putIfAbsent(code, device);
        if (owner != null && !owner.equals(device)) {
            reply(x, 409, "used on another device");
            return;
        }
        reply(x, 200, entry);
    }

    /** A string field of a flat JSON object, "" when missing. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    /** The object after "code": in codes.json, matched up to its balancing brace. */
    private static String entryOf(String codes, String code) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(code) + "\"\\s*:\\s*\\{").matcher(codes);
        if (!m.find()) return null;
        int start = m.end() - 1, depth = 0;
        for (int i = start; i < codes.length(); i++) {
            char ch = codes.charAt(i);
            if (ch == '{') depth++;
            else if (ch == '}' && --depth == 0) return codes.substring(start, i + 1);
        }
        return null;
    }

    private static void reply(HttpExchange x, int status, String text) throws IOException {
        reply(x, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange x, int status, byte[] body) throws IOException {
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        HubServer s = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Hub stand-in server at " + s.base() + " serving " + s.site);
    }
}
