// Stand-in for the servers the app calls, which cannot be reached here: the music API
// (youtubeConvert zip, musicUpload sheet, AFP recognition), the game API (users, scores) and the
// YouTube Data API (search, playlists, playlistItems). HTTPS on 127.0.0.1, ports as the app's
// URLs name them: 443 musicapi.example + www.googleapis.com, 444 evnotra.org, 9527 api.music.example,
// 11002 api.evnotra.org. Videos and playlists come from catalog.json next to this file; users and
// their exp live in memory for one run.
// Run: java stubs/server/StandInServer.java <keystore.p12> <password>  (prints READY once listening;
// set STANDIN_LOG=1 to log each request to stderr)
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.zip.*;
import javax.net.ssl.*;
import static java.nio.charset.StandardCharsets.*;

@SuppressWarnings("unchecked")
public class StandInServer {
    record Reply(int code, String type, byte[] body, String file) {}

    static Map<String, Object> catalog;
    static final Map<Integer, Map<String, Object>> users = new HashMap<>();
    static int nextUser = 1001;
    static final boolean LOG = System.getenv("STANDIN_LOG") != null;

    public static void main(String[] a) throws Exception {
        Path dir = Paths.get(System.getProperty("jdk.launcher.sourcefile", "stubs/server/x")).toAbsolutePath().getParent();
        catalog = (Map<String, Object>) new Json(Files.readString(dir.resolve("catalog.json"))).value();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(a[0])) { ks.load(in, a[1].toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, a[1].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        var pool = Executors.newCachedThreadPool();
        for (int port : new int[] {443, 444, 9527, 11002}) {
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", StandInServer::handle);
            s.setExecutor(pool);
            s.start();
        }
        System.out.println("READY");
    }

    static void handle(HttpExchange ex) throws IOException {
        Reply r;
        URI u = ex.getRequestURI();
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> q = new HashMap<>();
            if (u.getRawQuery() != null) for (String kv : u.getRawQuery().split("&")) {
                int e = kv.indexOf('=');
                if (e > 0) q.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), UTF_8));
            }
            r = route(ex.getLocalAddress().getPort(), ex.getRequestMethod(), u.getPath(), q,
                    ex.getRequestHeaders().getFirst("Content-Type"), body);
        } catch (Exception e) {
            r = reply(500, map("success", false, "status_code", "1", "msg", String.valueOf(e)));
        }
        if (LOG) System.err.println(ex.getRequestMethod() + " :" + ex.getLocalAddress().getPort() + u + " -> " + r.code);
        if (r.file != null) ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + r.file + "\"");
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(r.body); }
    }

    static synchronized Reply route(int port, String m, String p, Map<String, String> q, String ct, byte[] b) throws IOException {
        boolean get = m.equals("GET"), post = m.equals("POST");
        if (port == 11002 && get && p.equals("/youtubeConvert")) return convert(q);
        if (port == 444 && post && p.equals("/demo/api/afp.php")) return afp(part(ct, b));
        if (port == 443 && post && p.equals("/MusicAPI/tempo_generator.php")) return upload(q, part(ct, b));
        // YouTube requests are answered without checking any key or authorization, which the
        // YouTube Data API requires on every request.
        if (port == 443 && get && p.startsWith("/youtube/v3/")) return youtube(p.substring(12), q);
        if (port == 9527) return game(m, p, b);
        return reply(404, map("error", "not found"));
    }

    // ---- music API ----
    static Reply convert(Map<String, String> q) throws IOException {
        String url = q.getOrDefault("url", "");
        Matcher mt = Pattern.compile("(?:[?&]v=|youtu\\.be/)([\\w-]+)").matcher(url);
        String id = mt.find() ? mt.group(1) : url;
        Map<String, Object> v = find("videos", id);
        if (v == null) return reply(400, map("status_code", "1", "msg", "Video not available: " + id));
        byte[] mp3 = mp3(num(v.get("seconds"))), txt = sheet(num(v.get("seconds")), mp3).getBytes(UTF_8);
        String type = q.getOrDefault("output_type", "audio-music_sheet");
        if (type.equals("audio")) return new Reply(200, "audio/mpeg", mp3, id + ".mp3");
        if (type.equals("music_sheet")) return new Reply(200, "text/plain; charset=utf-8", txt, id + ".txt");
        byte[] info = js(map("kind", "youtube#videoListResponse", "items", List.of(videoItem(v)))).getBytes(UTF_8);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            for (Object[] e : new Object[][] {{".mp3", mp3}, {".txt", txt}, {".json", info}}) {
                z.putNextEntry(new ZipEntry(id + "/" + id + e[0]));
                z.write((byte[]) e[1]);
                z.closeEntry();
            }
        }
        return new Reply(200, "application/zip", bo.toByteArray(), id + ".zip");
    }

    static Reply upload(Map<String, String> q, byte[] f) {
        if (!"musicUpload".equals(q.get("action"))) return reply(400, map("status_code", "1", "msg", "Unknown action"));
        double sec = seconds(f);
        if (sec < 0) return reply(400, map("status_code", "1", "msg", "Unsupported audio format"));
        String s = sheet(sec, f);
        if (s.isEmpty()) return reply(400, map("status_code", "1", "msg", "Audio too short"));
        return new Reply(200, "text/plain; charset=utf-8", s.getBytes(UTF_8), null);
    }

    static Reply afp(byte[] f) {
        if (f.length == 0) return reply(400, map("status_code", "1", "msg", "Empty recording"));
        // Silence (nothing but zero bytes) matches no song.
        if (Arrays.equals(f, new byte[f.length])) return reply(404, map("status_code", "1", "msg", "No song recognised"));
        List<Map<String, Object>> vs = list("videos");
        Map<String, Object> v = vs.get(f.length % vs.size());
        return reply(200, map("status_code", "0", "msg", "Recognised", "id", v.get("id"), "title", v.get("title"),
                "channelTitle", v.get("channel"), "seconds", v.get("seconds")));
    }

    // One note each 0.5 s beat from 2 s to 1 s before the end: seconds, track 1-6 (CRC of the file's
    // i-th slice and i), difficulty 0 easy / 1 hard alternating, beat flag 1 on whole seconds.
    static String sheet(double sec, byte[] f) {
        StringBuilder sb = new StringBuilder();
        int n = (int) Math.floor((sec - 3) / 0.5) + 1;
        for (int i = 0; i < n; i++) {
            CRC32 c = new CRC32();
            c.update(f, (int) ((long) f.length * i / n), f.length / n);
            c.update(i);
            sb.append(String.format(Locale.ROOT, "%.1f\t%d\t%d\t%d\n", 2 + i * 0.5, c.getValue() % 6 + 1, i % 2, 1 - i % 2));
        }
        return sb.toString();
    }

    // Silent CBR MP3: MPEG-1 Layer III, 32 kbps, 44.1 kHz, mono (header FF FB 10 C4, or 12 C4 when
    // padded); 144*32000/44100 = 104.49 bytes a frame, so frames are 104 or 105 bytes.
    static byte[] mp3(double sec) {
        int frames = (int) Math.ceil(sec * 44100 / 1152);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (long k = 0, done = 0; k < frames; k++) {
            long end = (k + 1) * 144 * 32000 / 44100;
            byte[] fr = new byte[(int) (end - done)];
            fr[0] = (byte) 0xFF; fr[1] = (byte) 0xFB; fr[2] = (byte) (fr.length == 105 ? 0x12 : 0x10); fr[3] = (byte) 0xC4;
            o.write(fr, 0, fr.length);
            done = end;
        }
        return o.toByteArray();
    }

    // Length in seconds from a WAV (byte rate, data size) or MP3 (first frame's bitrate, file size) header; -1 if neither.
    static double seconds(byte[] f) {
        ByteBuffer bb = ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN);
        if (f.length > 12 && new String(f, 0, 4, ISO_8859_1).equals("RIFF") && new String(f, 8, 4, ISO_8859_1).equals("WAVE")) {
            long rate = 0;
            for (long i = 12; i + 8 <= f.length; ) {
                String id = new String(f, (int) i, 4, ISO_8859_1);
                long size = bb.getInt((int) i + 4) & 0xffffffffL;
                if (id.equals("fmt ") && i + 20 <= f.length) rate = bb.getInt((int) i + 16) & 0xffffffffL;
                if (id.equals("data")) return rate > 0 ? Math.min(size, f.length - i - 8) / (double) rate : -1;
                i += 8 + size + (size & 1);
            }
            return -1;
        }
        int i = 0;
        if (f.length > 10 && new String(f, 0, 3, ISO_8859_1).equals("ID3"))
            i = 10 + ((f[6] & 0x7f) << 21 | (f[7] & 0x7f) << 14 | (f[8] & 0x7f) << 7 | (f[9] & 0x7f));
        int[] v1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
        int[] v2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
        for (int end = Math.min(f.length - 3, i + 4096); i < end; i++) {
            int ver = (f[i + 1] >> 3) & 3, br = (f[i + 2] >> 4) & 15;
            if ((f[i] & 0xff) != 0xff || (f[i + 1] & 0xe6) != 0xe2 || ver == 1 || v1[br] == 0 || (f[i + 2] & 0x0c) == 0x0c) continue;
            return (f.length - i) * 8.0 / ((ver == 3 ? v1 : v2)[br] * 1000);
        }
        return -1;
    }

    // The multipart part named "file" (the whole body when not multipart).
    static byte[] part(String ct, byte[] b) {
        Matcher m = Pattern.compile("boundary=\"?([^\";,]+)").matcher(ct == null ? "" : ct);
        if (!m.find()) return b;
        byte[] d = ("\r\n--" + m.group(1)).getBytes(ISO_8859_1), crlf2 = "\r\n\r\n".getBytes(ISO_8859_1);
        for (int i = indexOf(b, Arrays.copyOfRange(d, 2, d.length), 0); i >= 0; ) {
            int h = indexOf(b, crlf2, i), n = h < 0 ? -1 : indexOf(b, d, h + 4);
            if (n < 0) break;
            if (new String(b, i, h - i, ISO_8859_1).matches("(?s).*name=\"file\".*")) return Arrays.copyOfRange(b, h + 4, n);
            i = n + 2;
        }
        return new byte[0];
    }

    static int indexOf(byte[] b, byte[] p, int from) {
        outer:
        for (int i = from; i <= b.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) if (b[i + j] != p[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- YouTube Data API ----
    static Reply youtube(String what, Map<String, String> q) {
        List<Object> items = new ArrayList<>();
        // Search keeps the catalog videos whose title contains every lowercased word of q, in
        // catalog order. The YouTube Data API ranks search results by relevance by default and
        // matches more than titles.
        if (what.equals("search")) {
            String[] words = q.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
            for (Map<String, Object> v : list("videos")) {
                String t = ((String) v.get("title")).toLowerCase(Locale.ROOT);
                if (Arrays.stream(words).allMatch(t::contains))
                    items.add(map("kind", "youtube#searchResult", "id", map("kind", "youtube#video", "videoId", v.get("id")), "snippet", snippet(v)));
            }
        } else if (what.equals("playlists")) {
            // Every catalog playlist is returned whatever the query asks for. The YouTube Data
            // API's playlists list requires a filter such as a channel, playlist ids or the
            // owner's own playlists, and returns only those.
            for (Map<String, Object> p : list("playlists")) {
                List<?> ids = (List<?>) p.get("videoIds");
                Map<String, Object> s = snippet(find("videos", (String) ids.get(0)));
                s.put("title", p.get("title"));
                s.put("description", "");
                items.add(map("kind", "youtube#playlist", "id", p.get("id"), "snippet", s, "contentDetails", map("itemCount", ids.size())));
            }
        } else if (what.equals("playlistItems")) {
            String pid = q.get("playlistId");
            Map<String, Object> p = find("playlists", pid);
            if (p == null) return reply(404, map("error", map("code", 404, "message", "playlistNotFound")));
            int i = 0;
            for (Object vid : (List<?>) p.get("videoIds")) {
                Map<String, Object> s = snippet(find("videos", (String) vid));
                s.put("playlistId", pid);
                s.put("position", i);
                s.put("resourceId", map("kind", "youtube#video", "videoId", vid));
                items.add(map("kind", "youtube#playlistItem", "id", pid + "_" + i++, "snippet", s, "contentDetails", map("videoId", vid)));
            }
        } else return reply(404, map("error", map("code", 404, "message", "notFound")));
        // Only the first maxResults items are sent, and no nextPageToken is given, so a pageToken
        // argument is ignored and later items can't be fetched. The YouTube Data API returns
        // further pages through nextPageToken.
        int max = Integer.parseInt(q.getOrDefault("maxResults", "5"));
        List<Object> page = items.subList(0, Math.min(max, items.size()));
        String kind = what.equals("search") ? "searchList" : what.substring(0, what.length() - 1) + "List";
        return reply(200, map("kind", "youtube#" + kind + "Response", "pageInfo", map("totalResults", items.size(), "resultsPerPage", max), "items", page));
    }

    static Map<String, Object> snippet(Map<String, Object> v) {
        Map<String, Object> th = new LinkedHashMap<>();
        for (Object[] t : new Object[][] {{"default", "default", 120, 90}, {"medium", "mqdefault", 320, 180}, {"high", "hqdefault", 480, 360}})
            th.put((String) t[0], map("url", "https://i.ytimg.com/vi/" + v.get("id") + "/" + t[1] + ".jpg", "width", t[2], "height", t[3]));
        // publishedAt is one fixed value for every video, and channelId is built from the hash of
        // the channel's name. The YouTube Data API reports each video's real publish time and the
        // channel's assigned id.
        return map("publishedAt", "2019-05-01T12:00:00Z", "channelId", "UC" + Integer.toHexString(v.get("channel").hashCode()),
                "title", v.get("title"), "description", v.get("title") + " by " + v.get("channel"), "thumbnails", th, "channelTitle", v.get("channel"));
    }

    static Map<String, Object> videoItem(Map<String, Object> v) {
        // The duration is always given in whole seconds only, so a 200-second video gives PT200S.
        // The YouTube Data API splits it into hours, minutes and seconds, giving PT3M20S.
        return map("kind", "youtube#video", "id", v.get("id"), "snippet", snippet(v), "contentDetails", map("duration", "PT" + (long) num(v.get("seconds")) + "S"));
    }

    // ---- game API ----
    static Reply game(String m, String p, byte[] b) {
        Map<String, Object> in = new HashMap<>();
        try {
            String s = new String(b, UTF_8).trim();
            if (s.startsWith("{")) in = (Map<String, Object>) new Json(s).value();
            else if (!s.isEmpty()) for (String kv : s.split("&")) {
                String[] x = kv.split("=", 2);
                in.put(URLDecoder.decode(x[0], UTF_8), x.length > 1 ? URLDecoder.decode(x[1], UTF_8) : "");
            }
        } catch (RuntimeException e) {
            return reply(400, map("success", false, "msg", "Bad body"));
        }
        String[] s = p.split("/");
        if (m.equals("POST") && p.equals("/v1/users")) {
            int id = nextUser++;
            Map<String, Object> u = map("id", id, "username", "Player" + id, "email", "", "level", 1, "exp", 0, "nextExp", 100);
            users.put(id, u);
            return reply(200, map("success", true, "result", u));
        }
        if (s.length == 4 && s[1].equals("v1") && s[3].matches("\\d{1,9}")) {
            Map<String, Object> u = users.get(Integer.valueOf(s[3]));
            if (u == null) return reply(404, map("success", false, "msg", "No such user"));
            if (s[2].equals("users") && (m.equals("GET") || m.equals("PUT"))) {
                for (String k : new String[] {"username", "email"}) if (m.equals("PUT") && in.get(k) != null) u.put(k, String.valueOf(in.get(k)));
                return reply(200, map("success", true, "result", u));
            }
            if (s[2].equals("scores") && (m.equals("PUT") || m.equals("POST"))) {
                int gained = Math.max(1, (int) (num(in.get("result")) / 10000) + (int) (num(in.get("notes")) / 10));
                int exp = (int) u.get("exp") + gained, level = (int) u.get("level"), next = (int) u.get("nextExp");
                while (exp >= next) { exp -= next; level++; next += 50; }
                u.put("exp", exp); u.put("level", level); u.put("nextExp", next);
                return reply(200, map("success", true, "result", map("level", level, "exp", exp, "nextExp", next, "gained", gained)));
            }
        }
        return reply(404, map("success", false, "msg", "Not found"));
    }

    // ---- helpers: catalog, tiny JSON ----
    static List<Map<String, Object>> list(String k) { return (List<Map<String, Object>>) catalog.get(k); }

    static Map<String, Object> find(String k, String id) {
        for (Map<String, Object> x : list(k)) if (x.get("id").equals(id)) return x;
        return null;
    }

    static double num(Object o) {
        try { return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(String.valueOf(o)); }
        catch (NumberFormatException e) { return 0; }
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Reply reply(int code, Object o) { return new Reply(code, "application/json; charset=utf-8", js(o).getBytes(UTF_8), null); }

    static String js(Object o) {
        if (o instanceof Map || o instanceof List) {
            boolean isMap = o instanceof Map;
            StringJoiner j = new StringJoiner(",", isMap ? "{" : "[", isMap ? "}" : "]");
            if (isMap) ((Map<?, ?>) o).forEach((k, v) -> j.add(js(k) + ":" + js(v)));
            else for (Object v : (List<?>) o) j.add(js(v));
            return j.toString();
        }
        if (o instanceof String) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : ((String) o).toCharArray())
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            return b.append('"').toString();
        }
        if (o instanceof Double && (Double) o == Math.rint((Double) o)) return String.valueOf(((Double) o).longValue());
        return String.valueOf(o);
    }

    static final class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                boolean obj = c == '{';
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == (obj ? '}' : ']')) i++;
                else do {
                    if (obj) {
                        ws();
                        String k = str();
                        ws();
                        if (s.charAt(i++) != ':') throw new IllegalArgumentException("JSON: ':' expected at " + i);
                        m.put(k, value());
                    } else l.add(value());
                    ws();
                } while (s.charAt(i++) == ',');
                return obj ? m : l;
            }
            if (c == '"') return str();
            int j = i;
            while (i < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String t = s.substring(j, i);
            return t.equals("true") ? Boolean.TRUE : t.equals("false") ? Boolean.FALSE : t.equals("null") ? null : (Object) Double.valueOf(t);
        }

        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        String str() {
            StringBuilder b = new StringBuilder();
            if (s.charAt(i++) != '"') throw new IllegalArgumentException("JSON: string expected at " + i);
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    if (c == 'u') { c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; }
                    else c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
                }
                b.append(c);
            }
            return b.toString();
        }
    }
}
