/*
 * Stand-in for the AYNI business server, for local runs and tests only. It answers the app's
 * single mobile endpoint (POST of a JSON body with an "action", "Authorization: Bearer <token>",
 * JSON replies, errors as a status >= 400 with {"error": "<Spanish message>"}) on 127.0.0.1, with
 * its data in memory, loaded from stubs/server/seed.json (system property ayni.seed overrides it).
 *
 * This file: HTTP, seed and state, sessions, scoping by the actor, login, logout and snapshot.
 * Mutations.java answers "mutate"; OnlineActions.java the online actions (documents, users,
 * profile, notifications, push, agenda contact, integration, process decisions, Google Calendar).
 */
package com.soldedex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Server {
    static final List<String> TABLES = List.of("dogs", "processes", "events", "followups", "documents", "diagnostics");
    static final ZoneId ZONE = ZoneId.of("America/Bogota");
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final Set<String> SHARED = Set.of("ready", "sent");
    static final List<String> PAYMENT = List.of("agreed_price", "paid_amount", "payment_status", "payment_notes");
    // The only document fields a snapshot or reply shows: never the content.
    static final List<String> DOCUMENT_FIELDS = List.of("id", "_rev", "dog_id", "followup_id", "source_type",
            "original_name", "mime_type", "file_size", "is_certificate", "family_visible", "publication_rev", "created_at");
    private static final int MAX_BODY = 24 * 1024 * 1024;
    private static final long SESSION_DAYS = 30;

    /** A refusal: the HTTP status and the Spanish message sent as {"error"}. */
    static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }

    /** A reply made of raw bytes (a document download) instead of JSON. */
    record Binary(byte[] bytes, String mime, String name) {}

    /** The account behind the request's token, with the permission rules of the app's Store. */
    final class Actor {
        final JSONObject account;
        final String token;
        Actor(JSONObject account, String token) { this.account = account; this.token = token; }
        String key() { return Server.key(account); }
        String id() { return account.optString("id"); }
        boolean family() { return "family".equals(account.optString("type")); }
        boolean owner() { return !family() && "owner".equals(account.optString("role")); }
        boolean admin() { return !family() && List.of("owner", "administrator").contains(account.optString("role")); }
        boolean fullAccess() { return Server.this.fullAccess(account); }
        boolean can(String permission) { return permissions(account).contains(permission); }
        Set<String> dogIds() { return strings(account.optJSONArray("dog_ids")); }
        Set<String> scheduleIds() {
            Set<String> ids = strings(account.optJSONArray("schedule_dog_ids"));
            ids.retainAll(dogIds());
            return ids;
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final Path seedPath;
    private final SecureRandom random = new SecureRandom();
    private final Mutations mutations = new Mutations(this);
    private final OnlineActions online = new OnlineActions(this);
    private long serial;

    // In-memory state; reset() reloads it from the seed.
    JSONObject catalog = new JSONObject();
    JSONObject firebase;
    final Map<String, JSONObject> accounts = new LinkedHashMap<>();            // "type:id" -> account
    final Map<String, Map<String, JSONObject>> tables = new LinkedHashMap<>(); // table -> id -> row
    final Map<String, byte[]> contents = new HashMap<>();                      // document id -> bytes
    final Map<String, JSONObject> tokens = new LinkedHashMap<>();              // bearer token -> session
    final List<JSONObject> notifications = new ArrayList<>();
    final Map<String, JSONArray> devices = new LinkedHashMap<>();              // "type:id" -> device tokens
    final List<JSONObject> pushes = new ArrayList<>();                         // pushes that would be sent
    final Map<String, JSONObject> applied = new LinkedHashMap<>();             // mutation_id -> first reply
    JSONObject googleSync;

    private Server(int port) throws IOException {
        seedPath = Path.of(System.getProperty("ayni.seed", "stubs/server/seed.json"));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newFixedThreadPool(4, task -> {
            Thread thread = new Thread(task, "ayni-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Loads the seed and starts serving on 127.0.0.1:port (0 picks a free port). */
    public static Server start(int port) throws Exception {
        Server server = new Server(port);
        server.reset();
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Servidor de prueba AYNI escuchando en " + server.endpoint());
        // The HTTP dispatcher thread keeps the process alive until it is killed.
    }

    public String endpoint() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/mobile.php";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Reloads the seed and forgets sessions, notifications, device tokens and applied mutations. */
    public synchronized void reset() {
        try {
            JSONObject seed = new JSONObject(Files.readString(seedPath, StandardCharsets.UTF_8));
            catalog = seed.getJSONObject("catalog");
            firebase = seed.optJSONObject("firebase");
            accounts.clear();
            JSONArray list = seed.getJSONArray("accounts");
            for (int i = 0; i < list.length(); i++) {
                JSONObject account = copy(list.getJSONObject(i));
                if (!account.has("active")) account.put("active", true);
                if (!account.has("rev")) account.put("rev", newRev());
                for (String key : new String[]{"permissions", "dog_ids", "schedule_dog_ids"}) {
                    if (account.optJSONArray(key) == null) account.put(key, new JSONArray());
                }
                accounts.put(key(account), account);
            }
            tables.clear();
            contents.clear();
            JSONObject seeded = seed.getJSONObject("tables");
            for (String table : TABLES) {
                Map<String, JSONObject> rows = new LinkedHashMap<>();
                JSONArray array = seeded.optJSONArray(table);
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject row = copy(array.getJSONObject(i));
                    if (!row.has("_rev")) row.put("_rev", newRev());
                    if ("documents".equals(table)) seedDocument(row);
                    rows.put(row.getString("id"), row);
                }
                tables.put(table, rows);
            }
            tokens.clear();
            notifications.clear();
            devices.clear();
            pushes.clear();
            applied.clear();
            googleSync = null;
        } catch (IOException | JSONException error) {
            throw new IllegalStateException("No se pudo cargar la semilla " + seedPath.toAbsolutePath() + ": " + error.getMessage(), error);
        }
    }

    /** Seed documents carry their content as plain text (or content_base64); it is kept as bytes. */
    private void seedDocument(JSONObject row) throws JSONException {
        byte[] bytes = row.has("content_base64")
                ? Base64.getDecoder().decode(row.getString("content_base64"))
                : str(row, "content").getBytes(StandardCharsets.UTF_8);
        row.remove("content");
        row.remove("content_base64");
        contents.put(row.getString("id"), bytes);
        row.put("file_size", bytes.length);
        if (str(row, "mime_type").isEmpty()) row.put("mime_type", OnlineActions.mimeOf(str(row, "original_name"), bytes));
        row.put("is_certificate", truthy(row.opt("is_certificate")) ? 1 : 0);
        row.put("family_visible", truthy(row.opt("family_visible")) ? 1 : 0);
        if (str(row, "publication_rev").isEmpty()) row.put("publication_rev", newRev());
        row.put("retired", 0);
    }

    /** A deep copy of the whole state, for tests to check what the server holds. */
    public synchronized JSONObject dump() {
        try {
            JSONObject data = new JSONObject();
            for (String table : TABLES) {
                JSONArray rows = new JSONArray();
                for (JSONObject row : tables.get(table).values()) {
                    JSONObject copy = copy(row);
                    if ("documents".equals(table)) {
                        byte[] bytes = contents.get(row.optString("id"));
                        copy.put("content_base64", bytes == null ? "" : Base64.getEncoder().encodeToString(bytes));
                    }
                    rows.put(copy);
                }
                data.put(table, rows);
            }
            JSONArray accountList = new JSONArray();
            for (JSONObject account : accounts.values()) accountList.put(copy(account));
            JSONObject sessions = new JSONObject();
            for (Map.Entry<String, JSONObject> entry : tokens.entrySet()) sessions.put(entry.getKey(), copy(entry.getValue()));
            JSONObject deviceTokens = new JSONObject();
            for (Map.Entry<String, JSONArray> entry : devices.entrySet()) deviceTokens.put(entry.getKey(), new JSONArray(entry.getValue().toString()));
            JSONObject mutationReplies = new JSONObject();
            for (Map.Entry<String, JSONObject> entry : applied.entrySet()) mutationReplies.put(entry.getKey(), copy(entry.getValue()));
            return new JSONObject()
                    .put("catalog", copy(catalog))
                    .put("firebase", firebase == null ? JSONObject.NULL : copy(firebase))
                    .put("accounts", accountList)
                    .put("tables", data)
                    .put("tokens", sessions)
                    .put("notifications", new JSONArray(notifications.toString()))
                    .put("device_tokens", deviceTokens)
                    .put("pushes", new JSONArray(pushes.toString()))
                    .put("mutations", mutationReplies)
                    .put("google_sync", googleSync == null ? JSONObject.NULL : copy(googleSync));
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            try {
                if (!"POST".equals(exchange.getRequestMethod())) throw new Failure(405, "Usa POST con un cuerpo JSON.");
                JSONObject body;
                try {
                    body = new JSONObject(new String(readBody(exchange.getRequestBody()), StandardCharsets.UTF_8));
                } catch (JSONException error) {
                    throw new Failure(400, "La solicitud no es un JSON válido.");
                }
                String header = exchange.getRequestHeaders().getFirst("Authorization");
                String token = header != null && header.regionMatches(true, 0, "Bearer ", 0, 7) ? header.substring(7).trim() : "";
                Object reply;
                synchronized (this) { reply = dispatch(body, token); }
                if (reply instanceof Binary binary) {
                    out = binary.bytes();
                    type = binary.mime();
                    exchange.getResponseHeaders().set("Content-Disposition",
                            "attachment; filename=\"" + binary.name().replaceAll("[^A-Za-z0-9._-]", "_") + "\"");
                } else {
                    out = reply.toString().getBytes(StandardCharsets.UTF_8);
                }
            } catch (Failure failure) {
                status = failure.status;
                out = error(failure.getMessage());
            } catch (Exception unexpected) {
                unexpected.printStackTrace();
                status = 500;
                out = error("Error interno del servidor de prueba.");
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            try (OutputStream stream = exchange.getResponseBody()) { stream.write(out); }
        } catch (IOException ignored) {
            // The client went away; nothing to answer.
        } finally {
            exchange.close();
        }
    }

    private static byte[] error(String message) {
        return ("{\"error\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int read;
        while ((read = in.read(buffer)) != -1) {
            if (out.size() + read > MAX_BODY) throw new Failure(413, "La solicitud supera el tamaño permitido.");
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private Object dispatch(JSONObject body, String token) throws Exception {
        String action = str(body, "action");
        if (action.isEmpty()) throw new Failure(400, "Falta la acción de la solicitud.");
        if ("login".equals(action)) return login(body);
        Actor actor = authenticate(token);
        switch (action) {
            case "logout": return logout(actor);
            case "snapshot": return snapshot(actor);
            case "mutate": return mutations.mutate(actor, body);
            default: return online.handle(actor, action, body);
        }
    }

    // ---------------------------------------------------------------- sessions

    private JSONObject login(JSONObject body) throws Exception {
        String type = str(body, "type"), email = str(body, "email").trim(), password = body.optString("password");
        JSONObject account = findAccount(type, email);
        if (account == null || !password.equals(account.optString("password"))) {
            throw new Failure(401, "Correo, contraseña o tipo de cuenta incorrectos.");
        }
        if (!account.optBoolean("active")) throw new Failure(401, "Esta cuenta no está activa. Comunícate con AYNI.");
        if (account.optBoolean("must_change_password")) {
            String fresh = body.optString("new_password");
            if (fresh.isEmpty()) {
                return new JSONObject().put("password_change_required", true)
                        .put("message", "Primer ingreso: crea una contraseña nueva de al menos 12 caracteres.");
            }
            if (fresh.length() < 12) throw new Failure(422, "La nueva contraseña debe tener al menos 12 caracteres.");
            if (!fresh.equals(body.optString("password_confirmation"))) throw new Failure(422, "La confirmación no coincide con la nueva contraseña.");
            if (fresh.equals(password)) throw new Failure(422, "La nueva contraseña debe ser diferente de la actual.");
            account.put("password", fresh).put("must_change_password", false).put("rev", newRev());
        }
        String token = HexFormat.of().formatHex(bytes(32));
        String expires = LocalDateTime.now(ZONE).plusDays(SESSION_DAYS).format(STAMP);
        tokens.put(token, new JSONObject().put("account", key(account)).put("created_at", now())
                .put("expires_at", expires).put("revoked", false));
        return new JSONObject().put("token", token).put("expires_at", expires).put("actor", actorJson(account));
    }

    JSONObject findAccount(String type, String email) {
        for (JSONObject account : accounts.values()) {
            if (account.optString("type").equals(type) && account.optString("email").equalsIgnoreCase(email)) return account;
        }
        return null;
    }

    private Actor authenticate(String token) throws Exception {
        JSONObject session = token.isEmpty() ? null : tokens.get(token);
        if (session == null) throw new Failure(401, "La sesión no es válida. Inicia sesión nuevamente.");
        JSONObject account = accounts.get(session.optString("account"));
        if (account == null) throw new Failure(401, "La sesión no es válida. Inicia sesión nuevamente.");
        // A deactivated account is told so (403), even though deactivation also ended its sessions.
        if (!account.optBoolean("active")) throw new Failure(403, "Tu cuenta está desactivada. Comunícate con AYNI.");
        if (session.optBoolean("revoked")) throw new Failure(401, "La sesión fue cerrada. Inicia sesión nuevamente.");
        if (LocalDateTime.parse(session.getString("expires_at"), STAMP).isBefore(LocalDateTime.now(ZONE))) {
            throw new Failure(401, "La sesión venció. Inicia sesión nuevamente.");
        }
        session.put("last_used_at", now());
        return new Actor(account, token);
    }

    private JSONObject logout(Actor actor) throws Exception {
        tokens.get(actor.token).put("revoked", true).put("revoked_at", now());
        // Device tokens registered through this session stop receiving pushes.
        JSONArray list = devices.get(actor.key());
        if (list != null) {
            JSONArray kept = new JSONArray();
            for (int i = 0; i < list.length(); i++) {
                if (!actor.token.equals(list.getJSONObject(i).optString("session"))) kept.put(list.getJSONObject(i));
            }
            devices.put(actor.key(), kept);
        }
        return new JSONObject().put("ok", true);
    }

    /** Ends every session of an account (used when it is deactivated). */
    void endSessions(String accountKey) throws JSONException {
        for (JSONObject session : tokens.values()) {
            if (accountKey.equals(session.optString("account")) && !session.optBoolean("revoked")) {
                session.put("revoked", true).put("revoked_at", now());
            }
        }
    }

    JSONObject actorJson(JSONObject account) throws JSONException {
        boolean family = "family".equals(account.optString("type"));
        return new JSONObject().put("id", account.optString("id")).put("type", account.optString("type"))
                .put("role", family ? "family" : account.optString("role"))
                .put("name", account.optString("full_name")).put("email", account.optString("email"))
                .put("permissions", new JSONArray(permissions(account))).put("full_access", fullAccess(account));
    }

    static String key(JSONObject account) { return account.optString("type") + ":" + account.optString("id"); }

    boolean fullAccess(JSONObject account) {
        return "staff".equals(account.optString("type"))
                && ("owner".equals(account.optString("role")) || account.optBoolean("full_access"));
    }

    /** Effective permissions: none for families, the whole catalogue with full access. */
    Set<String> permissions(JSONObject account) {
        Set<String> result = new LinkedHashSet<>();
        if (!"staff".equals(account.optString("type"))) return result;
        Set<String> granted = strings(account.optJSONArray("permissions"));
        for (Iterator<String> keys = catalog.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (fullAccess(account) || granted.contains(key)) result.add(key);
        }
        return result;
    }

    // ---------------------------------------------------------------- scoping

    /** The snapshot's scoping: whether the actor may see this row of this table. */
    boolean visible(Actor actor, String table, JSONObject row) {
        if ("documents".equals(table) && row.optInt("retired") == 1) return false;
        if (actor.family()) {
            String dog = "dogs".equals(table) ? row.optString("id") : str(row, "dog_id");
            if (!actor.dogIds().contains(dog)) return false;
            switch (table) {
                case "followups": return SHARED.contains(str(row, "share_status"));
                case "documents": return row.optInt("family_visible") == 1;
                case "diagnostics": return false;
                default: return true;
            }
        }
        return actor.can(permissionFor(table, row));
    }

    static String permissionFor(String table, JSONObject row) {
        switch (table) {
            case "events": return "agenda";
            case "documents": return "session".equals(str(row, "source_type")) ? "followups" : "dogs";
            default: return table;
        }
    }

    /** A row as the actor sees it: documents without content, computed and hidden fields applied. */
    JSONObject view(Actor actor, String table, JSONObject row) throws JSONException {
        JSONObject view;
        if ("documents".equals(table)) {
            view = new JSONObject();
            for (String key : DOCUMENT_FIELDS) if (row.has(key)) view.put(key, row.get(key));
            view.put("dog_name", dogName(str(row, "dog_id")));
        } else {
            view = copy(row);
        }
        switch (table) {
            case "dogs":
                if (actor.family()) view.put("can_request_schedule", actor.scheduleIds().contains(row.optString("id")) ? 1 : 0);
                break;
            case "processes":
                int completed = 0;
                for (JSONObject event : tables.get("events").values()) {
                    if (row.optString("id").equals(str(event, "process_id")) && "completed".equals(str(event, "status"))) completed++;
                }
                view.put("completed_sessions", completed);
                if (!actor.admin()) for (String key : PAYMENT) view.remove(key);
                break;
            case "followups":
                if (actor.family()) view.remove("observations");
                break;
            case "diagnostics":
                JSONObject process = tables.get("processes").get(str(row, "linked_process_id"));
                if (process != null) view.put("process_status", str(process, "status"));
                break;
            default:
                break;
        }
        return view;
    }

    private JSONObject snapshot(Actor actor) throws JSONException {
        JSONObject data = new JSONObject();
        for (String table : TABLES) {
            JSONArray rows = new JSONArray();
            for (JSONObject row : tables.get(table).values()) if (visible(actor, table, row)) rows.put(view(actor, table, row));
            data.put(table, rows);
        }
        return new JSONObject().put("data", data).put("actor", actorJson(actor.account)).put("server_time", now());
    }

    String dogName(String dogId) {
        JSONObject dog = tables.get("dogs").get(dogId);
        return dog == null ? "" : str(dog, "dog_name");
    }

    // ---------------------------------------------------------------- notifications

    /**
     * Adds a notification for every active account of the given type (staff or family) that can
     * see the record, except the one acting, and queues a push for each of its device tokens.
     */
    void notifyViewers(Actor by, String table, JSONObject row, String type, String title) throws JSONException {
        for (JSONObject account : accounts.values()) {
            if (!account.optBoolean("active") || !type.equals(account.optString("type")) || key(account).equals(by.key())) continue;
            if (!visible(new Actor(account, null), table, row)) continue;
            JSONObject item = new JSONObject().put("id", "n-" + (++serial)).put("account", key(account))
                    .put("title", title).put("created_at", now()).put("read_at", JSONObject.NULL).put("kind", table)
                    .put("record_id", row.optString("id"))
                    .put("source_type", "documents".equals(table) ? str(row, "source_type") : "");
            notifications.add(item);
            JSONArray list = devices.get(key(account));
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject device = list.getJSONObject(i);
                pushes.add(new JSONObject().put("notification_id", item.getString("id")).put("account", key(account))
                        .put("platform", device.optString("platform")).put("device_token", device.optString("device_token"))
                        .put("created_at", now()));
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    String newRev() { return "r" + (++serial) + "-" + HexFormat.of().formatHex(bytes(4)); }

    String newId() { return java.util.UUID.randomUUID().toString(); }

    private byte[] bytes(int count) {
        byte[] value = new byte[count];
        random.nextBytes(value);
        return value;
    }

    static String now() { return LocalDateTime.now(ZONE).format(STAMP); }

    static String today() { return LocalDate.now(ZONE).toString(); }

    /** The value as text; missing and JSON null give "" (Android's optString would give "null"). */
    static String str(JSONObject object, String key) {
        Object value = object == null ? null : object.opt(key);
        return value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
    }

    /** true, a non-zero number, or the text "1"/"true"/"yes"/"on". */
    static boolean truthy(Object value) {
        if (value instanceof Boolean bool) return bool;
        if (value instanceof Number number) return number.doubleValue() != 0;
        return value instanceof String text && List.of("1", "true", "yes", "on", "si", "sí").contains(text.trim().toLowerCase());
    }

    /** "yyyy-MM-dd HH:mm[:ss]" (or with a T) as "yyyy-MM-dd HH:mm:ss"; null when not a valid time. */
    static String dateTime(String value) {
        String text = value == null ? "" : value.trim().replace('T', ' ');
        if (text.length() == 16) text += ":00";
        if (text.length() != 19) return null;
        try {
            return LocalDateTime.parse(text, STAMP).format(STAMP);
        } catch (DateTimeParseException error) {
            return null;
        }
    }

    /** "yyyy-MM-dd", or null when not a valid date. */
    static String date(String value) {
        try {
            return LocalDate.parse(value == null ? "" : value.trim()).toString();
        } catch (DateTimeParseException error) {
            return null;
        }
    }

    static Set<String> strings(JSONArray array) {
        Set<String> result = new LinkedHashSet<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            Object value = array.opt(i);
            if (value != null && value != JSONObject.NULL && !String.valueOf(value).isEmpty()) result.add(String.valueOf(value));
        }
        return result;
    }

    static JSONObject copy(JSONObject object) throws JSONException { return new JSONObject(object.toString()); }

    static String digits(String value) { return value == null ? "" : value.replaceAll("[^0-9]", ""); }
}
