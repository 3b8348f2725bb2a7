/*
 * Stand-in for the app's API server, for local runs and tests only; not the real service. It uses
 * only the JDK, binds to 127.0.0.1 and keeps accounts, devices, settings and purchases in memory
 * (lost on stop). The calls feed is read once from a JSON file: {"calls":[...]} or a bare array.
 *
 * Run:   java stubs/apiserver/ApiServer.java <port> <calls.json>
 * Tests: ApiServer s = ApiServer.start(0, "stubs/apiserver/calls.json"); s.port();
 *
 * Paths (a leading "/3.1" is optional; parameters come from the query string and/or a
 * form-encoded body, whatever the method):
 *   account/create.php, account/login.php, account/forgotten.php,
 *   subscriptions/play/free.php, request.php, validate.php, consume.php,
 *   settings/get.php, settings/update.php,
 *   calls/<fire|ambulance|police|urgent|knrm>.json?start=&region=&capcode=&gps=&id=&hash=
 * Failures are {"status":"error","message":"..."}: HTTP 200 for refused requests (the app reads
 * "status"), 400 for a malformed gps filter or form encoding, 404 for unknown paths and services.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.*;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.UnaryOperator;

public class ApiServer {

    /** Same order as the app's Constants.SERVICE_NAMES and SERVICE_LABELS. */
    static final List<String> SERVICE_NAMES = List.of("fire", "ambulance", "police", "urgent", "knrm");
    static final List<String> SERVICE_LABELS = List.of("Brandweer", "Ambulance", "Politie", "Ernstig", "KNRM");
    static final List<String> FILTER_KEYS = List.of("filter_region", "filter_capcode", "filter_gps");
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** free.php grants TRIAL_DAYS once per user; consume.php adds PURCHASE_MONTHS for any product. */
    static final int TRIAL_DAYS = 30;
    static final int PURCHASE_MONTHS = 1;

    static final class User {
        int id;
        String salt, passwordHash, hash, activeTill = "";
        boolean freeUsed;
        final Set<String> payloads = new HashSet<>();
    }

    static final class Device {
        User user;
        String token = "";
        final Map<String, Object> settings = defaultSettings();
    }

    /** Turned into {"status":"error","message":...} with the given HTTP status. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final HttpServer server;
    private final List<Map<String, Object>> calls;
    private final Map<String, User> usersByEmail = new HashMap<>();
    private final Map<Integer, User> users = new HashMap<>();
    private final Map<Integer, Device> devices = new HashMap<>();
    private final Set<String> consumed = new HashSet<>();
    private final SecureRandom random = new SecureRandom();

    private ApiServer(int port, List<Map<String, Object>> calls) throws IOException {
        this.calls = calls;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on 127.0.0.1 (port 0 picks a free port). A null callsFile serves no calls. */
    public static ApiServer start(int port, String callsFile) throws IOException {
        return new ApiServer(port, callsFile == null ? new ArrayList<>() : loadCalls(callsFile));
    }

    public int port() { return server.getAddress().getPort(); }

    public static void main(String[] args) throws IOException {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099, args.length > 1 ? args[1] : null);
        System.out.println("API stand-in on http://127.0.0.1:" + s.port() + "/ serving " + s.calls.size() + " calls");
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/(3\\.1/)?", "");
        int code = 200;
        Map<String, Object> out;
        try {
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            try (InputStream in = ex.getRequestBody()) {
                parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), p);
            }
            out = route(path, p);
        } catch (ApiError e) {
            code = e.code;
            out = error(e.getMessage());
        } catch (IllegalArgumentException e) { // e.g. a malformed %-escape
            code = 400;
            out = error("Ongeldig verzoek");
        } catch (RuntimeException e) {
            code = 500;
            out = error("Interne fout");
            e.printStackTrace();
        }
        // Only method, path and status are logged: queries and bodies carry user hashes.
        System.out.println(ex.getRequestMethod() + " /" + path + " -> " + code);
        byte[] body = Json.write(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static void parseForm(String raw, Map<String, String> into) {
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private synchronized Map<String, Object> route(String path, Map<String, String> p) {
        switch (path) {
            case "account/create.php": return create(p);
            case "account/login.php": return login(p);
            case "account/forgotten.php": return forgotten(p);
            case "subscriptions/play/free.php": return free(p);
            case "subscriptions/play/request.php": return request(p);
            case "subscriptions/play/validate.php": purchase(user(p), p); return ok();
            case "subscriptions/play/consume.php": return consume(p);
            case "settings/get.php": return getSettings(p);
            case "settings/update.php": return updateSettings(p);
            default:
                if (path.startsWith("calls/") && path.endsWith(".json")) {
                    return calls(path.substring(6, path.length() - 5), p);
                }
                throw new ApiError(404, "Onbekend adres: /" + path);
        }
    }

    // ------------------------------------------------------------------ accounts

    private Map<String, Object> create(Map<String, String> p) {
        String email = email(p);
        if (!email.matches("[^@\\s]+@[^@\\s]+") || arg(p, "password").isEmpty()) {
            throw refuse("Vul een geldig e-mailadres en wachtwoord in");
        }
        if (usersByEmail.containsKey(email)) throw refuse("E-mailadres is al in gebruik");
        User u = new User();
        u.id = users.size() + 1;
        u.salt = randomHex(16);
        u.passwordHash = sha256(u.salt + arg(p, "password"));
        u.hash = randomHex(16);
        usersByEmail.put(email, u);
        users.put(u.id, u);
        return newDevice(u, p);
    }

    private Map<String, Object> login(Map<String, String> p) {
        User u = usersByEmail.get(email(p));
        if (u == null || !same(u.passwordHash, sha256(u.salt + arg(p, "password")))) {
            throw refuse("Onjuist e-mailadres of wachtwoord");
        }
        return newDevice(u, p);
    }

    /** Every create and login registers a new device with default settings. */
    private Map<String, Object> newDevice(User u, Map<String, String> p) {
        Device d = new Device();
        d.user = u;
        int id = devices.size() + 1;
        devices.put(id, d);
        return ok("identifier", u.id, "device_id", id, "hash", u.hash);
    }

    /** Sends no mail; a known address just answers ok. */
    private Map<String, Object> forgotten(Map<String, String> p) {
        if (!usersByEmail.containsKey(email(p))) throw refuse("Onbekend e-mailadres");
        return ok("message", "Er is een e-mail verstuurd om je wachtwoord opnieuw in te stellen");
    }

    private User user(Map<String, String> p) {
        User u = users.get(toInt(p.get("user_id")));
        if (u == null || !same(u.hash, p.get("user_hash"))) throw refuse("Ongeldige gebruiker");
        return u;
    }

    private Device device(Map<String, String> p) {
        Device d = devices.get(toInt(p.get("device_id")));
        if (d == null || !same(d.user.hash, p.get("user_hash"))) throw refuse("Ongeldig apparaat");
        if (!arg(p, "token").isEmpty()) d.token = arg(p, "token");
        return d;
    }

    // ------------------------------------------------------------------ subscriptions

    private Map<String, Object> free(Map<String, String> p) {
        User u = user(p);
        if (u.freeUsed) throw refuse("Proefperiode is al gebruikt");
        u.freeUsed = true;
        return extend(u, base -> base.plusDays(TRIAL_DAYS));
    }

    private Map<String, Object> request(Map<String, String> p) {
        User u = user(p);
        String payload = randomHex(12);
        u.payloads.add(payload);
        return ok("developerPayload", payload);
    }

    /** Each purchaseToken and each orderId is accepted once. */
    private Map<String, Object> consume(Map<String, String> p) {
        User u = user(p);
        Map<?, ?> purchase = purchase(u, p);
        String token = str(purchase.get("purchaseToken")), order = str(purchase.get("orderId"));
        if (token.isEmpty() && order.isEmpty()) throw refuse("Aankoop mist purchaseToken");
        if (consumed.contains("t:" + token) || consumed.contains("o:" + order)) throw refuse("Aankoop is al verwerkt");
        if (!token.isEmpty()) consumed.add("t:" + token);
        if (!order.isEmpty()) consumed.add("o:" + order);
        return extend(u, base -> base.plusMonths(PURCHASE_MONTHS));
    }

    /** Parses the `purchase` JSON and checks its developerPayload was issued to this user. */
    private Map<?, ?> purchase(User u, Map<String, String> p) {
        Object parsed = Json.parseOrNull(arg(p, "purchase"));
        if (!(parsed instanceof Map)) throw refuse("Ongeldige aankoopgegevens");
        Map<?, ?> purchase = (Map<?, ?>) parsed;
        if (!u.payloads.contains(str(purchase.get("developerPayload")))) throw refuse("Onbekende developerPayload");
        Object state = purchase.get("purchaseState");
        if (state != null && !(state instanceof Number && ((Number) state).intValue() == 0)) {
            throw refuse("Aankoop is niet voltooid");
        }
        return purchase;
    }

    /** Applies the period to the later of now and the current end date. */
    private Map<String, Object> extend(User u, UnaryOperator<LocalDateTime> period) {
        LocalDateTime now = LocalDateTime.now().withNano(0);
        LocalDateTime till = u.activeTill.isEmpty() ? now : LocalDateTime.parse(u.activeTill, DATE);
        u.activeTill = period.apply(till.isAfter(now) ? till : now).format(DATE);
        return ok("push_active_till", u.activeTill);
    }

    private static boolean active(User u) {
        return !u.activeTill.isEmpty() && LocalDateTime.parse(u.activeTill, DATE).isAfter(LocalDateTime.now());
    }

    // ------------------------------------------------------------------ settings

    static Map<String, Object> defaultSettings() {
        Map<String, Object> s = new LinkedHashMap<>();
        for (String k : List.of("fire", "police", "ambulance", "coastguard", "serious")) s.put("push_" + k + "_on", true);
        for (String k : List.of("prio", "auto", "false", "test", "timer")) s.put("push_" + k + "_on", false);
        s.put("push_start", "08:00");
        s.put("push_end", "23:00");
        for (String k : FILTER_KEYS) s.put(k, new ArrayList<>());
        return s;
    }

    /** push_active_till (per user) is "" while the user never had a subscription. */
    private Map<String, Object> getSettings(Map<String, String> p) {
        Device d = device(p);
        Map<String, Object> out = ok("push_active_till", d.user.activeTill, "free_used", d.user.freeUsed ? 1 : 0);
        out.putAll(d.settings);
        return out;
    }

    /** Stores every key of `data` (per device) except the server-owned ones; get.php returns them. */
    private Map<String, Object> updateSettings(Map<String, String> p) {
        Device d = device(p);
        Object data = Json.parseOrNull(arg(p, "data"));
        if (!(data instanceof Map)) throw refuse("Ongeldige instellingen");
        Map<?, ?> m = (Map<?, ?>) data;
        for (String k : FILTER_KEYS) {
            if (m.containsKey(k) && !(m.get(k) instanceof List)) throw refuse(k + " moet een lijst zijn");
        }
        m.forEach((k, v) -> {
            if (!List.of("status", "push_active_till", "free_used").contains(String.valueOf(k))) {
                d.settings.put(String.valueOf(k), v);
            }
        });
        return ok();
    }

    // ------------------------------------------------------------------ calls feed

    /**
     * Calls of the service dated after `start`, newest first. Filters count only when id and hash
     * are a valid user pair whose subscription is active. Rule: when filters are given, a call
     * passes if it matches at least one of them, of any kind: its region equals a given name
     * (ignoring case), it carries a given capcode, or it lies within km of a given centre.
     */
    private Map<String, Object> calls(String name, Map<String, String> p) {
        int index = SERVICE_NAMES.indexOf(name);
        if (index < 0) throw new ApiError(404, "Onbekende dienst: " + name);
        User u = users.get(toInt(p.get("id")));
        boolean filter = u != null && same(u.hash, p.get("hash")) && active(u);
        List<String> regions = filter ? split(p.get("region")) : List.of();
        List<String> capcodes = filter ? split(p.get("capcode")) : List.of();
        List<double[]> centres = new ArrayList<>();
        for (String c : filter ? split(p.get("gps")) : List.<String>of()) {
            String[] f = c.split("\\|");
            try {
                centres.add(new double[] { Double.parseDouble(f[0]), Double.parseDouble(f[1]), Double.parseDouble(f[2]) });
            } catch (RuntimeException e) {
                throw new ApiError(400, "Ongeldige gps-filter: " + c);
            }
        }
        boolean any = !regions.isEmpty() || !capcodes.isEmpty() || !centres.isEmpty();
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> call : calls) {
            if (SERVICE_LABELS.get(index).equals(call.get("service")) && str(call.get("date")).compareTo(arg(p, "start")) > 0
                    && (!any || matches(call, regions, capcodes, centres))) {
                out.add(call);
            }
        }
        return Map.of("calls", out);
    }

    private static boolean matches(Map<String, Object> call, List<String> regions, List<String> capcodes, List<double[]> centres) {
        for (String r : regions) {
            if (r.equalsIgnoreCase(str(call.get("region")))) return true;
        }
        if (call.get("capcodes") instanceof List) {
            for (Object c : (List<?>) call.get("capcodes")) {
                if (capcodes.contains(str(c))) return true;
            }
        }
        if (call.get("latitude") instanceof Number && call.get("longitude") instanceof Number) {
            double lat = ((Number) call.get("latitude")).doubleValue(), lng = ((Number) call.get("longitude")).doubleValue();
            for (double[] c : centres) {
                if (haversineKm(lat, lng, c[0], c[1]) <= c[2]) return true;
            }
        }
        return false;
    }

    static double haversineKm(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Reads the calls file and sorts it newest first, by date and then id. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> loadCalls(String file) throws IOException {
        Object root = Json.parse(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        if (root instanceof Map) root = ((Map<?, ?>) root).get("calls");
        if (!(root instanceof List)) throw new IllegalArgumentException(file + ": expected {\"calls\":[...]}");
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object o : (List<?>) root) {
            if (!(o instanceof Map) || !(((Map<?, ?>) o).get("id") instanceof Long) || !(((Map<?, ?>) o).get("date") instanceof String)) {
                throw new IllegalArgumentException(file + ": every call needs an integer id and a date string");
            }
            list.add((Map<String, Object>) o);
        }
        list.sort(Comparator.comparing((Map<String, Object> c) -> (String) c.get("date"))
                .thenComparing(c -> (Long) c.get("id")).reversed());
        return list;
    }

    // ------------------------------------------------------------------ helpers

    /** {"status":"ok"} followed by the given key, value pairs. */
    private static Map<String, Object> ok(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", "ok");
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    /** {"status":"error","message":...}; replacing the value keeps "status" the first key. */
    private static Map<String, Object> error(String message) {
        Map<String, Object> m = ok("message", message);
        m.put("status", "error");
        return m;
    }

    private static ApiError refuse(String message) { return new ApiError(200, message); }

    private static String arg(Map<String, String> p, String key) { return p.getOrDefault(key, ""); }

    private static String email(Map<String, String> p) { return arg(p, "email").trim().toLowerCase(); }

    private static String str(Object o) { return o == null ? "" : o.toString(); }

    private static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        for (String part : s == null ? new String[0] : s.split(",")) {
            if (!part.isBlank()) out.add(part.trim());
        }
        return out;
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static boolean same(String expected, String given) {
        return given != null && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), given.getBytes(StandardCharsets.UTF_8));
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String sha256(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Minimal JSON: objects become LinkedHashMap, arrays ArrayList, integers Long, other numbers Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json j = new Json(text);
            try {
                Object v = j.value();
                j.ws();
                if (j.i == j.s.length()) return v;
            } catch (RuntimeException e) {
                // reported below
            }
            throw new IllegalArgumentException("Invalid JSON near offset " + j.i);
        }

        static Object parseOrNull(String text) {
            try {
                return parse(text);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        /** Skips whitespace, then consumes c if it comes next. */
        private boolean skip(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private Object value() {
            if (skip('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (skip('}')) return m;
                do {
                    ws();
                    String k = string();
                    if (!skip(':')) throw new IllegalStateException();
                    m.put(k, value());
                } while (skip(','));
                if (!skip('}')) throw new IllegalStateException();
                return m;
            }
            if (skip('[')) {
                List<Object> l = new ArrayList<>();
                if (skip(']')) return l;
                do l.add(value()); while (skip(','));
                if (!skip(']')) throw new IllegalStateException();
                return l;
            }
            if (s.charAt(i) == '"') return string();
            for (Object literal : new Object[] { true, false, null }) {
                if (s.startsWith(String.valueOf(literal), i)) {
                    i += String.valueOf(literal).length();
                    return literal;
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        private String string() {
            if (s.charAt(i++) != '"') throw new IllegalStateException();
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"';) {
                if (c != '\\') {
                    b.append(c);
                } else if ((c = s.charAt(i++)) == 'u') {
                    b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                } else {
                    int k = "nrtbf".indexOf(c);
                    b.append(k < 0 ? c : "\n\r\t\b\f".charAt(k));
                }
            }
            return b.toString();
        }

        static String write(Object v) { return write(v, new StringBuilder()).toString(); }

        private static StringBuilder write(Object v, StringBuilder b) {
            if (v instanceof Map) {
                String sep = "";
                b.append('{');
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    quote(String.valueOf(e.getKey()), b.append(sep));
                    write(e.getValue(), b.append(':'));
                    sep = ",";
                }
                b.append('}');
            } else if (v instanceof Collection) {
                String sep = "";
                b.append('[');
                for (Object o : (Collection<?>) v) {
                    write(o, b.append(sep));
                    sep = ",";
                }
                b.append(']');
            } else if (v == null || v instanceof Boolean || v instanceof Long || v instanceof Integer) {
                b.append(v);
            } else if (v instanceof Number) {
                double d = ((Number) v).doubleValue();
                b.append(Double.isFinite(d) ? String.valueOf(d) : "null");
            } else {
                quote(v.toString(), b);
            }
            return b;
        }

        private static void quote(String s, StringBuilder b) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
