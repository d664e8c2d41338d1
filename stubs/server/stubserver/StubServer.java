// Stand-in for the app's REST backend, which can't be had here. A small HTTP server on loopback that keeps
// JSON records per path in memory (loaded from a seed file) and hands them back, following the conventions
// of ../shared/PROTOCOL.md: no canned answers, everything comes from stored records.
//   GET    path?query  the path's records whose fields match every non-empty query parameter (and whose date lies
//                       in the period it names, Routes.PERIODS)
//   POST   path        stores the body's record(s) under a new <Entity>_Identifier
//   PUT    path        updates the records whose identifiers the body names
//   DELETE path        removes the records the body's id lists (or the query) name
//   GET    token       Basic-auth login against the stored user profiles (user/profile) of the seed's users
//                       and of the logins POST user made (a token built from their profile)
//   POST   upload_multimedia (multipart) stores a record per file and answers their Long_Url/Short_Url
//   GET    the link a generate call (Routes pdf=) gave a record: a one-page PDF standing in for the one it renders
// Payment paths answer declined and mark nothing paid.
// Run: java -cp <classes>:gson-2.10.1.jar stubserver.StubServer [port] [seed.json]
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, JsonArray> store = new HashMap<>();
    private final JsonArray users;
    private long nextId = 1000;

    private final Map<String, String> shapes = new HashMap<>();
    private final Map<String, Map<String, String>> rules = new LinkedHashMap<>();
    private final Map<String, String> ids = new HashMap<>();
    private final Map<String, String> params = new HashMap<>();
    private final Set<String> wrappers = new HashSet<>(Arrays.asList(Routes.WRAPPERS));
    /** Paths whose answers wait until their latch is counted down: a test's way to have one call answer after another. */
    public final Map<String, java.util.concurrent.CountDownLatch> held = new java.util.concurrent.ConcurrentHashMap<>();

    private StubServer(int port, JsonObject seed) throws IOException {
        for (String s : Routes.GET_SHAPES) {
            int sp = s.indexOf(' ');
            shapes.put(s.substring(0, sp), s.substring(sp + 1));
        }
        for (String s : Routes.PATHS) {
            String[] parts = s.split("\\|");
            Map<String, String> rule = new HashMap<>();
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                rule.put(eq < 0 ? parts[i] : parts[i].substring(0, eq), eq < 0 ? "" : parts[i].substring(eq + 1));
            }
            rules.put(parts[0], rule);
        }
        for (String s : Routes.IDS) {
            String[] kv = s.split(" ");
            ids.put(kv[0], kv[1]);
        }
        for (String s : Routes.PARAMS) {
            String[] kv = s.split(" ");
            params.put(kv[0], kv[1]);
        }
        users = seed.has("users") ? seed.getAsJsonArray("users") : new JsonArray();
        if (seed.has("records")) {
            for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("records").entrySet()) {
                JsonArray rows = e.getValue().isJsonArray() ? e.getValue().getAsJsonArray() : new JsonArray();
                store.put(e.getKey(), rows);
                for (JsonElement row : rows) {
                    if (!row.isJsonObject()) continue;
                    for (Map.Entry<String, JsonElement> f : row.getAsJsonObject().entrySet()) {
                        if (f.getKey().endsWith("_Identifier") && f.getValue().isJsonPrimitive()) {
                            try {
                                nextId = Math.max(nextId, Long.parseLong(f.getValue().getAsString()) + 1);
                            } catch (NumberFormatException ignored) {
                            }
                        }
                    }
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(8);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port) with the records of the seed file. */
    public static StubServer start(int port, String seedPath) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8);
        return new StubServer(port, JsonParser.parseString(text).getAsJsonObject());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base the app's Constant.URL takes: paths are appended without a leading slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** A copy of the records stored for a path (as the app calls it, e.g. "school/invoice_item", or a collection). */
    public synchronized JsonArray records(String path) {
        Match m = route("GET", clean(path));
        JsonArray rows = store.get(m.collection);
        return rows == null ? new JsonArray() : rows.deepCopy();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String seed = args.length > 1 ? args[1] : "stubs/server/seed.json";
        StubServer s = start(port, seed);
        System.out.println(s.baseUrl());
        System.out.flush();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String answer;
        String contentType = "application/json; charset=utf-8";
        try {
            String method = ex.getRequestMethod().toUpperCase();
            String path = clean(URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8"));
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            if (held.containsKey(path)) held.get(path).await();
            String text;
            try (InputStream in = ex.getRequestBody()) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            JsonElement body = null;
            boolean badBody = false;
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            boolean multipart = type != null && type.startsWith("multipart/");
            if (!text.trim().isEmpty() && !multipart) {
                try {
                    body = JsonParser.parseString(text);
                } catch (RuntimeException e) {
                    badBody = true;
                }
            }
            JsonElement result;
            synchronized (this) {
                if (badBody) {
                    status = 400;
                    result = message("The request body is not JSON.");
                } else if (multipart) {
                    result = upload(path, text);
                } else if (method.equals("GET") && rendered(path)) {
                    contentType = "application/pdf";
                    result = new JsonPrimitive(pdf(path));
                } else if (path.equals("token")) {
                    JsonObject user = login(ex.getRequestHeaders().getFirst("Authorization"));
                    if (user == null) {
                        status = 401;
                        result = message("Invalid username or password.");
                    } else {
                        result = user;
                    }
                } else {
                    Match m = route(method, path);
                    switch (m.rule.getOrDefault("as", method)) {
                        case "GET":
                            result = get(m, query);
                            break;
                        case "POST":
                            result = post(m, body);
                            break;
                        case "PUT":
                            result = put(m, body);
                            break;
                        case "DELETE":
                            result = delete(m, body, query);
                            break;
                        default:
                            status = 405;
                            result = message("Method not allowed.");
                    }
                    if (!m.rule.getOrDefault("pay", "").isEmpty()) status = Integer.parseInt(m.rule.get("pay"));
                    if (m.status != 0) status = m.status;
                }
            }
            // a t-rule answer is plain text, not JSON
            answer = result.isJsonPrimitive() ? result.getAsString() : GSON.toJson(result);
        } catch (Exception e) {
            status = 500;
            answer = GSON.toJson(message(String.valueOf(e)));
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String clean(String path) {
        return path.replaceAll("/+", "/").replaceAll("^/|/$", "");
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v.replace("+", "%2B"), "UTF-8"));
        }
        return q;
    }

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    // ---------------------------------------------------------------- routing

    /** Which table rule a request path falls under, the collection it uses and the value of a {id} segment. */
    private static final class Match {
        String pattern;
        Map<String, String> rule = new HashMap<>();
        String collection;
        String idValue;
        int status; // an answer other than 200 (a write that names no stored record)
    }

    private Match route(String method, String path) {
        Match m = new Match();
        m.pattern = path;
        Set<String> patterns = new HashSet<>(shapes.keySet());
        for (String k : rules.keySet()) patterns.add(k.contains(" ") ? k.substring(k.indexOf(' ') + 1) : k);
        if (!patterns.contains(path)) {
            String[] segs = path.split("/");
            for (String p : patterns) {
                String[] ps = p.split("/");
                if (ps.length != segs.length || !p.contains("{id}")) continue;
                // ids are whole numbers, so a named path such as school/branch is never taken for school/{id}
                String id = null;
                boolean ok = true;
                for (int i = 0; i < ps.length && ok; i++) {
                    if (ps[i].equals("{id}")) {
                        id = segs[i];
                        ok = id.matches("-?\\d+");
                    }
                    else ok = ps[i].equals(segs[i]);
                }
                if (ok) {
                    m.pattern = p;
                    m.idValue = id;
                    break;
                }
            }
        }
        Map<String, String> r = rules.get(method + " " + m.pattern);
        if (r == null) r = rules.get(m.pattern);
        if (r != null) m.rule = r;
        m.collection = m.rule.containsKey("c") ? m.rule.get("c") : m.pattern;
        return m;
    }

    /** The identifier field of a collection: Routes.IDS, else Title_Case(last segment)_Identifier. */
    private String idField(String collection) {
        if (ids.containsKey(collection)) return ids.get(collection);
        String[] segs = collection.split("/");
        return titleCase(segs[segs.length - 1]) + "_Identifier";
    }

    private static String titleCase(String name) {
        StringBuilder b = new StringBuilder();
        for (String w : name.split("_")) {
            if (w.isEmpty()) continue;
            if (b.length() > 0) b.append('_');
            b.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return b.toString();
    }

    private JsonArray rows(String collection) {
        return store.computeIfAbsent(collection, k -> new JsonArray());
    }

    // ---------------------------------------------------------------- GET

    private JsonElement get(Match m, Map<String, String> query) {
        if ("payroll".equals(m.rule.get("b"))) return calculated(query);
        String part = m.rule.containsKey("s") ? query.getOrDefault(m.rule.get("s"), "").trim() : "";
        if (m.rule.containsKey("z")) query.values().removeIf(v -> v.trim().equals("0"));
        query = via(m, query);
        JsonArray rows = filter(part.isEmpty() ? m.collection : m.collection + "/" + part, query, m);
        if (m.rule.containsKey("a")) attach(rows, m.rule.get("a").split(":"));
        for (int i = rows.size() - 1; m.rule.containsKey("has") && i >= 0; i--) {
            if (!rows.get(i).getAsJsonObject().has(m.rule.get("has"))) rows.remove(i);
        }
        if (rows.size() == 0 && m.rule.containsKey("e")) return message(m.rule.get("e"));
        String shape = shapes.getOrDefault(m.pattern, "A");
        if (shape.contains(";")) {
            String[] alt = shape.substring(shape.indexOf(';') + 1).split("=", 2);
            shape = query.getOrDefault(alt[0], "").trim().isEmpty() ? shape.substring(0, shape.indexOf(';')) : alt[1];
        }
        if (shape.startsWith("N:")) {
            String[] kl = shape.substring(2).split(">");
            Map<String, JsonObject> groups = new LinkedHashMap<>();
            for (JsonElement row : rows) {
                JsonObject r = row.getAsJsonObject();
                StringBuilder key = new StringBuilder();
                for (String k : kl[0].split("\\+")) key.append(r.get(k)).append('|');
                groups.computeIfAbsent(key.toString(), k -> {
                    JsonObject o = r.deepCopy();
                    o.add(kl[1], new JsonArray());
                    return o;
                }).getAsJsonArray(kl[1]).add(r);
            }
            JsonArray out = new JsonArray();
            groups.values().forEach(out::add);
            return out;
        }
        if (shape.startsWith("A|O:")) {
            String p = shape.substring(4);
            shape = query.containsKey(p) && !query.get(p).trim().isEmpty() ? "O" : "A";
        }
        if (shape.startsWith("G:")) {
            Map<String, JsonArray> groups = new LinkedHashMap<>();
            for (JsonElement row : rows) {
                groups.computeIfAbsent(String.valueOf(row.getAsJsonObject().get(shape.substring(2))),
                        k -> new JsonArray()).add(row);
            }
            JsonArray out = new JsonArray();
            groups.values().forEach(out::add);
            return out;
        }
        if (shape.equals("O")) {
            return rows.size() > 0 ? rows.get(0) : new JsonObject();
        }
        if (shape.startsWith("W:")) {
            // A stored record that already holds one of the arrays is a whole report object: answer the first
            // such record. Otherwise the path's rows fill the single array (or each K=src array its source).
            // "|T=F": the answer also carries T, the sum of the field F of the first array's rows.
            String[] sum = shape.contains("|") ? shape.substring(shape.indexOf('|') + 1).split("=") : null;
            String[] keys = shape.substring(2, sum == null ? shape.length() : shape.indexOf('|')).split(",");
            JsonObject o = null;
            for (JsonElement row : rows) {
                for (String k : keys) {
                    JsonElement v = row.getAsJsonObject().get(k.split("=")[0]);
                    if (o == null && v != null && v.isJsonArray()) o = row.getAsJsonObject();
                }
            }
            boolean report = o != null;
            if (o == null) o = new JsonObject();
            for (String k : keys) {
                int eq = k.indexOf('=');
                String key = eq > 0 ? k.substring(0, eq) : k;
                if (o.has(key)) continue;
                if (eq > 0) {
                    o.add(key, filter(k.substring(eq + 1), query, null));
                } else {
                    o.add(key, keys.length == 1 && !report ? rows : new JsonArray());
                }
            }
            if (sum != null && !o.has(sum[0])) {
                BigDecimal total = BigDecimal.ZERO;
                for (JsonElement row : o.getAsJsonArray(keys[0].split("=")[0])) {
                    JsonElement v = row.getAsJsonObject().get(sum[1]);
                    try {
                        if (v != null && v.isJsonPrimitive()) total = total.add(new BigDecimal(v.getAsString().trim()));
                    } catch (NumberFormatException ignored) {
                    }
                }
                o.addProperty(sum[0], total);
            }
            return o;
        }
        return rows;
    }

    /** An a=K:C:F rule: each row answered holds, as its array K, the records of collection C whose F is the row's F. */
    private void attach(JsonArray rows, String[] a) {
        for (JsonElement row : rows) {
            JsonArray linked = new JsonArray();
            JsonElement v = row.getAsJsonObject().get(a[2]);
            for (JsonElement r : rows(a[1])) {
                if (v != null && v.isJsonPrimitive() && valueMatches(r.getAsJsonObject().get(a[2]), v.getAsString())) linked.add(r.deepCopy());
            }
            row.getAsJsonObject().add(a[0], linked);
        }
    }

    /** A v=P:C rule: a query naming P reads the records whose identifiers the rows of C holding that P hold. */
    private Map<String, String> via(Match m, Map<String, String> query) {
        String[] v = m.rule.getOrDefault("v", "").split(":");
        if (v.length < 2 || query.getOrDefault(v[0], "").trim().isEmpty()) return query;
        Map<String, String> q = new LinkedHashMap<>(query);
        String idf = idField(m.collection);
        StringBuilder ids = new StringBuilder("none"); // a value no record holds, for when no row of C does
        for (JsonElement row : filter(v[1], java.util.Collections.singletonMap(v[0], q.remove(v[0])), null)) {
            ids.append(',').append(row.getAsJsonObject().get(idf).getAsString());
        }
        q.put(idf, ids.toString());
        return q;
    }

    /** Copies of the collection's records matching the query (and the path's {id}, when m names one). */
    private JsonArray filter(String collection, Map<String, String> query, Match m) {
        JsonArray out = new JsonArray();
        String idf = m != null && m.idValue != null
                ? m.rule.getOrDefault("p", idField(collection)) : null;
        for (JsonElement row : rows(collection)) {
            if (!row.isJsonObject()) continue;
            JsonObject rec = row.getAsJsonObject();
            if (idf != null && !valueMatches(rec.get(idf), m.idValue)) continue;
            if (m != null && m.rule.containsKey("look")) lookups(rec = rec.deepCopy(), m.rule);
            if (matches(rec, query) && inPeriod(rec, query, m == null ? null : m.rule.get("dt"))) out.add(rec.deepCopy());
        }
        return out;
    }

    /** The record's date (dt, else the first of Routes.DATES it holds) lies in the query's periods (Routes.PERIODS). */
    private static boolean inPeriod(JsonObject rec, Map<String, String> query, String dt) {
        long day = -1;
        for (String f : (dt != null ? dt : Routes.DATES).split(",")) {
            if (day < 0 && hasValue(rec, f)) day = day(rec.get(f).getAsString());
        }
        for (String p : Routes.PERIODS.split(" ")) {
            String[] fromTo = p.split(":");
            long from = day(query.getOrDefault(fromTo[0], "")), to = day(query.getOrDefault(fromTo[1], ""));
            if (day >= 0 && (from >= 0 && day < from || to >= 0 && day > to)) return false;
        }
        return true;
    }

    private static final java.util.regex.Pattern DAY =
            java.util.regex.Pattern.compile("^(\\d{4})-(\\d\\d?)-(\\d\\d?)|^(\\d\\d?)/(\\d\\d?)/(\\d{4})");

    /** The calendar day a date names (yyyy-MM-dd or dd/MM/yyyy, any time after it) as yyyyMMdd, or -1. */
    private static long day(String date) {
        java.util.regex.Matcher d = DAY.matcher(date.trim());
        if (!d.find()) return -1;
        boolean iso = d.group(1) != null;
        return Long.parseLong(d.group(iso ? 1 : 6)) * 10000 + Long.parseLong(d.group(iso ? 2 : 5)) * 100
                + Long.parseLong(d.group(iso ? 3 : 4));
    }

    private boolean matches(JsonObject rec, Map<String, String> query) {
        for (Map.Entry<String, String> q : query.entrySet()) {
            String v = q.getValue().trim();
            if (v.isEmpty() || Routes.IGNORED.contains(" " + q.getKey() + " ")) continue;
            String field = fieldFor(rec, q.getKey());
            if (field == null) continue;
            if (!valueMatches(rec.get(field), v)) return false;
        }
        return true;
    }

    /** The record field a query parameter names (PROTOCOL.md §4), or null when the record has none. */
    private String fieldFor(JsonObject rec, String param) {
        if (params.containsKey(param)) {
            String f = params.get(param);
            return rec.has(f) ? f : null;
        }
        if (rec.has(param)) return param;
        String t = titleCase(param);
        String suffix = null;
        if (param.endsWith("_id") || param.endsWith("_ids")) {
            suffix = titleCase(param.substring(0, param.lastIndexOf('_'))) + "_Identifier";
        }
        for (String k : rec.keySet()) {
            if (k.equalsIgnoreCase(t)) return k;
        }
        if (suffix != null) {
            for (String k : rec.keySet()) {
                if (k.equalsIgnoreCase(suffix) || k.toLowerCase().endsWith("_" + suffix.toLowerCase())) return k;
            }
        }
        return null;
    }

    /** A field value matches a query value (comma lists allowed) as text, ignoring case, or as a number. */
    private static boolean valueMatches(JsonElement value, String wanted) {
        if (value == null || value.isJsonNull()) return false;
        if (value.isJsonArray()) {
            for (JsonElement e : value.getAsJsonArray()) {
                if (valueMatches(e, wanted)) return true;
            }
            return false;
        }
        if (!value.isJsonPrimitive()) return false;
        String have = value.getAsString().trim();
        for (String w : wanted.split(",")) {
            w = w.trim();
            if (have.equalsIgnoreCase(w)) return true;
            try {
                if (new BigDecimal(have).compareTo(new BigDecimal(w)) == 0) return true;
            } catch (NumberFormatException ignored) {
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- writes

    /**
     * The records a write body carries: a bare array, the elements of a wrapper array (or of the array
     * wrapperKey[0] names on entry), or the body itself.
     */
    private List<JsonObject> items(JsonElement body, String[] wrapperKey) {
        List<JsonObject> items = new ArrayList<>();
        if (body == null || body.isJsonNull()) return items;
        if (body.isJsonArray()) {
            for (JsonElement e : body.getAsJsonArray()) {
                if (e.isJsonObject()) items.add(e.getAsJsonObject().deepCopy());
            }
            return items;
        }
        if (!body.isJsonObject()) return items;
        JsonObject o = body.getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (!wrappers.contains(e.getKey()) && !e.getKey().equals(wrapperKey[0]) || !e.getValue().isJsonArray()) continue;
            boolean records = true;
            for (JsonElement el : e.getValue().getAsJsonArray()) records &= el.isJsonObject();
            if (!records) continue;
            wrapperKey[0] = e.getKey();
            for (JsonElement el : e.getValue().getAsJsonArray()) {
                JsonObject item = new JsonObject();
                for (Map.Entry<String, JsonElement> f : o.entrySet()) {
                    if (!f.getKey().equals(e.getKey())) item.add(f.getKey(), f.getValue().deepCopy());
                }
                for (Map.Entry<String, JsonElement> f : el.getAsJsonObject().entrySet()) {
                    item.add(f.getKey(), f.getValue().deepCopy());
                }
                items.add(item);
            }
            return items;
        }
        items.add(o.deepCopy());
        return items;
    }

    /**
     * Drops the audit data, renames the rule's n= keys, copies Person_Details (and the rule's f= objects) up, and
     * renames (n=) and fills (d=) the fields of the record's arrays' objects its dotted entries K.F name.
     */
    private void prepare(JsonObject item, Map<String, String> rule) {
        item.remove("Activity_Log_Data");
        if (rule.containsKey("n")) {
            for (String pair : rule.get("n").split(",")) {
                String[] ab = pair.split(":");
                java.util.regex.Matcher t = java.util.regex.Pattern.compile("\\{(\\w+)}").matcher(ab[1]);
                if (t.find()) { // a name holding {F}: the record's F in its place (no renaming when it has none)
                    if (!hasValue(item, t.group(1))) continue;
                    ab[1] = ab[1].replace(t.group(), text(item, t.group(1)));
                }
                if (item.has(ab[0]) && !item.has(ab[1])) item.add(ab[1], item.remove(ab[0]));
                else item.remove(ab[0]);
            }
        }
        List<String> flat = new ArrayList<>();
        flat.add("Person_Details");
        if (rule.containsKey("f")) flat.addAll(Arrays.asList(rule.get("f").split(",")));
        for (String k : flat) {
            String[] kf = k.split(":"); // K:F+G copies only F and G of K
            JsonElement nested = item.get(kf[0]);
            if (nested == null || !nested.isJsonObject()) continue;
            for (Map.Entry<String, JsonElement> f : nested.getAsJsonObject().entrySet()) {
                if (kf.length > 1 && !Arrays.asList(kf[1].split("\\+")).contains(f.getKey())) continue;
                if (!item.has(f.getKey())) item.add(f.getKey(), f.getValue().deepCopy());
            }
        }
        for (String k : new String[]{"n", "d"}) {
            for (String e : rule.getOrDefault(k, "").split(",")) {
                String[] ke = e.split("\\.", 2);
                JsonElement a = ke.length < 2 || ke[0].contains(":") ? null : item.get(ke[0]);
                for (JsonElement o : a != null && a.isJsonArray() ? a.getAsJsonArray() : new JsonArray()) {
                    prepare(o.getAsJsonObject(), java.util.Collections.singletonMap(k, ke[1]));
                    defaults(o.getAsJsonObject(), java.util.Collections.singletonMap(k, ke[1]));
                }
            }
        }
    }

    /**
     * A new record gets the rule's d= fields the backend fills in itself ("now" = the current time, "new" = an
     * identifier of its own, "null" = JSON null, "=K" = the record's own field K).
     */
    private void defaults(JsonObject item, Map<String, String> rule) {
        if (!rule.containsKey("d")) return;
        for (String pair : rule.get("d").split(",")) {
            String[] kv = pair.split(":", 2);
            String[] vg = kv[1].split("\\?"); // V?G: only for a record holding G
            kv[1] = vg[0];
            if (item.has(kv[0]) || kv[0].contains(".") || vg.length > 1 && !hasValue(item, vg[1])) continue;
            if (kv[1].startsWith("=") && item.has(kv[1].substring(1))) {
                item.add(kv[0], item.get(kv[1].substring(1)).deepCopy());
            } else if (kv[1].equals("new")) {
                item.addProperty(kv[0], nextId++);
            } else if (!kv[1].startsWith("=")) {
                item.add(kv[0], "null".equals(kv[1]) ? com.google.gson.JsonNull.INSTANCE
                        : new JsonPrimitive("now".equals(kv[1]) ? now() : kv[1]));
            }
        }
    }

    /** A written record takes the fields of other collections' records its look= rule names (Routes.PATHS). */
    private void lookups(JsonObject item, Map<String, String> rule) {
        if (!rule.containsKey("look")) return;
        for (String l : rule.get("look").split(";")) {
            String[] kcf = l.split("[>:]", 3);
            JsonElement v = item.get(kcf[0]);
            if (v != null && v.isJsonArray()) v = v.getAsJsonArray().size() > 0 ? v.getAsJsonArray().get(0) : null;
            if (v == null || !v.isJsonPrimitive()) continue;
            String[] cj = kcf[1].split("\\.");
            for (JsonElement row : rows(cj[0])) {
                if (!valueMatches(row.getAsJsonObject().get(cj.length > 1 ? cj[1] : idField(cj[0])), v.getAsString())) continue;
                for (String f : kcf[2].split(",")) {
                    String[] ft = f.split("=");
                    StringBuilder joined = new StringBuilder();
                    for (String part : ft[0].split("\\+")) {
                        JsonElement x = row.getAsJsonObject().get(part);
                        if (hasValue(row.getAsJsonObject(), part)) joined.append(joined.length() > 0 ? " " : "").append(x.getAsString());
                    }
                    JsonElement x = ft[0].contains("+") ? new JsonPrimitive(joined.toString()) : row.getAsJsonObject().get(ft[0]);
                    String t = ft[ft.length - 1];
                    JsonObject into = item;
                    if (t.contains(".")) { // N.T: T of the record's object N
                        String n = t.substring(0, t.indexOf('.'));
                        if (!item.has(n) || !item.get(n).isJsonObject()) item.add(n, new JsonObject());
                        into = item.getAsJsonObject(n);
                        t = t.substring(n.length() + 1);
                    }
                    if (x != null && !hasValue(into, t)) into.add(t, x.deepCopy());
                }
                break;
            }
        }
    }

    /**
     * each=F: a record whose F is a list (or a text "A and B") is stored once per value (a row per classroom, per
     * channel); one=F: the records of one write share the first one's F (one submission, one Created_Datetime).
     */
    private static List<JsonObject> spread(List<JsonObject> items, Map<String, String> rule) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject item : items) {
            JsonElement v = rule.containsKey("each") ? item.get(rule.get("each")) : null;
            if (v != null && v.isJsonPrimitive() && v.getAsString().contains(" and ")) {
                v = new JsonArray();
                for (String part : item.get(rule.get("each")).getAsString().split(" and ")) v.getAsJsonArray().add(part.trim());
            }
            for (JsonElement e : v != null && v.isJsonArray() ? v.getAsJsonArray() : new JsonArray()) {
                JsonObject one = item.deepCopy();
                one.add(rule.get("each"), e);
                out.add(one);
            }
            if (v == null || !v.isJsonArray()) out.add(item);
        }
        String f = rule.get("one");
        for (JsonObject o : out) {
            if (f != null && out.get(0).has(f)) o.add(f, out.get(0).get(f).deepCopy());
        }
        return out;
    }

    /**
     * A scheme of work's row: its Teacher_Lesson_Note_Attributes (what the review screens show of a lesson) are an
     * "Indicator" per indicator it names and the activities the body lists for its lesson (Examplar_Activity), each
     * described from scheme_of_learning.
     */
    private void lessonAttributes(JsonObject row) {
        JsonArray attributes = new JsonArray();
        JsonElement named = row.has("Indicator_Examplar_Identifiers") ? row.get("Indicator_Examplar_Identifiers")
                : row.get("Indicator_Examplar_Identifier");
        JsonArray ids = named != null && named.isJsonArray() ? named.getAsJsonArray() : new JsonArray();
        if (named != null && named.isJsonPrimitive()) ids.add(named);
        for (JsonElement id : ids) {
            JsonObject a = new JsonObject();
            a.addProperty("Lesson_Note_Attribute_Name", "Indicator");
            a.addProperty("Lesson_Note_Attribute_Description",
                    learning("Indicator_Examplar_Identifier", id, "Indicator_Examplar_Description"));
            attributes.add(a);
        }
        JsonElement lessons = row.remove("Examplar_Activity");
        for (JsonElement lesson : lessons != null && lessons.isJsonArray() ? lessons.getAsJsonArray() : new JsonArray()) {
            JsonElement n = row.get("Lesson_Number");
            if (n == null || !valueMatches(lesson.getAsJsonObject().get("Lesson_Number"), n.getAsString())) continue;
            for (JsonElement e : lesson.getAsJsonObject().getAsJsonArray("Indicator_Examplar_Activity")) {
                JsonObject a = e.getAsJsonObject().deepCopy();
                List<String> text = new ArrayList<>();
                for (JsonElement id : a.getAsJsonArray("Indicator_Examplar_Activity_Identifier")) {
                    text.add(learning("Indicator_Examplar_Activity_Identifier", id, "Activity_Description"));
                }
                a.addProperty("Lesson_Note_Attribute_Description", String.join(", ", text));
                attributes.add(a);
            }
        }
        row.add("Teacher_Lesson_Note_Attributes", attributes);
    }

    /** The field of the scheme_of_learning record holding id under key ("" when there is none). */
    private String learning(String key, JsonElement id, String field) {
        for (JsonElement r : rows("scheme_of_learning")) {
            JsonObject o = r.getAsJsonObject();
            if (valueMatches(o.get(key), id.getAsString()) && o.has(field)) return o.get(field).getAsString();
        }
        return "";
    }

    private static boolean hasValue(JsonObject o, String key) {
        JsonElement v = o.get(key);
        if (v == null || v.isJsonNull()) return false;
        if (v.isJsonPrimitive()) {
            String s = v.getAsString().trim();
            return !s.isEmpty() && !s.equals("0");
        }
        return true;
    }

    private static JsonPrimitive idValue(String s) {
        try {
            return new JsonPrimitive(Long.parseLong(s));
        } catch (NumberFormatException e) {
            return new JsonPrimitive(s);
        }
    }

    private JsonElement post(Match m, JsonElement body) {
        if (m.rule.containsKey("pay")) return declined();
        if (m.rule.containsKey("ln")) return linkPairs(m, body);
        if (m.rule.containsKey("lk")) return relink(m, body);
        String[] wrapperKey = {m.rule.get("w")};
        if ("notice".equals(m.rule.get("b"))) everyStudent(body.getAsJsonObject());
        List<JsonObject> items = "bills".equals(m.rule.get("b")) ? classBills(body)
                : "scale".equals(m.rule.get("b")) ? scaleRows(body.getAsJsonObject()) : spread(items(body, wrapperKey), m.rule);
        if (m.rule.containsKey("has")) items.removeIf(i -> !i.has(m.rule.get("has")));
        String idf = idField(m.collection);
        JsonArray rows = rows(m.collection);
        JsonArray stored = new JsonArray();
        JsonElement firstId = null;
        JsonObject booked = new JsonObject();
        for (JsonObject item : items) {
            prepare(item, m.rule);
            lookups(item, m.rule);
            if (m.rule.containsKey("b")) book(m.rule.get("b"), item, booked);
            if (m.idValue != null) item.add(m.rule.getOrDefault("p", idf), idValue(m.idValue));
            JsonObject existing = null;
            if (hasValue(item, idf)) {
                for (JsonElement row : rows) {
                    if (row.isJsonObject() && valueMatches(row.getAsJsonObject().get(idf), item.get(idf).getAsString())) {
                        existing = row.getAsJsonObject();
                        break;
                    }
                }
            } else {
                item.addProperty(idf, nextId++);
            }
            if (existing != null) {
                for (Map.Entry<String, JsonElement> f : item.entrySet()) existing.add(f.getKey(), f.getValue().deepCopy());
            } else {
                defaults(item, m.rule);
                rows.add(item);
            }
            if (firstId == null) firstId = item.get(idf).deepCopy();
            if (m.rule.containsKey("link")) link(item, idf, m.rule.get("link").split(":"));
            if (m.rule.containsKey("add")) addTo(item, idf, m.rule.get("add").split(":"));
            stored.add(item.deepCopy());
        }
        if (m.rule.containsKey("pdf")) pdfLinks(m.pattern, body, m.rule.get("pdf").split(":"));
        JsonObject answer = ok(m, "Record has been inserted.", items.isEmpty() ? body : items.get(0));
        for (Map.Entry<String, JsonElement> e : booked.entrySet()) answer.add(e.getKey(), e.getValue());
        if (firstId != null) {
            answer.add("identifier", firstId);
            answer.add(idf, firstId.deepCopy());
        }
        if (wrapperKey[0] != null) answer.add(wrapperKey[0], stored);
        return shaped(m, answer);
    }

    /**
     * A pdf=K,G=H:C:F rule (a generate call): each record of collection C the body names gets under F the link
     * path/identifier under this server's base, where its PDF is. It is named when for each key its field H (default: the
     * key; C's identifier where the body's value is an array) holds the body's value, or one of an array's values (of
     * its objects: their H).
     */
    private void pdfLinks(String path, JsonElement body, String[] p) {
        JsonObject b = body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        String idf = idField(p[1]);
        for (JsonElement row : rows(p[1])) {
            JsonObject r = row.getAsJsonObject();
            boolean named = true;
            for (String k : p[0].split(",")) {
                String[] gh = k.split("=");
                JsonElement v = b.get(gh[0]);
                JsonArray values = v != null && v.isJsonArray() ? v.getAsJsonArray() : new JsonArray();
                if (v != null && !v.isJsonArray()) values.add(v);
                String h = gh.length > 1 ? gh[1] : v != null && v.isJsonArray() ? idf : gh[0];
                boolean any = false;
                for (JsonElement e : values) {
                    JsonElement x = e.isJsonObject() ? e.getAsJsonObject().get(h) : e;
                    any |= x != null && x.isJsonPrimitive() && valueMatches(r.get(h), x.getAsString());
                }
                named &= any;
            }
            for (String f : named ? p[2].split(",") : new String[0]) { // F?G: only a record holding G gets F
                String[] fg = f.split("\\?");
                if (fg.length == 1 || hasValue(r, fg[1])) r.addProperty(fg[0], baseUrl() + path + "/" + text(r, idf));
            }
        }
    }

    /** The path is a link a generate call (pdf=K:C:F) gave a record of C under F. */
    private boolean rendered(String path) {
        String[] p = route("POST", path.replaceAll("/[^/]*$", "")).rule.getOrDefault("pdf", "").split(":");
        for (String f : p.length == 3 ? p[2].split(",") : new String[0]) {
            if (record(p[1], f.split("\\?")[0], new JsonPrimitive(baseUrl() + path)).size() > 0) return true;
        }
        return false;
    }

    /**
     * The PDF a generate call's link answers: one page naming the link's path (the backend renders the document; this
     * stand-in renders none).
     */
    private static String pdf(String path) {
        String page = "BT /F1 14 Tf 72 770 Td (" + path.replaceAll("[()\\\\]", "") + ") Tj ET";
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + page.length() + " >>\nstream\n" + page + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", b.length()));
            b.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = b.length();
        return b.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n").toString();
    }

    /**
     * A link=K:C:F rule: each value of the record's list K becomes a record of collection C, naming it under F (an
     * object: its fields, as C's rule prepares and looks them up) and the record.
     */
    private void link(JsonObject item, String idf, String[] l) {
        JsonArray values = item.has(l[0]) && item.get(l[0]).isJsonArray() ? item.getAsJsonArray(l[0]) : new JsonArray();
        Map<String, String> rule = rules.getOrDefault(l[1], new HashMap<>());
        for (JsonElement v : values) {
            JsonObject row = v.isJsonObject() ? v.getAsJsonObject().deepCopy() : new JsonObject();
            row.addProperty(idField(l[1]), nextId++);
            row.add(idf, item.get(idf).deepCopy());
            if (!v.isJsonObject()) row.add(l[2], v.deepCopy());
            prepare(row, rule);
            lookups(row, rule);
            defaults(row, rule);
            rows(l[1]).add(row);
        }
    }

    /** An add=K:C:L rule: each record of collection C the record's list K names gets the record's identifier in list L. */
    private void addTo(JsonObject item, String idf, String[] a) {
        JsonArray named = item.has(a[0]) && item.get(a[0]).isJsonArray() ? item.getAsJsonArray(a[0]) : new JsonArray();
        for (JsonElement n : named) {
            JsonObject r = record(a[1], idField(a[1]), n);
            if (r.size() == 0) continue;
            JsonElement list = r.get(a[2]);
            if (list == null || !list.isJsonArray()) {
                JsonArray l = new JsonArray();
                if (list != null && !list.isJsonNull()) l.add(list);
                r.add(a[2], list = l);
            }
            list.getAsJsonArray().add(item.get(idf).deepCopy());
        }
    }

    /** The bookkeeping of a b= rule (Routes.PATHS) on a POST's record; fields for the answer go into answer. */
    private void book(String what, JsonObject rec, JsonObject answer) {
        if (what.equals("pay")) {
            for (String gl : rec.get("GL_ID").getAsString().split("\\|")) {
                record("payroll/payroll_summary_report", "General_Ledger_Identifier", new JsonPrimitive(gl))
                        .addProperty("Payroll_Status", "Paid");
                record("payroll/transacted_emplyee_payroll", "General_Ledger_Identifier", new JsonPrimitive(gl))
                        .addProperty("Payroll_Status", "Paid");
            }
        } else if (what.equals("payroll")) {
            payroll(rec);
        } else if (what.equals("transfer")) {
            transferFunds(rec, answer);
        } else if (what.equals("issue")) {
            issueStock(rec);
        } else if (what.equals("revenue")) {
            settle(rec, route("POST", "revenue_bill"));
        } else if (what.equals("lessons")) {
            lessonAttributes(rec);
        } else if (what.equals("assessment")) {
            assessment(rec);
        } else if (what.equals("notice")) {
            notice(rec);
        } else if (what.equals("graded")) {
            graded(rec);
        }
    }

    /**
     * b=scale: a grading scale as the rows its review reads, one per grade level (Grade_Level, "|"-joined) and range of its
     * Body ("min#max#grade#comment", "|"-joined): the grade its Letter_Grade_Value (Type Letter Grade), else its
     * National_Grade_Score, the comment its Grade_Comment.
     */
    private static List<JsonObject> scaleRows(JsonObject scale) {
        List<JsonObject> rows = new ArrayList<>();
        for (String level : text(scale, "Grade_Level").split("\\|")) {
            for (String range : text(scale, "Body").split("\\|")) {
                String[] r = (range + "###").split("#", -1);
                JsonObject row = scale.deepCopy();
                row.remove("Body");
                row.addProperty("Grade_Level", level);
                row.addProperty("Score_Lower_Boundary", r[0]);
                row.addProperty("Score_Upper_Boundary", r[1]);
                row.addProperty(valueMatches(scale.get("Type"), "Letter Grade") ? "Letter_Grade_Value" : "National_Grade_Score", r[2]);
                row.addProperty("Grade_Comment", r[3]);
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * b=graded: a grade with a Percentage_Value gets the letter, score and remark it lacks from the grading scale rows of its
     * classroom's school and level (Level_Name as Grade_Level) whose boundaries hold that percentage.
     */
    private void graded(JsonObject g) {
        if (!hasValue(g, "Percentage_Value")) return;
        JsonObject room = record("classroom", "Classroom_Identifier", g.get("Classroom_Identifier"));
        BigDecimal p = num(g.get("Percentage_Value"));
        for (JsonElement e : rows("school/grading_scale")) {
            JsonObject s = e.getAsJsonObject();
            if (!valueMatches(s.get("School_Identifier"), text(room, "School_Identifier"))
                    || !valueMatches(s.get("Grade_Level"), text(room, "Level_Name"))
                    || p.compareTo(num(s.get("Score_Lower_Boundary"))) < 0 || p.compareTo(num(s.get("Score_Upper_Boundary"))) > 0) continue;
            for (String[] ft : new String[][]{{"Letter_Grade_Value", "Letter_Value"}, {"National_Grade_Score", "National_Grade_Score"},
                    {"Grade_Comment", "Teacher_Remark"}}) {
                if (hasValue(s, ft[0]) && !hasValue(g, ft[1])) g.add(ft[1], s.get(ft[0]).deepCopy());
            }
        }
    }

    /** b=notice: a class notice to all (Notification_Level) names every active student of its classroom, or of its group. */
    private void everyStudent(JsonObject n) {
        if (!valueMatches(n.get("Notification_Level"), "all")) return;
        JsonObject group = record("school/groups", "School_Group_Identifier", n.get("School_Group_Identifier"));
        JsonArray ids = new JsonArray();
        for (JsonElement e : group.has("Students") ? group.getAsJsonArray("Students") : rows("student")) {
            JsonObject s = e.getAsJsonObject();
            if (group.has("Students") || valueMatches(s.get("Classroom_Identifier"), text(n, "Classroom_Identifier"))
                    && valueMatches(s.get("Status"), "Active")) ids.add(s.get("Student_Identifier"));
        }
        n.add("Student_Identifier", ids);
    }

    /**
     * b=notice: the text a student's guardian gets is its type's template (Message_Detail) filled as the screen's preview
     * (ClassRoomNotification.setTextForMsg) fills it: the guardian's and student's names, the type, the N-th course's
     * name, topic and due date (%[SMS_|Email_]Course_Name_N%, %Topic_N%, %Due_Date_N%) and the school's name.
     */
    private void notice(JsonObject n) {
        JsonObject s = record("student", "Student_Identifier", n.get("Student_Identifier"));
        Map<String, String> v = new HashMap<>();
        for (String f : new String[]{"Legal_Guardian_First_Name", "Legal_Guardian_Last_Name"}) v.put(f, text(s, f));
        v.put("Student_First_Name", text(s, "Frist_Name"));
        v.put("Student_Last_Name", text(s, "Last_Name"));
        v.put("Notification_Type", text(n, "Notification_Type"));
        v.put("School_Name", schoolName(n));
        JsonArray courses = n.has("Courses") && n.get("Courses").isJsonArray() ? n.getAsJsonArray("Courses") : new JsonArray();
        for (int i = 0; i < courses.size(); i++) {
            for (String f : new String[]{"Course_Name", "Topic", "Due_Date"}) v.put(f + "_" + (i + 1), text(courses.get(i).getAsJsonObject(), f));
        }
        java.util.regex.Matcher p = java.util.regex.Pattern.compile("%(?:SMS_|Email_)?(\\w+)%").matcher(text(n, "Message_Detail"));
        StringBuffer filled = new StringBuffer();
        while (p.find()) p.appendReplacement(filled, java.util.regex.Matcher.quoteReplacement(v.getOrDefault(p.group(1), "")));
        n.addProperty("Message_Detail", p.appendTail(filled).toString());
    }

    /**
     * b=assessment: an employee assessment as its review reads it: its assessee (Assessee_Teacher_ or _Staff_Identifier)
     * in its Teachers or Staffs (the other empty), with the person's names (Person), and its Line_Item items not deleted
     * (Delete_Indicator 1) as Employee_Development_Assessment_Line_Items, each with an identifier (a new one when it has
     * none) and its comments.
     */
    private void assessment(JsonObject a) {
        for (String type : new String[]{"Teacher", "Staff"}) {
            JsonArray list = new JsonArray();
            JsonObject p = record(type.toLowerCase(), type + "_Identifier", a.get("Assessee_" + type + "_Identifier"));
            if (p.size() > 0) {
                JsonObject e = new JsonObject(), person = new JsonObject();
                e.add(type + "_Identifier", p.get(type + "_Identifier"));
                for (String f : new String[]{"Person_Identifier", "Frist_Name", "Middle_Name", "Last_Name"}) {
                    person.addProperty(f, text(p, f));
                }
                e.add("Person", person);
                list.add(e);
            }
            if (p.size() > 0 || !a.has(type + "s")) a.add(type + "s", list);
        }
        JsonElement items = a.remove("Line_Item");
        JsonArray lines = new JsonArray();
        for (JsonElement e : items != null && items.isJsonArray() ? items.getAsJsonArray() : new JsonArray()) {
            JsonObject l = e.getAsJsonObject().deepCopy();
            if (valueMatches(l.remove("Delete_Indicator"), "1")) continue;
            if (!hasValue(l, "Employee_Development_Assessment_Line_Item_Identifier")) {
                l.addProperty("Employee_Development_Assessment_Line_Item_Identifier", nextId++);
            }
            if (!l.has("Comments")) l.addProperty("Comments", "");
            lines.add(l);
        }
        if (items != null) a.add("Employee_Development_Assessment_Line_Items", lines);
    }

    /** The payroll attributes (additions, deductions, tax scales) the schools define. */
    private static final String ATTRIBUTES = "payroll/payroll_deduction_addition_list_scale";
    /** A payroll's fields its summary report row holds (with Basic_Salary, its employee's numbers and each line's amount). */
    private static final String[] SUMMARY = ("General_Ledger_Identifier,Trasaction_Type,Payroll_Status,Teacher_Identifier,"
            + "Staff_Identifier,Employee_Full_Name,Employee_Type,School_Generated_Identifier,Payroll_Begin_Date,Payroll_End_Date,"
            + "Payroll_Total_Gross_Amount,Payroll_Total_Net_Amount,Taxable_Gross_Salary,Total_Tax_Payable,Taxable_Allowance,"
            + "Non_Tax_Allowance,Tax_Relief,Net_Income,Total_Deductions_noIncomeTax").split(",");
    /** A payroll's totals and the names pay() answers them under. */
    private static final String[] TOTALS = ("Payroll_Total_Gross_Amount:gross_salary,Payroll_Total_Net_Amount:net_salary,"
            + "Taxable_Gross_Salary:taxable_gross_salary,Total_Tax_Payable:total_tax_payable,Taxable_Allowance:taxable_allowance,"
            + "Non_Tax_Allowance:non_taxable_allowance,Total_Deductions_noIncomeTax:total_deduction_noincometax,"
            + "Net_Income:net_income,Tax_Relief:total_relief").split(",");

    /** calculated_list: the pay of the query's employee (employee_id, employeeType) for its basic_salary and listString. */
    private JsonObject calculated(Map<String, String> query) {
        String type = query.getOrDefault("employeeType", "").toLowerCase();
        JsonObject employee = record(type, idField(type), new JsonPrimitive(query.getOrDefault("employee_id", "")));
        List<String[]> given = new ArrayList<>();
        for (String line : query.getOrDefault("listString", "").split("\\|")) given.add(line.split("-", 3));
        return pay(employee.get("School_Identifier"), num(new JsonPrimitive(query.getOrDefault("basic_salary", ""))), given);
    }

    /**
     * One employee's pay: the basic salary plus the additions and less the deductions given ({attribute id, amount}), each
     * as its attribute (ATTRIBUTES) defines it: its Percentage_Rate of the basic salary, else the amount given, else its
     * Payroll_Attribute_Value. The basic salary with the taxable additions, less the taxable deductions (reliefs), is the
     * taxable gross, taxed by the bands (Lower/Upper_Boundary_Value, Boundary_Percentage_Rate) of the school's attribute
     * with a scale (the amount of that attribute's line when given). The answer holds the totals and line items
     * (Addition_Deduct, Addition_Deduction_id, Amount, Payroll_Attribute) under the names calculated_list answers.
     */
    private JsonObject pay(JsonElement school, BigDecimal basic, List<String[]> given) {
        JsonArray bands = new JsonArray();
        JsonObject tax = null;
        for (JsonElement r : rows(ATTRIBUTES)) {
            JsonElement b = r.getAsJsonObject().get("School_Payroll_Deduction_Addition_Scales");
            if (b == null || !b.isJsonArray() || b.getAsJsonArray().size() == 0 || school != null
                    && !valueMatches(r.getAsJsonObject().get("School_Identifier"), school.getAsString())) continue;
            tax = r.getAsJsonObject();
            bands = b.getAsJsonArray();
        }
        BigDecimal[] sums = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO}; // taxable/other additions, deductions
        JsonArray lines = new JsonArray();
        for (String[] g : given) {
            JsonObject a = record(ATTRIBUTES, "Payroll_Attribute_Identifier", new JsonPrimitive(g[0]));
            if (a.size() == 0) continue;
            BigDecimal amount = g.length > 1 ? num(new JsonPrimitive(g[1])) : BigDecimal.ZERO;
            if (hasValue(a, "Percentage_Rate")) amount = basic.multiply(num(a.get("Percentage_Rate")));
            else if (amount.signum() == 0) amount = num(a.get("Payroll_Attribute_Value"));
            boolean deduction = valueMatches(a.get("Payroll_Addition_Deduction"), "Deduction");
            JsonObject line = new JsonObject();
            line.addProperty("Addition_Deduct", deduction ? "Deduction" : "Addition");
            line.add("Addition_Deduction_id", a.get("Payroll_Attribute_Identifier"));
            line.addProperty("Amount", money(amount));
            line.add("Payroll_Attribute", a.get("Payroll_Attribute"));
            lines.add(line);
            if (a == tax) continue;
            int i = (deduction ? 2 : 0) + (valueMatches(a.get("Deduction_Addition_Is_Taxable"), "1") ? 0 : 1);
            sums[i] = sums[i].add(amount);
        }
        BigDecimal taxable = basic.add(sums[0]).subtract(sums[2]);
        BigDecimal owed = BigDecimal.ZERO;
        for (JsonElement e : bands) {
            JsonObject b = e.getAsJsonObject();
            BigDecimal part = (hasValue(b, "Upper_Boundary_Value") ? taxable.min(num(b.get("Upper_Boundary_Value"))) : taxable)
                    .subtract(num(b.get("Lower_Boundary_Value")));
            if (part.signum() > 0) owed = owed.add(part.multiply(num(b.get("Boundary_Percentage_Rate"))));
        }
        for (JsonElement l : lines) {
            if (tax != null && valueMatches(tax.get("Payroll_Attribute_Identifier"), l.getAsJsonObject().get("Addition_Deduction_id").getAsString())) {
                l.getAsJsonObject().addProperty("Amount", money(owed));
            }
        }
        BigDecimal gross = basic.add(sums[0]).add(sums[1]);
        BigDecimal deductions = sums[2].add(sums[3]);
        BigDecimal[] values = {gross, gross.subtract(deductions).subtract(owed), taxable, owed, sums[0], sums[1], deductions,
                taxable.subtract(owed), sums[2]};
        JsonObject o = new JsonObject();
        for (int i = 0; i < TOTALS.length; i++) o.addProperty(TOTALS[i].split(":")[1], money(values[i]));
        o.add("payroll_line_items", lines);
        return o;
    }

    private static String money(BigDecimal v) {
        return v.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString();
    }

    /** The text of a record's field ("" when it has none). */
    private static String text(JsonObject o, String f) {
        return o.has(f) && o.get(f).isJsonPrimitive() ? o.get(f).getAsString() : "";
    }

    /**
     * b=payroll: a payroll as the reading GETs answer it. A mass_payroll item (Transaction_Type, start_date, ...) first
     * becomes the payroll Employee Payroll posts for its employee: the pay of the employee's Base_Monthly_Salary
     * (payroll/employee_detail) with the additions and deductions given to them (school_employee_addition_deduction),
     * less its Attend_Deduct. Its Payroll_Line_Items (a PUT's Extra_ and Delete_Payroll_Line_Items too) make its
     * line_items; it gets its employee's names, type and identifier (employees_by_pay_period reads them) and its
     * currency's symbol, and its rows of the summary report (one; each line's amount under the line's attribute name)
     * and of the addition/deduction report (one per line) are made anew.
     */
    private void payroll(JsonObject p) {
        String type = hasValue(p, "Teacher_Identifier") ? "Teacher" : "Staff";
        String idf = type + "_Identifier";
        for (String f : new String[]{"Teacher_Identifier", "Staff_Identifier"}) if (!hasValue(p, f)) p.addProperty(f, "");
        JsonObject detail = record("payroll/employee_detail", idf, p.get(idf));
        if (p.has("Transaction_Type")) {
            List<String[]> given = new ArrayList<>();
            for (JsonElement e : rows("school_employee_addition_deduction")) {
                JsonObject g = e.getAsJsonObject();
                if (valueMatches(g.get(idf), p.get(idf).getAsString())) given.add(new String[]{text(g, "Payroll_Attribute_Identifier"), text(g, "Amount")});
            }
            BigDecimal basic = num(detail.get("Base_Monthly_Salary"));
            JsonObject pay = pay(p.get("School_Identifier"), basic, given);
            boolean bill = valueMatches(p.get("Transaction_Type"), "Payroll Bill");
            p.add("Trasaction_Type", p.remove("Transaction_Type"));
            p.addProperty("Payroll_Status", bill ? "Unpaid" : "Paid");
            p.addProperty("Debit_Credit_Type", bill ? "Credit" : "Debit");
            p.add("Payroll_Begin_Date", p.remove("start_date"));
            p.add("Payroll_End_Date", p.remove("end_date"));
            p.add("School_Bank_Account_Identifier", p.remove("Bank_Account_Identifier"));
            p.add("Transaction_Description", p.remove("Comments"));
            p.addProperty("Payroll_Date", now());
            p.addProperty("Amount", money(basic));
            for (String t : TOTALS) p.add(t.split(":")[0], pay.get(t.split(":")[1]));
            BigDecimal absent = num(p.remove("Attend_Deduct"));
            add(p, "Payroll_Total_Net_Amount", absent.negate());
            add(p, "Total_Deductions_noIncomeTax", absent);
            JsonArray items = new JsonArray();
            for (JsonElement e : pay.getAsJsonArray("payroll_line_items")) {
                JsonObject l = e.getAsJsonObject();
                JsonObject item = new JsonObject();
                item.add("Payroll_Attribute_Identifier", l.get("Addition_Deduction_id"));
                item.add("Payroll_Attribute", l.get("Payroll_Attribute"));
                item.add("Payroll_Attribute_Value", l.get("Amount"));
                item.add("Payroll_Addition_Deduction", l.get("Addition_Deduct"));
                item.add("GL_Item_Name", l.get("Payroll_Attribute"));
                item.add("GL_Item_Amount", l.get("Amount"));
                item.addProperty("GL_Item_Description", "");
                items.add(item);
            }
            p.add("Payroll_Line_Items", items);
        }
        if (!hasValue(p, "General_Ledger_Identifier")) p.addProperty("General_Ledger_Identifier", nextId++);
        p.remove("Payroll_Item");
        JsonArray lines = p.has("line_items") ? p.getAsJsonArray("line_items") : new JsonArray();
        for (String k : new String[]{"Payroll_Line_Items", "Extra_Payroll_Line_Items", "Delete_Payroll_Line_Items"}) {
            JsonElement items = p.remove(k);
            for (JsonElement e : items != null && items.isJsonArray() ? items.getAsJsonArray() : new JsonArray()) {
                JsonObject item = e.getAsJsonObject();
                JsonObject line = null;
                for (JsonElement l : lines) {
                    if (valueMatches(l.getAsJsonObject().get("GL_Item_Identifier"), text(item, "GL_Item_Identifier"))) line = l.getAsJsonObject();
                }
                if (k.startsWith("Delete")) {
                    lines.remove(line);
                    continue;
                }
                if (line == null) {
                    line = new JsonObject();
                    line.addProperty("GL_Item_Identifier", nextId++);
                    lines.add(line);
                }
                for (Map.Entry<String, JsonElement> f : item.entrySet()) line.add(f.getKey(), f.getValue().deepCopy());
            }
        }
        p.add("line_items", lines);
        JsonObject person = record(type.toLowerCase(), idf, p.get(idf));
        p.addProperty("Employee_Type", type);
        p.add("Employee_Identifier", p.get(idf));
        p.addProperty("Employee_First_Name", text(person, "Frist_Name"));
        p.addProperty("Employee_Middle_Name", text(person, "Middle_Name"));
        p.addProperty("Employee_Last_Name", text(person, "Last_Name"));
        p.addProperty("Employee_Full_Name", (text(person, "Frist_Name") + " " + text(person, "Last_Name")).trim());
        p.addProperty("School_Generated_Identifier", text(detail, "School_Generated_Identifier"));
        p.addProperty("Currency_Short_Symbol", text(record("transaction/currencies", "Currency_Identifier", p.get("Currency_Identifier")), "Currency_Short_Symbol"));
        if (!p.has("Url")) p.addProperty("Url", "");
        JsonObject row = new JsonObject();
        for (String f : SUMMARY) row.addProperty(f, text(p, f));
        row.addProperty("Basic_Salary", text(p, "Amount"));
        row.addProperty("Social_Security_Number", text(detail, "Social_Security_Number"));
        row.addProperty("Tax_Number", text(detail, "Tax_Identifier"));
        List<JsonObject> report = new ArrayList<>();
        JsonObject base = row.deepCopy();
        for (JsonElement l : lines) {
            JsonObject r = base.deepCopy();
            for (Map.Entry<String, JsonElement> f : l.getAsJsonObject().entrySet()) r.add(f.getKey(), f.getValue().deepCopy());
            r.addProperty("First_Name", text(person, "Frist_Name"));
            r.addProperty("Surname", text(person, "Last_Name"));
            r.addProperty("Deduction_Addition_Type", text(record(ATTRIBUTES, "Payroll_Attribute_Identifier",
                    l.getAsJsonObject().get("Payroll_Attribute_Identifier")), "Deduction_Addition_Type"));
            report.add(r);
            row.addProperty(text(l.getAsJsonObject(), "Payroll_Attribute"), text(l.getAsJsonObject(), "Payroll_Attribute_Value"));
        }
        Map<String, List<JsonObject>> made = new HashMap<>();
        made.put("payroll/payroll_summary_report", java.util.Collections.singletonList(row));
        made.put("payroll/addition_deduction_report", report);
        for (Map.Entry<String, List<JsonObject>> e : made.entrySet()) {
            JsonArray rows = rows(e.getKey());
            for (int i = rows.size() - 1; i >= 0; i--) {
                if (valueMatches(rows.get(i).getAsJsonObject().get("General_Ledger_Identifier"), text(p, "General_Ledger_Identifier"))) rows.remove(i);
            }
            e.getValue().forEach(rows::add);
        }
    }

    /**
     * A bank account transfer, as its funds transfer report row: the source account (School_Bank_Account_Identifier)
     * loses Amount and Account_To_Identifier's gains Transfer_Amount_To; the row gets the source's bank, number,
     * balance and currency, the names of both (Source, Payments[Destination]), and the answer both names and balances.
     */
    private void transferFunds(JsonObject t, JsonObject answer) {
        JsonObject from = record("school/school_bank_account", "School_Bank_Account_Identifier", t.get("School_Bank_Account_Identifier"));
        JsonObject to = record("school/school_bank_account", "School_Bank_Account_Identifier", t.get("Account_To_Identifier"));
        add(from, "Account_Balance", num(t.get("Amount")).negate());
        add(to, "Account_Balance", num(t.get("Transfer_Amount_To")));
        for (String f : new String[]{"Bank_Name", "Bank_Account_Number", "Account_Balance", "Currency_Identifier"}) t.add(f, from.get(f));
        t.add("Currency_Short_Symbol", record("transaction/currencies", "Currency_Identifier", from.get("Currency_Identifier"))
                .get("Currency_Short_Symbol"));
        t.add("Source", accountName(from));
        t.addProperty("General_Ledger_Identifier", nextId++);
        JsonObject payment = new JsonObject();
        payment.add("Destination", accountName(to));
        payment.add("School_Bank_Account_Identifier", t.get("Account_To_Identifier"));
        t.add("Payments", new JsonArray());
        t.getAsJsonArray("Payments").add(payment);
        answer.add("Account_From_Name", accountName(from));
        answer.add("Account_From_Balance", from.get("Account_Balance"));
        answer.add("Account_To_Name", accountName(to));
        answer.add("Account_To_Balance", to.get("Account_Balance"));
    }

    private static JsonElement accountName(JsonObject account) {
        return account.get(hasValue(account, "Bank_Account_Name") ? "Bank_Account_Name" : "Bank_Name");
    }

    /**
     * A stock issuance (Stock[{User_Identifier, Stock_Items[{Inventory_Item_Identifier, Inventory_Quantity}]}]): each
     * item's quantity is lowered, and its history gets a Deduction row with the item's and its category's names, the
     * quantities, the value at the selling price and the issuing user's name.
     */
    private void issueStock(JsonObject issue) {
        for (JsonElement s : issue.getAsJsonArray("Stock")) {
            JsonObject stock = s.getAsJsonObject();
            JsonObject user = record("user/profile", "User_Identifier", stock.get("User_Identifier"));
            for (JsonElement e : stock.getAsJsonArray("Stock_Items")) {
                JsonObject item = record("inventory_item", "Inventory_Item_Identifier", e.getAsJsonObject().get("Inventory_Item_Identifier"));
                BigDecimal quantity = num(e.getAsJsonObject().get("Inventory_Quantity"));
                add(item, "Item_Quantity", quantity.negate());
                JsonObject h = new JsonObject();
                h.addProperty("Inventory_Item_Stock_History_Identifier", nextId++);
                for (String f : new String[]{"Inventory_Item_Identifier", "Inventory_Category_Identifier", "Item_Name",
                        "Purchase_Unit_Price", "Selling_Unit_Price"}) h.add(f, item.get(f));
                h.add("Category_Name", record("inventory_category", "Inventory_Category_Identifier",
                        item.get("Inventory_Category_Identifier")).get("Category_Name"));
                h.add("School_Identifier", stock.get("School_Identifier"));
                h.addProperty("Inventory_Transaction_Type", "Deduction");
                h.addProperty("Item_Quantity", quantity);
                h.add("Current_Item_Quantity", item.get("Item_Quantity"));
                h.addProperty("Amount", quantity.multiply(num(item.get("Selling_Unit_Price"))));
                h.add("Created_By", stock.get("Created_By"));
                h.addProperty("Action_Datetime", now());
                h.add("Frist_Name", user.get("First_Name"));
                h.add("Last_Name", user.get("Last_Name"));
                rows("inventory_history").add(h);
            }
        }
    }

    /** The first record of the collection whose field holds the value (a new, unstored object when none does). */
    private JsonObject record(String collection, String field, JsonElement value) {
        for (JsonElement r : rows(collection)) {
            if (value != null && value.isJsonPrimitive() && valueMatches(r.getAsJsonObject().get(field), value.getAsString())) {
                return r.getAsJsonObject();
            }
        }
        return new JsonObject();
    }

    /** The number a field holds (0 when it holds none). */
    private static BigDecimal num(JsonElement v) {
        try {
            return new BigDecimal(v.getAsString().trim());
        } catch (RuntimeException e) {
            return BigDecimal.ZERO;
        }
    }

    /** Adds amount to the number in rec's field f, kept as text when it was text. */
    private static void add(JsonObject rec, String f, BigDecimal amount) {
        BigDecimal sum = num(rec.get(f)).add(amount);
        if (rec.has(f) && rec.get(f).isJsonPrimitive() && rec.getAsJsonPrimitive(f).isString()) rec.addProperty(f, sum.toPlainString());
        else rec.addProperty(f, sum);
    }

    /**
     * b=bills: one bill per active student of the classrooms the body names (Classroom_Identifier[]): the items set up for the
     * classroom (transaction/school_invoice_items/class) on the student's list (.../student; without one, the required
     * items), each at its Class_Amount less the student's discount (Item_Discount %, else Discount_Amount), nothing when
     * opted out (Optional); Amount is their sum. Students with no items get no bill.
     */
    private List<JsonObject> classBills(JsonElement body) {
        List<JsonObject> bills = new ArrayList<>();
        for (JsonElement s : rows("student")) {
            JsonElement student = s.getAsJsonObject().get("Student_Identifier");
            JsonElement classroom = s.getAsJsonObject().get("Classroom_Identifier");
            if (classroom == null || !valueMatches(body.getAsJsonObject().get("Classroom_Identifier"), classroom.getAsString())
                    || !valueMatches(s.getAsJsonObject().get("Status"), "Active")) continue;
            JsonArray own = null;
            for (JsonElement r : rows("transaction/school_invoice_items/student")) {
                if (valueMatches(r.getAsJsonObject().get("Student_Identifier"), student.getAsString())) own = r.getAsJsonObject().getAsJsonArray("Student_Invoice_Lists");
            }
            JsonArray items = new JsonArray();
            BigDecimal total = BigDecimal.ZERO;
            for (JsonElement c : rows("transaction/school_invoice_items/class")) {
                JsonObject item = c.getAsJsonObject();
                if (!valueMatches(item.get("Classroom_Identifier"), classroom.getAsString()) || !hasValue(item, "Class_Amount")) continue;
                JsonObject mine = own == null && !valueMatches(item.get("Optional"), "1") ? new JsonObject() : null;
                for (JsonElement e : own == null ? new JsonArray() : own) {
                    if (valueMatches(e.getAsJsonObject().get("School_Invoice_Item_Identifier"), item.get("School_Invoice_Item_Identifier").getAsString())) mine = e.getAsJsonObject();
                }
                if (mine == null) continue;
                BigDecimal amount = new BigDecimal(item.get("Class_Amount").getAsString());
                if (hasValue(mine, "Item_Discount")) amount = amount.subtract(amount.multiply(new BigDecimal(mine.get("Item_Discount").getAsString())).movePointLeft(2));
                else if (hasValue(mine, "Discount_Amount")) amount = amount.subtract(new BigDecimal(mine.get("Discount_Amount").getAsString()));
                if (valueMatches(mine.get("Optional"), "1")) amount = BigDecimal.ZERO;
                JsonObject line = new JsonObject();
                line.add("School_Invoice_Item_Identifier", item.get("School_Invoice_Item_Identifier"));
                line.add("GL_Item_Name", item.get("School_Invoice_Item_Name"));
                line.addProperty("GL_Item_Amount", amount.setScale(2, java.math.RoundingMode.HALF_UP));
                items.add(line);
                total = total.add(amount);
            }
            if (items.size() == 0) continue;
            JsonObject bill = body.getAsJsonObject().deepCopy();
            bill.add("Student_Identifier", student);
            bill.add("Classroom_Identifier", classroom);
            bill.addProperty("Amount", total.setScale(2, java.math.RoundingMode.HALF_UP));
            bill.add("items", items);
            bills.add(bill);
        }
        return bills;
    }

    /**
     * b=revenue: the payment pays the bill (a record of path P, revenue_bill) its GL_Related_Identifier names, or the one its
     * Invoice_Details and Invoice_Items make (posted to P first): the bill's Amount drops by the payment's, its
     * Bill_Status becomes Paid or Partially Paid, and the payment gets the bill's line items it pays (in order, each up to
     * what it still owes, its GL_Item_Amount_Balance) as General_Ledger_Line_Items, each with the line's balance and
     * Bill_Line_Item_Status (Paid or Partially Paid) and the payment's date, mode, account and cheque.
     */
    private void settle(JsonObject pay, Match bills) {
        if (!hasValue(pay, "GL_Related_Identifier") && pay.has("Invoice_Details")) {
            JsonObject gl = pay.getAsJsonObject("Invoice_Details").deepCopy();
            for (String f : new String[]{"Currency_Identifier", "School_Identifier", "Created_By", "Updated_By", "Payer_Payee"}) {
                if (pay.has(f) && !gl.has(f)) gl.add(f, pay.get(f));
            }
            gl.add("Original_Amount", gl.get("Amount"));
            gl.addProperty("Bill_Status", "Unpaid");
            JsonObject bill = new JsonObject();
            bill.add("GL_Item", gl);
            bill.add("GL_Line_Item", pay.get("Invoice_Items"));
            pay.add("GL_Related_Identifier", ((JsonObject) post(bills, bill)).get("identifier"));
        }
        JsonArray lines = new JsonArray();
        for (JsonElement r : hasValue(pay, "GL_Related_Identifier") ? rows(bills.collection) : new JsonArray()) {
            JsonObject bill = r.getAsJsonObject();
            if (!valueMatches(bill.get("General_Ledger_Identifier"), pay.get("GL_Related_Identifier").getAsString())) continue;
            BigDecimal left = new BigDecimal(pay.get("Amount").getAsString());
            BigDecimal open = new BigDecimal(bill.get("Amount").getAsString()).subtract(left);
            bill.addProperty("Amount", open);
            bill.addProperty("Bill_Status", open.signum() > 0 ? "Partially Paid" : "Paid");
            for (JsonElement e : bill.has("GL_Line_Item") ? bill.getAsJsonArray("GL_Line_Item") : new JsonArray()) {
                JsonObject owed = e.getAsJsonObject();
                BigDecimal due = num(owed.get(owed.has("GL_Item_Amount_Balance") ? "GL_Item_Amount_Balance" : "GL_Item_Amount"));
                BigDecimal paid = due.min(left);
                left = left.subtract(paid);
                if (paid.signum() <= 0) continue;
                owed.addProperty("GL_Item_Amount_Balance", due.subtract(paid));
                JsonObject line = owed.deepCopy();
                line.addProperty("GL_Item_Amount", paid);
                line.addProperty("Bill_Line_Item_Status", due.compareTo(paid) > 0 ? "Partially Paid" : "Paid");
                line.add("General_Ledger_Identifier", bill.get("General_Ledger_Identifier"));
                for (String f : new String[]{"Created_Datetime", "Updated_Datetime", "Payment_Mode", "Bank_Account_Name", "Cheque_Number", "Currency_Short_Symbol"}) {
                    line.add(f, pay.has(f) ? pay.get(f) : new JsonPrimitive(""));
                }
                lines.add(line);
            }
        }
        pay.add("General_Ledger_Line_Items", lines);
    }

    private JsonElement put(Match m, JsonElement body) {
        if (m.rule.containsKey("pay")) return declined();
        if (m.rule.containsKey("x")) return replace(m, body);
        if (m.rule.containsKey("rep")) return renew(m, body);
        if (m.rule.containsKey("in")) return into(m, body);
        String[] wrapperKey = {m.rule.get("w")};
        JsonElement in = m.rule.containsKey("items") ? body.getAsJsonObject().remove(m.rule.get("items")) : null;
        List<JsonObject> items = everyone(items(body, wrapperKey), m.rule.get("u"));
        String idf = idField(m.collection);
        String[] keys = m.rule.containsKey("k") ? m.rule.get("k").split(",") : new String[0];
        int updated = 0;
        JsonObject base = null;
        for (JsonObject item : items) {
            int before = updated;
            prepare(item, m.rule);
            lookups(item, m.rule);
            if ("graded".equals(m.rule.get("b"))) graded(item);
            if (m.idValue != null) item.add(m.rule.getOrDefault("p", idf), idValue(m.idValue));
            List<String> wanted = new ArrayList<>();
            if (hasValue(item, idf)) {
                wanted.add(item.get(idf).getAsString());
            } else if (item.has(idf + "s") && item.get(idf + "s").isJsonArray()) {
                for (JsonElement e : item.getAsJsonArray(idf + "s")) {
                    if (e.isJsonPrimitive()) wanted.add(e.getAsString());
                }
            }
            item.remove(idf + "s");
            // no own id: a list under another identifier names the rows (PUT report_lock {Student_Identifier:[..]})
            String by = idf;
            for (Map.Entry<String, JsonElement> f : item.entrySet()) {
                if (!wanted.isEmpty() || !f.getKey().endsWith("_Identifier") || !f.getValue().isJsonArray()) continue;
                by = f.getKey();
                for (JsonElement e : f.getValue().getAsJsonArray()) {
                    if (e.isJsonPrimitive()) wanted.add(e.getAsString());
                }
            }
            if (!by.equals(idf)) item.remove(by);
            for (JsonElement row : rows(m.collection)) {
                if (!row.isJsonObject()) continue;
                JsonObject rec = row.getAsJsonObject();
                boolean hit = wanted.isEmpty() && named(item, keys, rec);
                for (String w : wanted) hit |= valueMatches(rec.get(by), w);
                if (!hit) continue;
                for (Map.Entry<String, JsonElement> f : item.entrySet()) {
                    if (f.getKey().equals(idf)) continue;
                    rec.add(f.getKey(), f.getValue().deepCopy());
                }
                addMembers(rec, m.rule);
                if ("payroll".equals(m.rule.get("b"))) payroll(rec);
                if ("assessment".equals(m.rule.get("b"))) assessment(rec);
                if (base == null) base = rec;
                updated++;
            }
            // u: the first setting of the one it names (by k= or its identifier) is its first row
            if (updated == before && m.rule.containsKey("u") && (!wanted.isEmpty() || named(item, keys, item))) {
                if (!hasValue(item, idf)) item.addProperty(idf, nextId++);
                rows(m.collection).add(item);
                updated++;
            }
        }
        if (updated == 0) return nothingNamed(m);
        // items=K: each item changes the row its identifier names, or is a new row built on the last row named
        for (JsonElement e : in != null && in.isJsonArray() ? in.getAsJsonArray() : new JsonArray()) {
            JsonObject item = e.getAsJsonObject(), row = hasValue(item, idf) ? record(m.collection, idf, item.get(idf)) : null;
            if (row == null || row.size() == 0) {
                rows(m.collection).add(row = base.deepCopy());
                row.addProperty(idf, nextId++);
            }
            for (Map.Entry<String, JsonElement> f : item.entrySet()) {
                if (!f.getKey().equals(idf)) row.add(f.getKey(), f.getValue().deepCopy());
            }
            base = row;
        }
        JsonObject answer = ok(m, "Record has been updated.", items.isEmpty() ? body : items.get(0));
        answer.addProperty("updated", updated);
        return shaped(m, answer);
    }

    /** The members= rule "K:L:C,...": each identifier of the array K the record was given adds the record of C it names to its array L. */
    private void addMembers(JsonObject rec, Map<String, String> rule) {
        for (String a : rule.getOrDefault("members", "").split(",")) {
            String[] klc = a.split(":");
            JsonElement ids = klc.length < 3 ? null : rec.remove(klc[0]);
            if (ids == null || !ids.isJsonArray()) continue;
            if (!rec.has(klc[1]) || !rec.get(klc[1]).isJsonArray()) rec.add(klc[1], new JsonArray());
            JsonArray list = rec.getAsJsonArray(klc[1]);
            for (JsonElement id : ids.getAsJsonArray()) {
                JsonObject member = record(klc[2], idField(klc[2]), id);
                boolean there = false;
                for (JsonElement e : list) there |= valueMatches(e.getAsJsonObject().get(idField(klc[2])), id.getAsString());
                if (member.size() > 0 && !there) list.add(member.deepCopy());
            }
        }
    }

    /**
     * A POST of an ln=F:+K,-L rule: a row of the collection links the item's identifiers with an F identifier; each
     * one in the item's array K gets its row (unless there), each one in L loses it.
     */
    private JsonElement linkPairs(Match m, JsonElement body) {
        JsonArray rows = rows(m.collection);
        String[] ln = m.rule.get("ln").split(":");
        for (JsonObject item : items(body, new String[]{m.rule.get("w")})) {
            JsonObject row = new JsonObject();
            for (Map.Entry<String, JsonElement> f : item.entrySet()) {
                if (f.getKey().endsWith("_Identifier") && f.getValue().isJsonPrimitive()) row.add(f.getKey(), idValue(f.getValue().getAsString()));
            }
            for (String k : ln[1].split(",")) {
                JsonElement ids = item.get(k.substring(1));
                for (JsonElement id : ids != null && ids.isJsonArray() ? ids.getAsJsonArray() : new JsonArray()) {
                    row.add(ln[0], idValue(id.getAsString()));
                    JsonElement there = null;
                    for (JsonElement r : rows) if (named(row, row.keySet().toArray(new String[0]), r.getAsJsonObject())) there = r;
                    if (k.startsWith("-")) {
                        rows.remove(there);
                    } else if (there == null) {
                        JsonObject added = row.deepCopy();
                        added.addProperty(idField(m.collection), nextId++);
                        rows.add(added);
                    }
                }
            }
        }
        return shaped(m, ok(m, "Record has been inserted.", body));
    }

    /**
     * A POST of an lk=F,G rule: of the two identifiers, the one sent as a number gets as its links (rows of the
     * collection) exactly the ones the other joins by "|".
     */
    private JsonElement relink(Match m, JsonElement body) {
        JsonObject o = body.getAsJsonObject();
        String[] fg = m.rule.get("lk").split(",");
        String one = o.get(fg[0]).getAsJsonPrimitive().isNumber() ? fg[0] : fg[1];
        String many = one.equals(fg[0]) ? fg[1] : fg[0];
        JsonArray rows = rows(m.collection);
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (valueMatches(rows.get(i).getAsJsonObject().get(one), o.get(one).getAsString())) rows.remove(i);
        }
        for (String id : o.get(many).getAsString().split("\\|")) {
            JsonObject row = new JsonObject();
            row.addProperty(idField(m.collection), nextId++);
            row.add(one, o.get(one).deepCopy());
            row.add(many, idValue(id.trim()));
            rows.add(row);
        }
        return shaped(m, ok(m, "Record has been inserted.", body));
    }

    /** A PUT of an x= rule (Routes.PATHS): the named records become what the body's items say. */
    private JsonElement replace(Match m, JsonElement body) {
        String[] x = m.rule.get("x").split("[>:]");
        JsonArray rows = rows(m.collection);
        String idf = idField(m.rule.get("j"));
        int updated = 0;
        for (JsonObject part : items(body, new String[1])) {
            JsonArray given = part.has(x[0]) && part.get(x[0]).isJsonArray() ? part.getAsJsonArray(x[0]) : new JsonArray();
            String by = null;
            for (String k : part.keySet()) {
                if (by == null && k.endsWith("_Identifier") && !k.equals("School_Identifier")) by = k;
            }
            if (by == null) continue;
            JsonArray names = part.get(by).isJsonArray() ? part.getAsJsonArray(by) : new JsonArray();
            if (!part.get(by).isJsonArray()) names.add(part.get(by));
            for (JsonElement name : names) {
                int before = updated;
                JsonArray built = new JsonArray();
                for (JsonElement e : given) {
                    JsonObject item = e.getAsJsonObject().deepCopy();
                    JsonObject row = new JsonObject();
                    // the item's record, then (x=K) the fields the named record's old row of the item holds
                    List<JsonElement> bases = new ArrayList<>();
                    rows(m.rule.get("j")).forEach(bases::add);
                    for (JsonElement r : x.length == 1 ? rows : new JsonArray()) {
                        if (valueMatches(r.getAsJsonObject().get(by), name.getAsString())) bases.add(r);
                    }
                    for (JsonElement r : bases) {
                        if (!item.has(idf) || !valueMatches(r.getAsJsonObject().get(idf), item.get(idf).getAsString())) continue;
                        for (Map.Entry<String, JsonElement> f : r.getAsJsonObject().entrySet()) row.add(f.getKey(), f.getValue().deepCopy());
                    }
                    if (x.length > 1) {
                        for (String f : x.length > 3 ? x[3].split(",") : new String[0]) {
                            if (!item.has(f)) item.add(f, com.google.gson.JsonNull.INSTANCE);
                        }
                        item.add(x[2], row);
                        built.add(item);
                    } else {
                        for (Map.Entry<String, JsonElement> f : item.entrySet()) row.add(f.getKey(), f.getValue());
                        row.add(by, name.deepCopy());
                        built.add(row);
                    }
                }
                for (int i = rows.size() - 1; i >= 0; i--) {
                    JsonObject rec = rows.get(i).getAsJsonObject();
                    if (!valueMatches(rec.get(by), name.getAsString())) continue;
                    if (x.length > 1) rec.add(x[1], built.deepCopy());
                    else rows.remove(i);
                    updated++;
                }
                if (x.length == 1) rows.addAll(built);
                // u: a classroom's first items are the rows built; a student's first row is its record holding them
                JsonObject own = updated > before || !m.rule.containsKey("u") || x.length == 1 ? new JsonObject()
                        : record(by.replace("_Identifier", "").toLowerCase(), by, name).deepCopy();
                if (own.size() > 0) {
                    prepare(own, m.rule);
                    own.add(x[1], built);
                    rows.add(own);
                }
                if (updated == before && m.rule.containsKey("u") && (x.length == 1 || own.size() > 0)) updated++;
            }
        }
        if (updated == 0) return nothingNamed(m);
        JsonObject answer = ok(m, "Record has been updated.", body);
        answer.addProperty("updated", updated);
        return shaped(m, answer);
    }

    /**
     * A PUT of an in=L:F rule (Routes.PATHS): each of its records replaces the item of a record's array L holding its F
     * or, holding none, is added with an F of its own to the L of the record its identifier names.
     */
    private JsonElement into(Match m, JsonElement body) {
        String[] lf = m.rule.get("in").split(":");
        String idf = idField(m.collection);
        int updated = 0;
        for (JsonObject item : items(body, new String[1])) {
            boolean added = !hasValue(item, lf[1]);
            if (added) item.addProperty(lf[1], nextId++);
            for (JsonElement row : rows(m.collection)) {
                JsonElement list = row.getAsJsonObject().get(lf[0]);
                if (list == null || !list.isJsonArray()) continue;
                for (int i = 0; i < list.getAsJsonArray().size(); i++) {
                    if (!valueMatches(list.getAsJsonArray().get(i).getAsJsonObject().get(lf[1]), text(item, lf[1]))) continue;
                    list.getAsJsonArray().set(i, item.deepCopy());
                    updated++;
                }
                if (added && hasValue(item, idf) && valueMatches(row.getAsJsonObject().get(idf), text(item, idf))) {
                    list.getAsJsonArray().add(item.deepCopy());
                    updated++;
                }
            }
        }
        if (updated == 0) return nothingNamed(m);
        JsonObject answer = ok(m, "Record has been updated.", body);
        answer.addProperty("updated", updated);
        return shaped(m, answer);
    }

    /**
     * A PUT of a rep rule: the rows it names (by the k= fields, else by the identifiers its records carry) are
     * replaced by its records without an identifier, each a new row (on the row it replaces, when named by identifier).
     */
    private JsonElement renew(Match m, JsonElement body) {
        String idf = idField(m.collection);
        String[] keys = m.rule.containsKey("k") ? m.rule.get("k").split(",") : new String[0];
        JsonArray rows = rows(m.collection);
        List<JsonObject> fresh = new ArrayList<>();
        JsonObject base = null;
        int updated = 0;
        for (JsonObject item : spread(items(body, new String[]{m.rule.get("w")}), m.rule)) {
            prepare(item, m.rule);
            lookups(item, m.rule);
            if (m.rule.containsKey("b")) book(m.rule.get("b"), item, new JsonObject());
            JsonArray ids = new JsonArray();
            for (String f : new String[]{idf, idf + "s"}) {
                JsonElement v = item.remove(f);
                if (v != null && v.isJsonArray()) ids.addAll(v.getAsJsonArray());
                else if (v != null && !v.isJsonNull()) ids.add(v);
            }
            for (int i = rows.size() - 1; i >= 0; i--) {
                JsonObject rec = rows.get(i).getAsJsonObject();
                boolean hit = named(item, keys, rec);
                for (JsonElement id : ids) hit |= valueMatches(rec.get(idf), id.getAsString());
                if (!hit) continue;
                base = keys.length == 0 ? rec : null;
                rows.remove(i);
                updated++;
            }
            if (ids.size() == 0) fresh.add(item);
        }
        if (updated == 0) return nothingNamed(m);
        for (JsonObject item : fresh) {
            JsonObject row = base == null ? new JsonObject() : base.deepCopy();
            for (Map.Entry<String, JsonElement> f : item.entrySet()) row.add(f.getKey(), f.getValue());
            row.addProperty(idf, nextId++);
            defaults(row, m.rule);
            rows.add(row);
        }
        JsonObject answer = ok(m, "Record has been updated.", body);
        answer.addProperty("updated", updated);
        return shaped(m, answer);
    }

    /** The row holds the record's values of those of the fields the record holds (and it holds one). */
    private static boolean named(JsonObject item, String[] fields, JsonObject rec) {
        boolean any = false;
        for (String f : fields) {
            if (!hasValue(item, f)) continue;
            if (!valueMatches(rec.get(f), item.get(f).getAsString())) return false;
            any = true;
        }
        return any;
    }

    /** u=F (Routes.PATHS): a record whose F is 1 stands for one per teacher, staff member or student (Type) of its school. */
    private List<JsonObject> everyone(List<JsonObject> items, String flag) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject item : items) {
            if (flag == null || flag.isEmpty() || !hasValue(item, flag) || !hasValue(item, "Type")) {
                out.add(item);
                continue;
            }
            String type = item.get("Type").getAsString().toLowerCase();
            String school = text(item, "School_Identifier");
            for (JsonElement p : rows(type)) {
                if (!valueMatches(p.getAsJsonObject().get("School_Identifier"), school)) continue;
                JsonObject one = item.deepCopy();
                one.remove(flag);
                one.add(idField(type), p.getAsJsonObject().get(idField(type)).deepCopy());
                out.add(one);
            }
        }
        return out;
    }

    /** An update that names no stored record changes nothing and is refused. */
    private static JsonObject nothingNamed(Match m) {
        m.status = 404;
        return message("No record has been found to update.");
    }

    private JsonElement delete(Match m, JsonElement body, Map<String, String> query) {
        String idf = idField(m.collection);
        List<String[]> names = new ArrayList<>(); // {field, value[, "body"]}
        if (m.idValue != null) names.add(new String[]{m.rule.getOrDefault("p", idf), m.idValue});
        if (body != null && body.isJsonArray()) {
            collectIds(idf, idf, body.getAsJsonArray(), names);
        } else if (body != null && body.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : body.getAsJsonObject().entrySet()) {
                String k = e.getKey();
                if (e.getValue().isJsonArray()) {
                    String field = k.equals("GL_Identifier_List") ? "General_Ledger_Identifier"
                            : k.endsWith("_Identifiers") ? k.substring(0, k.length() - 1)
                            : k.endsWith("_Identifier") ? k : idf;
                    int from = names.size();
                    collectIds(idf, field, e.getValue().getAsJsonArray(), names);
                    // an id list under another name (Course_Category_Identifier[] for course_category_classroom
                    // rows) names the collection's own identifier when the rows have no such field
                    for (int i = from; i < names.size(); i++) names.set(i, new String[]{names.get(i)[0], names.get(i)[1], "body"});
                } else if (k.equals(idf) && e.getValue().isJsonPrimitive()) {
                    names.add(new String[]{idf, e.getValue().getAsString()});
                }
            }
        }
        for (Map.Entry<String, String> q : query.entrySet()) {
            if (q.getValue().trim().isEmpty() || Routes.IGNORED.contains(" " + q.getKey() + " ")) continue;
            String f = params.containsKey(q.getKey()) ? params.get(q.getKey())
                    : q.getKey().endsWith("_Identifier") ? q.getKey() : null;
            if (f == null || f.equals("User_Identifier") || f.equals("School_Identifier")) continue;
            for (String v : q.getValue().split(",")) names.add(new String[]{f, v});
        }
        JsonArray rows = rows(m.collection);
        int removed = 0;
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (!rows.get(i).isJsonObject()) continue;
            JsonObject rec = rows.get(i).getAsJsonObject();
            for (String[] n : names) {
                String field = n.length > 2 && !rec.has(n[0]) ? idf : n[0];
                if (valueMatches(rec.get(field), n[1])) {
                    rows.remove(i);
                    removed++;
                    break;
                }
            }
        }
        JsonObject answer = ok(m, "Record has been deleted.", body);
        answer.addProperty("deleted", removed);
        answer.addProperty("Status", removed > 0 ? "Deleted" : "No record found");
        return shaped(m, answer);
    }

    /** Ids named by an array: plain values of field, or each object's identifier. */
    private static void collectIds(String idf, String field, JsonArray arr, List<String[]> names) {
        for (JsonElement e : arr) {
            if (e.isJsonPrimitive()) {
                names.add(new String[]{field, e.getAsString()});
            } else if (e.isJsonObject()) {
                JsonObject o = e.getAsJsonObject();
                String k = o.has(idf) ? idf : null;
                if (k == null) {
                    for (String key : o.keySet()) {
                        if (key.endsWith("_Identifier") && !key.equals("School_Identifier")
                                && !key.equals("User_Identifier")) {
                            k = key;
                            break;
                        }
                    }
                }
                if (k != null && o.get(k).isJsonPrimitive()) names.add(new String[]{k, o.get(k).getAsString()});
            }
        }
    }

    /** message + Message + status ok; the message is the rule's (PROTOCOL.md §8) or the default. */
    private JsonObject ok(Match m, String defaultMessage, JsonElement body) {
        String text = m.rule.getOrDefault("m", defaultMessage);
        if (text.contains("{School_Name}")) text = text.replace("{School_Name}", schoolName(body));
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        o.addProperty("Message", text);
        o.addProperty("status", "ok");
        return o;
    }

    private JsonElement shaped(Match m, JsonObject answer) {
        if (m.rule.containsKey("t")) return new JsonPrimitive(answer.get("message").getAsString());
        if (!"A".equals(m.rule.get("r"))) return answer;
        JsonArray a = new JsonArray();
        a.add(answer);
        return a;
    }

    /** The name of the stored school the body names (School_Identifier), else of the first school. */
    private String schoolName(JsonElement body) {
        String id = null;
        if (body != null && body.isJsonObject() && body.getAsJsonObject().has("School_Identifier")) {
            id = body.getAsJsonObject().get("School_Identifier").getAsString();
        }
        for (JsonElement row : rows("school")) {
            JsonObject s = row.getAsJsonObject();
            if ((id == null || valueMatches(s.get("School_Identifier"), id)) && s.has("School_Name")) {
                return s.get("School_Name").getAsString();
            }
        }
        return "";
    }

    /** Payment paths: nothing can be charged here, so every payment is declined and nothing marked paid. */
    private static JsonObject declined() {
        JsonObject o = new JsonObject();
        o.addProperty("External_Payment_Id", 0);
        o.addProperty("status", "declined");
        o.addProperty("message", "Payment declined: no payment service is available.");
        return o;
    }

    /**
     * A multipart upload (the app's upload service): each file part becomes a record of the path with its name and
     * the addresses under this server's base it is kept at; the answer lists them (Long_Url, Short_Url).
     */
    private JsonArray upload(String path, String text) {
        JsonArray stored = new JsonArray();
        java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(text);
        while (file.find()) {
            JsonObject rec = new JsonObject();
            long id = nextId++;
            rec.addProperty(idField(path), id);
            rec.addProperty("File_Name", file.group(1));
            rec.addProperty("Long_Url", baseUrl() + path + "/" + file.group(1));
            rec.addProperty("Short_Url", baseUrl() + path + "/" + id);
            rows(path).add(rec);
            stored.add(rec.deepCopy());
        }
        return stored;
    }

    // ---------------------------------------------------------------- token

    /**
     * The token record of the seed user whose stored profile (user/profile, as the profile screen and the reset of another user change it) holds the
     * name and password (User_Name, Pssword) the Basic Authorization header carries.
     */
    private JsonObject login(String authorization) {
        if (authorization == null || !authorization.trim().startsWith("Basic ")) return null;
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(authorization.trim().substring(6).trim()),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = decoded.indexOf(':');
        if (colon < 0) return null;
        String name = decoded.substring(0, colon);
        String password = decoded.substring(colon + 1);
        for (JsonElement p : rows("user/profile")) {
            JsonObject user = p.getAsJsonObject();
            if (!user.has("User_Name") || !user.get("User_Name").getAsString().equals(name)
                    || !user.has("Pssword") || !user.get("Pssword").getAsString().equals(password)) continue;
            JsonObject token = null;
            for (JsonElement u : users) {
                JsonObject seed = u.getAsJsonObject().getAsJsonObject("token");
                if (valueMatches(seed.get("User_Identifier"), user.get("User_Identifier").getAsString())) token = seed.deepCopy();
            }
            if (token == null) token = newToken(user);
            if (!token.has("System_Time") || token.get("System_Time").getAsString().isEmpty()) token.addProperty("System_Time", now());
            return token;
        }
        return null;
    }

    /** The current time as the backend writes it (UTC). */
    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /**
     * The token of a login made by POST user (no seed token): its user profile's name, role and school, the permissions
     * (roles) the seed's tokens of that role carry, and the teacher or staff member it was made for.
     */
    private JsonObject newToken(JsonObject user) {
        JsonObject token = new JsonObject();
        token.add("User_Identifier", user.get("User_Identifier"));
        token.addProperty("token", "token-" + user.get("User_Identifier").getAsString());
        token.addProperty("User_Full_Name", user.get("First_Name").getAsString() + " " + user.get("Last_Name").getAsString());
        token.add("Role_Name", user.get("Role_Name"));
        for (String f : new String[]{"Suspension_Notice_Message", "Suspension_Due_Date", "Splash_Message"}) token.addProperty(f, "");
        token.addProperty("Suspension_Limit_Days", "0");
        token.addProperty("First_Login_Indicator", "1");
        JsonArray schools = new JsonArray();
        for (JsonElement s : rows("school")) {
            if (!valueMatches(s.getAsJsonObject().get("School_Identifier"), user.get("School_Identifier").getAsString())) continue;
            JsonObject school = new JsonObject();
            for (String f : new String[]{"School_Identifier", "School_Name", "School_Email", "Branch_Indicator"}) {
                school.add(f, s.getAsJsonObject().get(f));
            }
            schools.add(school);
        }
        token.add("School_Identifier", schools);
        for (String f : new String[]{"Teacher_Identifier", "Staff_Identifier"}) {
            if (hasValue(user, f)) token.addProperty(f, user.get(f).getAsString());
        }
        token.add("roles", new JsonArray());
        for (JsonElement u : users) {
            JsonObject seed = u.getAsJsonObject().getAsJsonObject("token");
            if (seed.get("Role_Name").equals(user.get("Role_Name"))) token.add("roles", seed.get("roles").deepCopy());
        }
        return token;
    }
}
