// Stand-in for the real ring server, written for this project: it answers the app's channel, weather and
// media requests from the data files in its folder (channels.json, weather.json, media/). Plain JDK only.
package com.bralavia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.BigDecimal;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves /api and /api/ (apitype cl, cd, cf; GET query or POST form), /weather_text/?city= and the files
 * under /media/ (honouring "Range: bytes=a-b"). Loopback only; the data files are read on every request.
 * Run: java stubs/src/com/bralavia/stubs/RingServer.java PORT stubs/ringserver
 */
public class RingServer {
    private final File mDataDir;
    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public static void main(String[] args) throws IOException {
        RingServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("RingServer on http://127.0.0.1:" + server.getPort() + " serving " + args[1]);
    }

    /** Starts on the given port (0 picks a free one, see getPort) serving the data files in dataDir. */
    public static RingServer start(int port, File dataDir) throws IOException {
        return new RingServer(port, dataDir);
    }

    private RingServer(int port, File dataDir) throws IOException {
        mDataDir = dataDir;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    route(ex);
                } catch (Exception e) {
                    sendJson(ex, 400, reply(false, "bad request: " + e));
                }
            }
        });
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    private void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/api") || path.equals("/api/")) {
            sendJson(ex, 200, api(params(ex)));
        } else if (path.equals("/weather_text") || path.equals("/weather_text/")) {
            Object text = ((Map<?, ?>) readJson("weather.json")).get(params(ex).get("city"));
            sendJson(ex, text != null ? 200 : 404, text != null
                    ? Collections.singletonMap("weather_content", text) : reply(false, "unknown city"));
        } else if (path.startsWith("/media/")) {
            sendFile(ex, new File(mDataDir, path).getCanonicalFile());
        } else {
            sendJson(ex, 404, reply(false, "not found"));
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> api(Map<String, String> p) throws IOException {
        List<Object> channels = (List<Object>) readJson("channels.json");
        String type = p.get("apitype");
        if ("cl".equals(type)) {
            // Pages run over every channel, disabled ones too; without pagesize one page holds them all.
            int size = p.containsKey("pagesize") ? Integer.parseInt(p.get("pagesize")) : Math.max(1, channels.size());
            int index = p.containsKey("pageindex") ? Integer.parseInt(p.get("pageindex")) : 0;
            int pages = (channels.size() + size - 1) / size;
            boolean inRange = index >= 0 && index < pages;
            Map<String, Object> r = reply(inRange, inRange ? "ok" : "没有更多频道了");
            if (inRange) {
                List<Object> data = new ArrayList<Object>();
                for (Object ch : channels.subList(index * size, Math.min(channels.size(), (index + 1) * size))) {
                    data.add(listItem((Map<String, Object>) ch));
                }
                r.put("data", data);
            }
            r.put("total_pages", pages);
            return r;
        }
        if (!"cd".equals(type) && !"cf".equals(type)) {
            return reply(false, "unknown apitype");
        }
        for (Object c : channels) {
            Map<String, Object> ch = (Map<String, Object>) c;
            if (ch.get("channel_id").toString().equals(p.get("cid"))) {
                // cd answers for any known channel; cf only for an enabled one with an audio.
                boolean enabled = Boolean.TRUE.equals(ch.get("enabled"));
                boolean ok = "cd".equals(type) || (enabled && ch.get("audio") != null);
                Map<String, Object> r = reply(ok, enabled ? "ok" : "频道已停用");
                if (ok) {
                    Map<String, Object> data = new LinkedHashMap<String, Object>();
                    data.put("channel_id", ch.get("channel_id"));
                    data.put("audio", ch.get("audio"));
                    r.put("data", "cd".equals(type) ? listItem(ch) : data);
                }
                return r;
            }
        }
        return reply(false, "频道不存在");
    }

    /** A channel as the list shows it: every field but its current audio. */
    private static Map<String, Object> listItem(Map<String, Object> ch) {
        Map<String, Object> item = new LinkedHashMap<String, Object>(ch);
        item.remove("audio");
        return item;
    }

    private static Map<String, Object> reply(boolean result, String statusmsg) {
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        r.put("result", result);
        r.put("statusmsg", statusmsg);
        return r;
    }

    /** Query parameters, plus the form body of a POST. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> p = new LinkedHashMap<String, String>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    /** 200 with the whole file, or 206 with Content-Range for "bytes=a-b" / "bytes=a-" (b clamped to the end). */
    private void sendFile(HttpExchange ex, File f) throws IOException {
        if (!f.getPath().startsWith(new File(mDataDir, "media").getCanonicalPath() + File.separator) || !f.isFile()) {
            sendJson(ex, 404, reply(false, "not found"));
            return;
        }
        long len = f.length();
        long a = 0;
        long b = len - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        boolean partial = range != null && range.startsWith("bytes=");
        if (partial) {
            String[] ab = range.substring(6).split("-", 2);
            a = Long.parseLong(ab[0].trim());
            b = ab[1].trim().isEmpty() ? b : Math.min(b, Long.parseLong(ab[1].trim()));
            ex.getResponseHeaders().set("Content-Range", a > b ? "bytes */" + len : "bytes " + a + "-" + b + "/" + len);
            if (a > b) {
                ex.sendResponseHeaders(416, -1);
                ex.close();
                return;
            }
        }
        String name = f.getName();
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".png") ? "image/png" : "application/octet-stream");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        byte[] buf = new byte[(int) (b - a + 1)];
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            raf.seek(a);
            raf.readFully(buf);
        }
        send(ex, partial ? 206 : 200, buf);
    }

    private static void sendJson(HttpExchange ex, int code, Object value) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, code, json(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private Object readJson(String name) throws IOException {
        return parse(Files.readString(new File(mDataDir, name).toPath()), new int[] {0});
    }

    /** A tiny JSON reader for the data files: objects become LinkedHashMap, arrays List, numbers BigDecimal;
     * a backslash in a string keeps the next character as it is. */
    private static Object parse(String s, int[] at) {
        while (Character.isWhitespace(s.charAt(at[0]))) at[0]++;
        char c = s.charAt(at[0]++);
        if (c == '{' || c == '[') {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            List<Object> list = new ArrayList<Object>();
            while (true) {
                while (Character.isWhitespace(s.charAt(at[0])) || s.charAt(at[0]) == ',') at[0]++;
                if (s.charAt(at[0]) == '}' || s.charAt(at[0]) == ']') break;
                Object v = parse(s, at);
                if (c == '[') {
                    list.add(v);
                } else {
                    while (s.charAt(at[0]++) != ':') ;
                    map.put((String) v, parse(s, at));
                }
            }
            at[0]++;
            return c == '{' ? map : list;
        }
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            while ((c = s.charAt(at[0]++)) != '"') sb.append(c == '\\' ? s.charAt(at[0]++) : c);
            return sb.toString();
        }
        int start = at[0] - 1;
        while (at[0] < s.length() && ",}] \t\r\n".indexOf(s.charAt(at[0])) < 0) at[0]++;
        String word = s.substring(start, at[0]);
        return word.equals("true") || word.equals("false") ? Boolean.valueOf(word)
                : word.equals("null") ? null : new BigDecimal(word);
    }

    private static String json(Object v) {
        StringJoiner j = new StringJoiner(",", v instanceof Map ? "{" : "[", v instanceof Map ? "}" : "]");
        if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) j.add(json(e.getKey()) + ":" + json(e.getValue()));
        } else if (v instanceof List) {
            for (Object e : (List<?>) v) j.add(json(e));
        } else if (v instanceof String) {
            return "\"" + ((String) v).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
        } else {
            return String.valueOf(v);
        }
        return j.toString();
    }
}
