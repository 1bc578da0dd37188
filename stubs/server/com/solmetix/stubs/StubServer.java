// Stand-in, on loopback only, for the outside servers the SolmeTix app calls: Valhalla routing
// (POST /route), HERE routing (GET /v8/routes), the Overpass interpreter (/api/interpreter),
// Photon search (GET /api/), the community server (/api/add|by-places|in-box/{table}) and
// Supabase REST (/rest/v1/{table}). Every answer is computed from the request and the invented
// data file osm.json (Dallas, TX). Routes are straight lines between the requested points, at
// 55 mph (Valhalla) or at 45/65 mph limits (HERE); a point farther than 150 km from every point
// of osm.json, or not a valid coordinate, can't be routed. Community rows live in memory only.
package com.solmetix.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {
    static final double MILE_M = 1609.344;
    static final double MPH = 0.44704;                 // m/s per mph
    static final double TRUCK_MPS = 55 * MPH;         // Valhalla: one plain truck speed
    static final double STEP_M = 150;                  // spacing of interpolated shape points
    static final double CHUNK_M = 8000;                // one maneuver/action per ~8 km of a leg
    static final double MAX_SNAP_KM = 150;             // farther than this from all data = no road
    static final double[] DOWNTOWN = {32.7767, -96.7970};  // HERE "traffic": +15% within 12 km
    static final Set<String> TABLES = Set.of("reports", "fuel_prices", "reviews", "hazards", "places");

    private final int wantedPort;
    private final String dataPath;
    private HttpServer server;
    private ExecutorService pool;
    private final List<El> data = new ArrayList<>();
    private String generated = "";
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, List<JSONObject>> workerRows = new HashMap<>();
    private final Map<String, List<JSONObject>> supaRows = new HashMap<>();
    private final AtomicLong nextId = new AtomicLong(1);

    /** One OSM element of the data file: nodes have one point, ways their geometry. */
    static final class El {
        String type; long id; JSONObject tags; double[][] pts; double cLat, cLon;
    }

    /** port 0 = any free port. Data: system property stubserver.data, class path /osm.json, or stubs/server/osm.json. */
    public StubServer(int port) { this(port, null); }
    public StubServer(int port, String dataPath) { this.wantedPort = port; this.dataPath = dataPath; }

    public synchronized int start() throws IOException {
        loadData();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), wantedPort), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
        server = null;
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    /** "METHOD /path" of every request served so far, in order. */
    public List<String> requests() { synchronized (log) { return new ArrayList<>(log); } }

    public static void main(String[] args) throws Exception {
        StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : null);
        s.start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println(s.url());
        Thread.currentThread().join();
    }

    // ---- data ------------------------------------------------------------------------------

    private void loadData() throws IOException {
        String text = null;
        String path = dataPath != null ? dataPath : System.getProperty("stubserver.data");
        if (path == null) {
            try (InputStream in = StubServer.class.getResourceAsStream("/osm.json")) {
                if (in != null) text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            for (File d = new File("").getAbsoluteFile(); text == null && d != null; d = d.getParentFile()) {
                File f = new File(d, "stubs/server/osm.json");
                if (f.isFile()) path = f.getPath();
                if (path != null) break;
            }
        }
        if (text == null) {
            if (path == null) throw new IOException("osm.json not found (set -Dstubserver.data=...)");
            text = Files.readString(new File(path).toPath());
        }
        data.clear();
        try {
            JSONObject root = new JSONObject(text);
            generated = root.optString("generated");
            JSONArray els = root.getJSONArray("elements");
            for (int i = 0; i < els.length(); i++) {
                JSONObject o = els.getJSONObject(i);
                El e = new El();
                e.type = o.getString("type"); e.id = o.getLong("id");
                e.tags = o.optJSONObject("tags") != null ? o.optJSONObject("tags") : new JSONObject();
                JSONArray g = o.optJSONArray("geometry");
                if (g == null) e.pts = new double[][] {{o.getDouble("lat"), o.getDouble("lon")}};
                else {
                    e.pts = new double[g.length()][];
                    for (int k = 0; k < g.length(); k++)
                        e.pts[k] = new double[] {g.getJSONObject(k).getDouble("lat"), g.getJSONObject(k).getDouble("lon")};
                }
                double[] b = bounds(e.pts);   // Overpass-style centre: middle of the bounding box
                e.cLat = (b[0] + b[2]) / 2; e.cLon = (b[1] + b[3]) / 2;
                data.add(e);
            }
        } catch (JSONException ex) { throw new IOException("bad osm.json: " + ex.getMessage(), ex); }
    }

    /** A point counts as routable when it is a valid coordinate within MAX_SNAP_KM of any data point. */
    private boolean routable(double lat, double lon) {
        if (!(lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180)) return false;
        for (El e : data) for (double[] p : e.pts) if (meters(lat, lon, p[0], p[1]) <= MAX_SNAP_KM * 1000) return true;
        return false;
    }

    // ---- HTTP plumbing ---------------------------------------------------------------------

    record Reply(int code, String type, String body) {}
    static Reply json(int code, Object o) { return new Reply(code, "application/json; charset=utf-8", o.toString()); }
    static Reply text(int code, String s) { return new Reply(code, "text/plain; charset=utf-8", s); }
    static Reply err(int code, String msg) { return json(code, obj("error", msg)); }

    private void handle(HttpExchange ex) {
        Reply r;
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            log.add(method + " " + path);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            r = route(method, path, query(ex.getRequestURI().getRawQuery()), body, ex.getRequestHeaders());
        } catch (Exception e) {
            r = err(500, "stub server failed: " + e);
        }
        try (OutputStream out = ex.getResponseBody()) {
            byte[] b = r.body().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", r.type());
            ex.sendResponseHeaders(r.code(), b.length == 0 ? -1 : b.length);
            if (b.length > 0) out.write(b);
        } catch (IOException ignored) { }
        ex.close();
    }

    private Reply route(String m, String path, Map<String, List<String>> q, String body, Headers h) throws JSONException {
        Matcher mm;
        if (path.equals("/route")) return m.equals("POST") ? valhalla(body) : err(405, "POST only");
        if (path.equals("/v8/routes")) return m.equals("GET") ? here(q) : err(405, "GET only");
        if (path.equals("/api/interpreter")) {
            if (m.equals("POST")) return overpass(body.startsWith("data=") ? first(query(body), "data") : body);
            return m.equals("GET") ? overpass(first(q, "data")) : err(405, "GET or POST only");
        }
        if (path.equals("/api/") || path.equals("/api")) return m.equals("GET") ? photon(q) : err(405, "GET only");
        if ((mm = Pattern.compile("/api/(add|by-places|in-box)/([A-Za-z0-9_]+)").matcher(path)).matches())
            return worker(m, mm.group(1), mm.group(2), q, body);
        if ((mm = Pattern.compile("/rest/v1/([A-Za-z0-9_]+)").matcher(path)).matches())
            return supabase(m, mm.group(1), q, body, h);
        return err(404, "no such endpoint: " + path);
    }

    static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int i = part.indexOf('=');
            String k = dec(i < 0 ? part : part.substring(0, i)), v = i < 0 ? "" : dec(part.substring(i + 1));
            out.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return out;
    }
    static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }
    static String first(Map<String, List<String>> q, String k) { List<String> v = q.get(k); return v == null || v.isEmpty() ? null : v.get(0); }
    static boolean blank(String s) { return s == null || s.trim().isEmpty(); }
    /** A JSON object from key, value pairs (org.json's checked exception only signals NaN here). */
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try { for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]); }
        catch (JSONException e) { throw new IllegalArgumentException(e); }
        return o;
    }
    static double r3(double v) { return Math.round(v * 1000) / 1000.0; }

    // ---- geometry and polylines ------------------------------------------------------------

    static double meters(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    static double bearing(double[] a, double[] b) {
        double p1 = Math.toRadians(a[0]), p2 = Math.toRadians(b[0]), dl = Math.toRadians(b[1] - a[1]);
        double y = Math.sin(dl) * Math.cos(p2), x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    static String compass(double deg) {
        String[] names = {"north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"};
        return names[(int) Math.round(deg / 45) % 8];
    }

    /** Points every ~STEP_M along the straight (linear in lat/lon) line a-b, both ends included. */
    static List<double[]> line(double[] a, double[] b) {
        int n = Math.max(1, (int) Math.ceil(meters(a[0], a[1], b[0], b[1]) / STEP_M));
        List<double[]> out = new ArrayList<>();
        for (int i = 0; i <= n; i++) out.add(new double[] {a[0] + (b[0] - a[0]) * i / n, a[1] + (b[1] - a[1]) * i / n});
        return out;
    }

    static double[] cumulative(List<double[]> pts) {
        double[] c = new double[pts.size()];
        for (int i = 1; i < c.length; i++) c[i] = c[i - 1] + meters(pts.get(i - 1)[0], pts.get(i - 1)[1], pts.get(i)[0], pts.get(i)[1]);
        return c;
    }

    /** Shape indices where each ~CHUNK_M piece of a leg ends (the last is the final point). */
    static List<Integer> chunkEnds(double[] cum) {
        int last = cum.length - 1, n = Math.max(1, (int) Math.round(cum[last] / CHUNK_M));
        List<Integer> ends = new ArrayList<>();
        int prev = 0;
        for (int k = 1; k < n; k++) {
            int i = prev + 1;
            while (i < last && cum[i] < cum[last] * k / n) i++;
            if (i < last) { ends.add(i); prev = i; }
        }
        ends.add(last);
        return ends;
    }

    /** Encoded polyline (Google algorithm) at the given decimal precision: 6 for Valhalla. */
    static String polyline(List<double[]> pts, int precision) {
        StringBuilder sb = new StringBuilder();
        double f = Math.pow(10, precision);
        long pLat = 0, pLon = 0;
        for (double[] p : pts) {
            long la = Math.round(p[0] * f), lo = Math.round(p[1] * f);
            for (long v : new long[] {la - pLat, lo - pLon}) {
                long u = v < 0 ? ~(v << 1) : v << 1;
                while (u >= 0x20) { sb.append((char) ((0x20 | (u & 0x1f)) + 63)); u >>= 5; }
                sb.append((char) (u + 63));
            }
            pLat = la; pLon = lo;
        }
        return sb.toString();
    }

    /** HERE flexible polyline: version 1, header = precision (2D), then zigzag deltas lat,lng. */
    static String flexible(List<double[]> pts, int precision) {
        StringBuilder sb = new StringBuilder();
        flexUnsigned(1, sb);
        flexUnsigned(precision, sb);
        double f = Math.pow(10, precision);
        long pLat = 0, pLon = 0;
        for (double[] p : pts) {
            long la = Math.round(p[0] * f), lo = Math.round(p[1] * f);
            flexUnsigned(((la - pLat) << 1) ^ ((la - pLat) >> 63), sb);
            flexUnsigned(((lo - pLon) << 1) ^ ((lo - pLon) >> 63), sb);
            pLat = la; pLon = lo;
        }
        return sb.toString();
    }
    private static final String FLEX = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    private static void flexUnsigned(long u, StringBuilder sb) {
        while (u > 0x1f) { sb.append(FLEX.charAt((int) ((u & 0x1f) | 0x20))); u >>>= 5; }
        sb.append(FLEX.charAt((int) u));
    }

    static double[] bounds(double[][] pts) {
        double[] b = {90, 180, -90, -180};
        for (double[] p : pts) { b[0] = Math.min(b[0], p[0]); b[1] = Math.min(b[1], p[1]); b[2] = Math.max(b[2], p[0]); b[3] = Math.max(b[3], p[1]); }
        return b;
    }

    // ---- Valhalla: POST /route ---------------------------------------------------------------

    private static Reply valhallaError(int code, String msg) throws JSONException {
        return json(400, obj("error_code", code, "error", msg, "status_code", 400, "status", "Bad Request"));
    }

    private Reply valhalla(String body) throws JSONException {
        JSONObject req;
        try { req = new JSONObject(body); } catch (JSONException e) { return valhallaError(100, "Failed to parse json request"); }
        JSONArray locs = req.optJSONArray("locations");
        if (locs == null || locs.length() < 2) return valhallaError(120, "Insufficient number of locations provided");
        if (blank(req.optString("costing"))) return valhallaError(124, "No edge/node costing provided");
        List<double[]> stops = new ArrayList<>();
        JSONArray echo = new JSONArray();
        for (int i = 0; i < locs.length(); i++) {
            JSONObject l = locs.optJSONObject(i);
            double lat = l == null ? Double.NaN : l.optDouble("lat"), lon = l == null ? Double.NaN : l.optDouble("lon");
            if (!routable(lat, lon)) return valhallaError(171, "No suitable edges near location");
            stops.add(new double[] {lat, lon});
            echo.put(obj("type", l.optString("type", "break"), "lat", lat, "lon", lon, "original_index", i));
        }
        JSONObject dopt = req.optJSONObject("directions_options");
        String units = dopt != null && dopt.has("units") ? dopt.optString("units") : req.optString("units", "kilometers");
        boolean miles = units.startsWith("mi");
        double unitM = miles ? MILE_M : 1000;

        JSONArray legs = new JSONArray();
        double tripM = 0, tripSec = 0;
        for (int l = 0; l + 1 < stops.size(); l++) {
            List<double[]> pts = line(stops.get(l), stops.get(l + 1));
            double[] cum = cumulative(pts);
            String dir = compass(bearing(stops.get(l), stops.get(l + 1)));
            JSONArray mans = new JSONArray();
            int from = 0;
            for (int end : chunkEnds(cum)) {
                double len = cum[end] - cum[from], sec = len / TRUCK_MPS;
                boolean dep = from == 0;
                String dist = distText(len, miles);
                mans.put(obj("type", dep ? 1 : 8,
                    "instruction", (dep ? "Drive " : "Continue ") + dir + ".",
                    "verbal_pre_transition_instruction", (dep ? "Drive " : "Continue ") + dir + " for " + dist + ".",
                    "begin_shape_index", from, "end_shape_index", end,
                    "length", r3(len / unitM), "time", r3(sec), "travel_mode", "drive", "travel_type", "truck"));
                from = end;
            }
            boolean lastLeg = l + 2 == stops.size();
            String arrive = lastLeg ? "You have arrived at your destination." : "You have arrived at stop " + (l + 1) + ".";
            mans.put(obj("type", 4, "instruction", arrive, "verbal_pre_transition_instruction", arrive,
                "begin_shape_index", pts.size() - 1, "end_shape_index", pts.size() - 1,
                "length", 0.0, "time", 0.0, "travel_mode", "drive", "travel_type", "truck"));
            double legM = cum[cum.length - 1], legSec = legM / TRUCK_MPS;
            tripM += legM; tripSec += legSec;
            legs.put(obj("maneuvers", mans, "summary", summary(legM / unitM, legSec, pts), "shape", polyline(pts, 6)));
        }
        List<double[]> all = new ArrayList<>(stops);
        JSONObject trip = obj("locations", echo, "legs", legs, "summary", summary(tripM / unitM, tripSec, all),
            "status_message", "Found route between points", "status", 0,
            "units", miles ? "miles" : "kilometers", "language", req.optString("language", "en-US"));
        return json(200, obj("trip", trip));
    }

    private static JSONObject summary(double length, double sec, List<double[]> pts) throws JSONException {
        double[] b = bounds(pts.toArray(new double[0][]));
        return obj("length", r3(length), "time", r3(sec), "has_toll", false, "has_highway", true, "has_ferry", false,
            "has_time_restrictions", false, "min_lat", b[0], "min_lon", b[1], "max_lat", b[2], "max_lon", b[3]);
    }

    static String distText(double m, boolean imperial) {
        if (imperial) return m < 160 ? Math.round(m / 0.3048 / 50) * 50 + " feet"
            : String.format(Locale.US, "%.1f miles", m / MILE_M);
        return m < 1000 ? Math.round(m / 10) * 10 + " meters" : String.format(Locale.US, "%.1f kilometers", m / 1000);
    }

    // ---- HERE: GET /v8/routes ----------------------------------------------------------------

    private static double[] hereLatLng(String s) {
        if (s == null) return null;
        String core = s.split("[;!]")[0].trim();
        String[] p = core.split(",");
        if (p.length != 2) return null;
        try {
            double lat = Double.parseDouble(p[0].trim()), lng = Double.parseDouble(p[1].trim());
            return lat >= -90 && lat <= 90 && lng >= -180 && lng <= 180 ? new double[] {lat, lng} : null;
        } catch (NumberFormatException e) { return null; }
    }

    private static Reply hereMalformed(String cause) throws JSONException {
        return json(400, obj("title", "Malformed request", "status", 400, "code", "E605001", "cause", cause, "action", "", "correlationId", "stub"));
    }

    private Reply here(Map<String, List<String>> q) throws JSONException {
        if (blank(first(q, "apiKey"))) return json(401, obj("error", "Unauthorized", "error_description", "No credentials found (apiKey)"));
        String mode = first(q, "transportMode");
        if (blank(mode)) return hereMalformed("Missing transportMode");
        List<double[]> stops = new ArrayList<>();
        List<String> names = new ArrayList<>();
        names.add("origin");
        q.getOrDefault("via", List.of()).forEach(v -> names.add("via"));
        names.add("destination");
        List<String> raw = new ArrayList<>();
        raw.add(first(q, "origin")); raw.addAll(q.getOrDefault("via", List.of())); raw.add(first(q, "destination"));
        for (int i = 0; i < raw.size(); i++) {
            double[] p = hereLatLng(raw.get(i));
            if (p == null) return hereMalformed("Invalid or missing '" + names.get(i) + "' parameter");
            if (!routable(p[0], p[1])) {
                String n = names.get(i).equals("via") ? "Waypoint" : Character.toUpperCase(names.get(i).charAt(0)) + names.get(i).substring(1);
                return json(200, obj("routes", new JSONArray(), "notices", new JSONArray().put(obj(
                    "title", "Route calculation failed: Couldn't match " + names.get(i) + ".", "code", "couldNotMatch" + n, "severity", "critical"))));
            }
            stops.add(p);
        }
        Set<String> ret = new HashSet<>(List.of(String.valueOf(first(q, "return")).split(",")));
        Set<String> spanAttrs = new HashSet<>(List.of(String.valueOf(first(q, "spans")).split(",")));
        spanAttrs.remove("null"); spanAttrs.remove("");
        boolean imperial = "imperial".equals(first(q, "units"));

        JSONArray sections = new JSONArray();
        for (int s = 0; s + 1 < stops.size(); s++) {
            List<double[]> pts = line(stops.get(s), stops.get(s + 1));
            double[] cum = cumulative(pts);
            double total = cum[cum.length - 1];
            int segs = pts.size() - 1;
            // Per segment: a 45 mph limit within 1.5 km of either end, 65 mph between; the truck
            // drives at the limit capped at 60 mph; +15% "traffic" within 12 km of downtown Dallas.
            double[] limit = new double[segs], base = new double[segs], traffic = new double[segs];
            for (int i = 0; i < segs; i++) {
                double mid = (cum[i] + cum[i + 1]) / 2, len = cum[i + 1] - cum[i];
                limit[i] = (mid < 1500 || mid > total - 1500 ? 45 : 65) * MPH;
                base[i] = len / Math.min(limit[i], 60 * MPH);
                double[] a = pts.get(i), b = pts.get(i + 1);
                boolean busy = meters((a[0] + b[0]) / 2, (a[1] + b[1]) / 2, DOWNTOWN[0], DOWNTOWN[1]) < 12000;
                traffic[i] = base[i] * (busy ? 1.15 : 1.0);
            }
            double baseSum = 0, trafSum = 0;
            for (int i = 0; i < segs; i++) { baseSum += base[i]; trafSum += traffic[i]; }

            JSONObject sec = obj("id", "section-" + s, "type", "vehicle",
                "departure", obj("place", place(stops.get(s))), "arrival", obj("place", place(stops.get(s + 1))),
                "transport", obj("mode", mode));
            if (ret.contains("summary"))
                sec.put("summary", obj("duration", Math.round(trafSum), "length", Math.round(total), "baseDuration", Math.round(baseSum)));
            if (ret.contains("polyline")) sec.put("polyline", flexible(pts, 5));
            if (ret.contains("actions")) {
                String dir = compass(bearing(stops.get(s), stops.get(s + 1)));
                JSONArray acts = new JSONArray();
                int from = 0;
                for (int end : chunkEnds(cum)) {
                    double len = cum[end] - cum[from], dur = 0;
                    for (int i = from; i < end; i++) dur += traffic[i];
                    JSONObject a = obj("action", from == 0 ? "depart" : "continue", "duration", Math.round(dur),
                        "length", Math.round(len), "offset", from);
                    if (ret.contains("instructions"))
                        a.put("instruction", (from == 0 ? "Head " : "Continue ") + dir + ". Go for " + hereDist(len, imperial) + ".");
                    acts.put(a);
                    from = end;
                }
                JSONObject arr = obj("action", "arrive", "duration", 0, "length", 0, "offset", segs);
                if (ret.contains("instructions"))
                    arr.put("instruction", s + 2 == stops.size() ? "Arrive at your destination." : "Arrive at your stopover.");
                acts.put(arr);
                sec.put("actions", acts);
            }
            if (!spanAttrs.isEmpty()) {
                JSONArray spans = new JSONArray();
                int start = 0;
                for (int i = 1; i <= segs; i++) {
                    if (i < segs && limit[i] == limit[start] && (traffic[i] > base[i]) == (traffic[start] > base[start])) continue;
                    JSONObject sp = obj("offset", start);
                    double dur = 0;
                    for (int k = start; k < i; k++) dur += traffic[k];
                    if (spanAttrs.contains("maxSpeed")) sp.put("maxSpeed", Math.round(limit[start] * 1000) / 1000.0);
                    if (spanAttrs.contains("duration")) sp.put("duration", Math.round(dur));
                    if (spanAttrs.contains("length")) sp.put("length", Math.round(cum[i] - cum[start]));
                    spans.put(sp);
                    start = i;
                }
                sec.put("spans", spans);
            }
            sections.put(sec);
        }
        return json(200, obj("routes", new JSONArray().put(obj("id", "route-0", "sections", sections))));
    }

    private static JSONObject place(double[] p) throws JSONException {
        JSONObject loc = obj("lat", p[0], "lng", p[1]);
        return obj("type", "place", "location", loc, "originalLocation", new JSONObject(loc.toString()));
    }

    static String hereDist(double m, boolean imperial) {
        if (imperial) return m < 160 ? Math.round(m / 0.3048 / 10) * 10 + " ft" : String.format(Locale.US, "%.1f mi", m / MILE_M);
        return m < 1000 ? Math.round(m) + " m" : String.format(Locale.US, "%.1f km", m / 1000);
    }

    // ---- Overpass: /api/interpreter ----------------------------------------------------------

    private static final Pattern STATEMENT = Pattern.compile(
        "\\b(node|way|relation|rel|nwr|nw|nr|wr)\\s*\\(([^()]*)\\)((?:\\s*\\[(?:[^\\]\"]|\"(?:[^\"\\\\]|\\\\.)*\")*\\])*)");
    private static final Pattern FILTER = Pattern.compile("\\[((?:[^\\]\"]|\"(?:[^\"\\\\]|\\\\.)*\")*)\\]");
    private static final Map<String, Set<String>> TYPES = Map.of("node", Set.of("node"), "way", Set.of("way"),
        "relation", Set.of(), "rel", Set.of(), "nwr", Set.of("node", "way"), "nw", Set.of("node", "way"),
        "nr", Set.of("node"), "wr", Set.of("way"));
    private static final Pattern OUT = Pattern.compile("\\bout\\b([^;]*);?\\s*$");

    private Reply overpass(String ql) throws JSONException {
        if (blank(ql)) return text(400, "Error: no query given (form field data)");
        String body = ql.replaceFirst("^\\s*(\\[[^\\]]*\\]\\s*)*;", "");  // drop [out:json][timeout:N];
        Matcher out = OUT.matcher(body);
        if (!out.find()) return text(400, "Error: static error: the query has no out statement");
        String mods = out.group(1);
        boolean geom = mods.contains("geom"), center = mods.contains("center");
        Map<String, El> hits = new LinkedHashMap<>();
        Matcher st = STATEMENT.matcher(body);
        int statements = 0;
        while (st.find()) {
            statements++;
            String kind = st.group(1);
            Predicate<El> area = area(st.group(2));
            if (area == null) return text(400, "Error: unsupported area (" + st.group(2) + "): use a bbox or around:");
            List<Predicate<JSONObject>> filters = new ArrayList<>();
            Matcher fm = FILTER.matcher(st.group(3));
            while (fm.find()) {
                Predicate<JSONObject> f = tagFilter(fm.group(1));
                if (f == null) return text(400, "Error: unsupported tag filter [" + fm.group(1) + "]");
                filters.add(f);
            }
            for (El e : data) {
                if (!TYPES.get(kind).contains(e.type) || !area.test(e)) continue;
                boolean ok = true;
                for (Predicate<JSONObject> f : filters) ok &= f.test(e.tags);
                if (ok) hits.put(e.type + e.id, e);
            }
        }
        if (statements == 0) return text(400, "Error: static error: no node/way/nwr statement found");
        List<El> found = new ArrayList<>(hits.values());
        found.sort(Comparator.comparing((El e) -> e.type.equals("node") ? 0 : 1).thenComparingLong(e -> e.id));
        JSONArray els = new JSONArray();
        for (El e : found) {
            JSONObject o = obj("type", e.type, "id", e.id);
            if (e.type.equals("node")) { o.put("lat", e.pts[0][0]); o.put("lon", e.pts[0][1]); }
            else {
                if (center) o.put("center", obj("lat", r7(e.cLat), "lon", r7(e.cLon)));
                if (geom) {
                    double[] b = bounds(e.pts);
                    o.put("bounds", obj("minlat", b[0], "minlon", b[1], "maxlat", b[2], "maxlon", b[3]));
                    JSONArray g = new JSONArray();
                    for (double[] p : e.pts) g.put(obj("lat", p[0], "lon", p[1]));
                    o.put("geometry", g);
                }
            }
            o.put("tags", e.tags);
            els.put(o);
        }
        return json(200, obj("version", 0.6, "generator", "SolmeTix stub Overpass",
            "osm3s", obj("timestamp_osm_base", generated + "T00:00:00Z", "copyright", "Invented test data, not OpenStreetMap"),
            "elements", els));
    }

    static double r7(double v) { return Math.round(v * 1e7) / 1e7; }

    /** "s,w,n,e" or "around:R,lat,lon[,lat,lon...]" as a test on an element; null if neither. */
    private static Predicate<El> area(String a) {
        String[] p = a.replace("around:", "").split(",");
        double[] v = new double[p.length];
        try { for (int i = 0; i < p.length; i++) v[i] = Double.parseDouble(p[i].trim()); }
        catch (NumberFormatException e) { return null; }
        if (a.trim().startsWith("around:")) {
            if (v.length < 3 || v.length % 2 == 0) return null;
            return e -> {
                for (int k = 1; k + 1 < v.length; k += 2) if (distToEl(v[k], v[k + 1], e) <= v[0]) return true;
                return false;
            };
        }
        if (v.length != 4) return null;
        return e -> {
            for (int i = 0; i < e.pts.length; i++) {
                double[] x = e.pts[i], y = e.pts[Math.min(i + 1, e.pts.length - 1)];
                int n = Math.max(1, (int) Math.ceil(meters(x[0], x[1], y[0], y[1]) / 20));
                for (int k = 0; k <= n; k++) {
                    double lat = x[0] + (y[0] - x[0]) * k / n, lon = x[1] + (y[1] - x[1]) * k / n;
                    if (lat >= v[0] && lat <= v[2] && lon >= v[1] && lon <= v[3]) return true;
                }
            }
            return false;
        };
    }

    /** Metres from a point to a node, or to the nearest segment of a way (flat local projection). */
    static double distToEl(double lat, double lon, El e) {
        if (e.pts.length == 1) return meters(lat, lon, e.pts[0][0], e.pts[0][1]);
        double kx = 111320 * Math.cos(Math.toRadians(lat)), ky = 110574, best = Double.MAX_VALUE;
        for (int i = 0; i + 1 < e.pts.length; i++) {
            double ax = (e.pts[i][1] - lon) * kx, ay = (e.pts[i][0] - lat) * ky;
            double bx = (e.pts[i + 1][1] - lon) * kx, by = (e.pts[i + 1][0] - lat) * ky;
            double dx = bx - ax, dy = by - ay, l2 = dx * dx + dy * dy;
            double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / l2));
            best = Math.min(best, Math.hypot(ax + t * dx, ay + t * dy));
        }
        return best;
    }

    /** One Overpass tag filter: [k], [!k], [k=v], [k!=v], [k~re], [k!~re], [~kre~vre], optional ",i". */
    private static Predicate<JSONObject> tagFilter(String f) {
        f = f.trim();
        int flags = 0;
        if (f.matches("(?s).*,\\s*i$")) { flags = Pattern.CASE_INSENSITIVE; f = f.replaceFirst(",\\s*i$", "").trim(); }
        List<String> t = new ArrayList<>();   // operators are kept as "\u0000op", strings as themselves
        int i = 0;
        while (i < f.length()) {
            char c = f.charAt(i);
            if (Character.isWhitespace(c)) { i++; continue; }
            if (c == '"' || c == '\'') {
                StringBuilder sb = new StringBuilder();
                for (i++; i < f.length() && f.charAt(i) != c; i++) {
                    char d = f.charAt(i);
                    if (d == '\\' && i + 1 < f.length() && (f.charAt(i + 1) == '"' || f.charAt(i + 1) == '\\' || f.charAt(i + 1) == '\'')) d = f.charAt(++i);
                    sb.append(d);
                }
                i++;
                t.add(sb.toString());
            } else if (f.startsWith("!=", i) || f.startsWith("!~", i)) { t.add("\u0000" + f.substring(i, i + 2)); i += 2; }
            else if (c == '=' || c == '~' || c == '!') { t.add("\u0000" + c); i++; }
            else {
                int j = i;
                while (j < f.length() && "=~!\"' ".indexOf(f.charAt(j)) < 0) j++;
                t.add(f.substring(i, j)); i = j;
            }
        }
        String sig = t.stream().map(x -> x.startsWith("\u0000") ? x.substring(1) : "s").reduce("", String::concat);
        final int fl = flags;
        try {
            switch (sig) {
                case "s": { String k = t.get(0); return tags -> tags.has(k); }
                case "!s": { String k = t.get(1); return tags -> !tags.has(k); }
                case "s=s": { String k = t.get(0), v = t.get(2); return tags -> tags.has(k) && eq(tags.optString(k), v, fl); }
                case "s!=s": { String k = t.get(0), v = t.get(2); return tags -> !(tags.has(k) && eq(tags.optString(k), v, fl)); }
                case "s~s": { String k = t.get(0); Pattern v = Pattern.compile(t.get(2), fl); return tags -> tags.has(k) && v.matcher(tags.optString(k)).find(); }
                case "s!~s": { String k = t.get(0); Pattern v = Pattern.compile(t.get(2), fl); return tags -> !(tags.has(k) && v.matcher(tags.optString(k)).find()); }
                case "~s~s": {
                    Pattern k = Pattern.compile(t.get(1), fl), v = Pattern.compile(t.get(3), fl);
                    return tags -> {
                        for (Iterator<String> it = tags.keys(); it.hasNext(); ) {
                            String key = it.next();
                            if (k.matcher(key).find() && v.matcher(tags.optString(key)).find()) return true;
                        }
                        return false;
                    };
                }
                default: return null;
            }
        } catch (RuntimeException e) { return null; }
    }
    private static boolean eq(String a, String b, int flags) { return flags == 0 ? a.equals(b) : a.equalsIgnoreCase(b); }

    // ---- Photon: GET /api/ ---------------------------------------------------------------------

    static List<String> words(String s) {
        List<String> out = new ArrayList<>();
        for (String w : s.toLowerCase(Locale.US).replace("'", "").replace("\u2019", "").split("[^\\p{L}\\p{N}]+"))
            if (!w.isEmpty()) out.add(w);
        return out;
    }

    private Reply photon(Map<String, List<String>> q) throws JSONException {
        String text = first(q, "q");
        if (blank(text)) return json(400, obj("message", "missing search term 'q': /?q=dallas"));
        int limit = 15;
        try { if (first(q, "limit") != null) limit = Math.max(1, Math.min(50, Integer.parseInt(first(q, "limit")))); }
        catch (NumberFormatException e) { return json(400, obj("message", "invalid limit")); }
        double lat, lon;
        try {
            lat = first(q, "lat") == null ? Double.NaN : Double.parseDouble(first(q, "lat"));
            lon = first(q, "lon") == null ? Double.NaN : Double.parseDouble(first(q, "lon"));
        } catch (NumberFormatException e) { return json(400, obj("message", "invalid lat/lon")); }
        List<String> want = words(text);
        List<El> found = new ArrayList<>();
        for (El e : data) {
            String name = e.tags.optString("name");
            if (name.isEmpty()) continue;
            List<String> have = words(name);
            boolean all = !want.isEmpty();
            for (String w : want) all &= have.stream().anyMatch(h -> h.startsWith(w));
            if (all) found.add(e);
        }
        if (!Double.isNaN(lat) && !Double.isNaN(lon))
            found.sort(Comparator.comparingDouble(e -> meters(lat, lon, e.cLat, e.cLon)));
        else found.sort(Comparator.comparing((El e) -> e.tags.optString("name")).thenComparingLong(e -> e.id));
        JSONArray feats = new JSONArray();
        for (El e : found.subList(0, Math.min(limit, found.size()))) {
            JSONObject t = e.tags, p = new JSONObject();
            String key = null;
            for (String k : new String[] {"amenity", "highway", "shop", "place", "building", "tourism", "landuse"})
                if (t.has(k)) { key = k; break; }
            if (key == null && t.keys().hasNext()) key = t.keys().next();
            p.put("osm_type", e.type.substring(0, 1).toUpperCase(Locale.US)).put("osm_id", e.id);
            if (key != null) p.put("osm_key", key).put("osm_value", t.optString(key));
            p.put("name", t.optString("name"));
            putIf(p, "housenumber", t.optString("addr:housenumber"));
            putIf(p, "street", t.optString("addr:street"));
            putIf(p, "city", t.optString("addr:city"));
            putIf(p, "postcode", t.optString("addr:postcode"));
            putIf(p, "state", t.optString("addr:state").equals("TX") ? "Texas" : t.optString("addr:state"));
            p.put("type", t.has("place") ? t.optString("place") : t.has("addr:housenumber") ? "house" : "other");
            feats.put(obj("type", "Feature", "geometry", obj("type", "Point", "coordinates", new JSONArray().put(r7(e.cLon)).put(r7(e.cLat))),
                "properties", p));
        }
        return json(200, obj("type", "FeatureCollection", "features", feats));
    }
    private static void putIf(JSONObject o, String k, String v) throws JSONException { if (!blank(v)) o.put(k, v); }

    // ---- community server: /api/add|by-places|in-box/{table} -----------------------------------

    private Reply worker(String m, String op, String table, Map<String, List<String>> q, String body) throws JSONException {
        if (!TABLES.contains(table)) return err(404, "unknown table: " + table);
        switch (op) {
            case "add": {
                if (!m.equals("POST")) return err(405, "POST only");
                JSONObject row;
                try { row = new JSONObject(body); } catch (JSONException e) { return err(400, "body must be a JSON object"); }
                String bad = invalid(table, row);
                if (bad != null) return err(400, bad);
                long now = System.currentTimeMillis();
                row.put("at_ms", now).put("created_at", DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(now)));
                if (!row.has("id")) row.put("id", nextId.getAndIncrement());
                synchronized (workerRows) { workerRows.computeIfAbsent(table, k -> new ArrayList<>()).add(row); }
                return json(200, obj("ok", true, "id", row.get("id")));
            }
            case "by-places": {
                if (!m.equals("POST")) return err(405, "POST only");
                JSONObject req;
                try { req = new JSONObject(body); } catch (JSONException e) { return err(400, "body must be a JSON object"); }
                JSONArray ids = req.optJSONArray("ids");
                if (ids == null) return err(400, "ids must be an array of place ids");
                Set<String> want = new HashSet<>();
                for (int i = 0; i < ids.length(); i++) want.add(ids.optString(i));
                long since = req.optLong("since", 0);
                return json(200, workerSelect(table, r -> want.contains(r.optString("place_id")) && r.optLong("at_ms") >= since));
            }
            default: {  // in-box
                if (!m.equals("GET")) return err(405, "GET only");
                double s, w, n, e; long since;
                try {
                    s = Double.parseDouble(first(q, "s")); w = Double.parseDouble(first(q, "w"));
                    n = Double.parseDouble(first(q, "n")); e = Double.parseDouble(first(q, "e"));
                    since = first(q, "since") == null ? 0 : Long.parseLong(first(q, "since"));
                } catch (NumberFormatException | NullPointerException ex) { return err(400, "s, w, n, e must be numbers (since optional)"); }
                return json(200, workerSelect(table, r -> {
                    double lat = r.optDouble("lat"), lon = r.optDouble("lon");
                    return lat >= s && lat <= n && lon >= w && lon <= e && r.optLong("at_ms") >= since;
                }));
            }
        }
    }

    /** Matching rows, newest first, without the device id. */
    private JSONArray workerSelect(String table, Predicate<JSONObject> keep) throws JSONException {
        List<JSONObject> rows;
        synchronized (workerRows) { rows = new ArrayList<>(workerRows.getOrDefault(table, List.of())); }
        Collections.reverse(rows);
        JSONArray out = new JSONArray();
        for (JSONObject r : rows) if (keep.test(r)) { JSONObject c = new JSONObject(r.toString()); c.remove("device"); out.put(c); }
        return out;
    }

    /** Why the community server would reject this row, or null. */
    private static String invalid(String table, JSONObject r) {
        List<String> need = switch (table) {
            case "reports" -> List.of("place_id", "kind", "value");
            case "fuel_prices" -> List.of("place_id", "diesel");
            case "reviews" -> List.of("place_id", "stars");
            case "hazards" -> List.of("type", "lat", "lon");
            default -> List.of("id", "name", "category", "lat", "lon");
        };
        for (String k : need) if (!r.has(k) || r.isNull(k) || blank(r.optString(k))) return "missing " + k;
        if (r.has("lat") && !(r.optDouble("lat") >= -90 && r.optDouble("lat") <= 90)) return "lat out of range";
        if (r.has("lon") && !(r.optDouble("lon") >= -180 && r.optDouble("lon") <= 180)) return "lon out of range";
        if (table.equals("fuel_prices") && !(r.optDouble("diesel") > 0 && r.optDouble("diesel") < 100)) return "diesel price must be a positive number";
        if (table.equals("reviews") && !(r.optInt("stars", 0) >= 1 && r.optInt("stars", 0) <= 5)) return "stars must be 1-5";
        return null;
    }

    // ---- Supabase / PostgREST: /rest/v1/{table} -------------------------------------------------

    private static final DateTimeFormatter PG_TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'+00:00'").withZone(ZoneOffset.UTC);

    private Reply supabase(String m, String table, Map<String, List<String>> q, String body, Headers h) throws JSONException {
        if (blank(h.getFirst("apikey")) && blank(first(q, "apikey")))
            return json(401, obj("message", "No API key found in request", "hint", "No `apikey` request header or url param was found."));
        if (!TABLES.contains(table))
            return json(404, obj("code", "42P01", "details", JSONObject.NULL, "hint", JSONObject.NULL,
                "message", "relation \"public." + table + "\" does not exist"));
        if (m.equals("POST")) {
            JSONArray in;
            try { in = body.trim().startsWith("[") ? new JSONArray(body) : new JSONArray().put(new JSONObject(body)); }
            catch (JSONException e) { return json(400, obj("code", "PGRST102", "message", "Empty or invalid json")); }
            JSONArray added = new JSONArray();
            List<JSONObject> rows = new ArrayList<>();
            for (int i = 0; i < in.length(); i++) {
                JSONObject row = new JSONObject(in.getJSONObject(i).toString());
                String bad = invalid(table, row);   // as the tables' not-null / check constraints would
                if (bad != null) return json(400, obj("code", "23514", "message", "new row violates check constraint: " + bad));
                if (row.has("created_at") && parseTime(row.optString("created_at")) == null)
                    return json(400, obj("code", "22007", "message", "invalid input syntax for type timestamp with time zone"));
                if (!row.has("created_at")) row.put("created_at", PG_TS.format(Instant.now()));
                if (!row.has("id")) row.put("id", nextId.getAndIncrement());
                rows.add(row); added.put(row);
            }
            synchronized (supaRows) { supaRows.computeIfAbsent(table, k -> new ArrayList<>()).addAll(rows); }
            String prefer = String.valueOf(h.getFirst("Prefer"));
            return prefer.contains("return=representation") ? json(201, added) : new Reply(201, "application/json", "");
        }
        if (!m.equals("GET")) return json(405, obj("message", "method not supported by the stub"));

        List<Predicate<JSONObject>> filters = new ArrayList<>();
        for (Map.Entry<String, List<String>> en : q.entrySet()) {
            if (Set.of("select", "order", "limit", "offset", "apikey").contains(en.getKey())) continue;
            for (String v : en.getValue()) {
                Predicate<JSONObject> f = pgFilter(en.getKey(), v);
                if (f == null) return json(400, obj("code", "PGRST100", "message", "failed to parse filter (" + v + ")"));
                filters.add(f);
            }
        }
        List<JSONObject> rows;
        synchronized (supaRows) { rows = new ArrayList<>(supaRows.getOrDefault(table, List.of())); }
        rows.removeIf(r -> !filters.stream().allMatch(f -> f.test(r)));
        String order = first(q, "order");
        if (!blank(order)) {
            Comparator<JSONObject> cmp = null;
            for (String part : order.split(",")) {
                String[] p = part.trim().split("\\.");
                String col = p[0];
                Comparator<JSONObject> c = (a, b) -> compare(a.opt(col), b.opt(col));
                if (p.length > 1 && p[1].equals("desc")) c = c.reversed();
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
            rows.sort(cmp);
        }
        int offset = 0, limit = Integer.MAX_VALUE;
        try {
            if (first(q, "offset") != null) offset = Integer.parseInt(first(q, "offset"));
            if (first(q, "limit") != null) limit = Integer.parseInt(first(q, "limit"));
        } catch (NumberFormatException e) { return json(400, obj("code", "PGRST100", "message", "bad limit/offset")); }
        String select = first(q, "select");
        JSONArray out = new JSONArray();
        for (int i = offset; i < rows.size() && out.length() < limit; i++) {
            JSONObject r = rows.get(i);
            if (blank(select) || select.trim().equals("*")) { out.put(new JSONObject(r.toString())); continue; }
            JSONObject o = new JSONObject();
            for (String col : select.split(",")) o.put(col.trim(), r.has(col.trim()) ? r.get(col.trim()) : JSONObject.NULL);
            out.put(o);
        }
        return json(200, out);
    }

    /** A PostgREST column filter "op.value" (eq, neq, gt, gte, lt, lte, in.(..), is.null|true|false). */
    private static Predicate<JSONObject> pgFilter(String col, String v) {
        int dot = v.indexOf('.');
        if (dot < 0) return null;
        String op = v.substring(0, dot), val = v.substring(dot + 1);
        switch (op) {
            case "eq": return r -> r.has(col) && !r.isNull(col) && compare(r.opt(col), val) == 0;
            case "neq": return r -> r.has(col) && !r.isNull(col) && compare(r.opt(col), val) != 0;
            case "gt": return r -> r.has(col) && !r.isNull(col) && compare(r.opt(col), val) > 0;
            case "gte": return r -> r.has(col) && !r.isNull(col) && compare(r.opt(col), val) >= 0;
            case "lt": return r -> r.has(col) && !r.isNull(col) && compare(r.opt(col), val) < 0;
            case "lte": return r -> r.has(col) && !r.isNull(col) && compare(r.opt(col), val) <= 0;
            case "is":
                if (val.equals("null")) return r -> !r.has(col) || r.isNull(col);
                if (val.equals("true") || val.equals("false")) return r -> String.valueOf(r.opt(col)).equals(val);
                return null;
            case "in": {
                if (!val.startsWith("(") || !val.endsWith(")")) return null;
                List<String> items = new ArrayList<>();
                Matcher im = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|([^,]+)").matcher(val.substring(1, val.length() - 1));
                while (im.find()) items.add(im.group(1) != null ? im.group(1).replaceAll("\\\\(.)", "$1") : im.group(2).trim());
                return r -> r.has(col) && !r.isNull(col) && items.stream().anyMatch(x -> compare(r.opt(col), x) == 0);
            }
            default: return null;
        }
    }

    /** Numbers compare as numbers, timestamps as instants, anything else as text; null sorts last. */
    static int compare(Object a, Object b) {
        if (a == null || a == JSONObject.NULL) return b == null || b == JSONObject.NULL ? 0 : 1;
        if (b == null || b == JSONObject.NULL) return -1;
        String as = a.toString(), bs = b.toString();
        try { return Double.compare(Double.parseDouble(as), Double.parseDouble(bs)); } catch (NumberFormatException ignored) { }
        Instant ta = parseTime(as), tb = parseTime(bs);
        if (ta != null && tb != null) return ta.compareTo(tb);
        return as.compareTo(bs);
    }

    /** An ISO-8601 / Postgres timestamp ("T" or space, optional zone, UTC if none), else null. */
    static Instant parseTime(String s) {
        if (s == null || !s.matches("\\d{4}-\\d\\d-\\d\\d[T ]\\d\\d:\\d\\d.*")) return null;
        String t = s.trim().replace(' ', 'T').replaceFirst("([+-]\\d\\d)$", "$1:00");
        try { return OffsetDateTime.parse(t).toInstant(); } catch (RuntimeException ignored) { }
        try { return LocalDateTime.parse(t).toInstant(ZoneOffset.UTC); } catch (RuntimeException e) { return null; }
    }
}
