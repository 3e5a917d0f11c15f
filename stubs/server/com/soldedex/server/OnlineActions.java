/*
 * Stand-in for the AYNI business server, for local runs and tests only: the app's online actions
 * (documents and certificates, users, profile, process decisions, diagnostic integration, agenda
 * contact, notifications, push registration, Google Calendar), on the same in-memory data and with
 * the same scoping as the snapshot.
 */
package com.soldedex.server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.soldedex.server.Server.Actor;
import com.soldedex.server.Server.Binary;
import com.soldedex.server.Server.Failure;

import static com.soldedex.server.Server.copy;
import static com.soldedex.server.Server.digits;
import static com.soldedex.server.Server.now;
import static com.soldedex.server.Server.str;
import static com.soldedex.server.Server.strings;
import static com.soldedex.server.Server.truthy;

final class OnlineActions {
    private static final int MAX_UPLOAD = 8 * 1024 * 1024;
    private static final String NOT_AVAILABLE = "Archivo no disponible.";
    private static final Locale SPANISH = new Locale("es", "CO");
    private final Server s;

    OnlineActions(Server server) { this.s = server; }

    Object handle(Actor actor, String action, JSONObject body) throws Exception {
        switch (action) {
            case "download": return download(actor, body);
            case "upload": return upload(actor, body);
            case "certificates": return certificates(actor, body);
            case "publish": return publish(actor, body);
            case "users": return users(actor, body);
            case "profile": return profile(actor, body);
            case "process_decision": return processDecision(actor, body);
            case "integrate": return integrate(actor, body);
            case "agenda_contact": return agendaContact(actor, body);
            case "notifications": return notifications(actor);
            case "notification_read": return notificationRead(actor, body);
            case "push_config": return pushConfig();
            case "push_register": return pushRegister(actor, body);
            case "push_unregister": return pushUnregister(actor);
            case "google_sync": return googleSync(actor);
            default: throw new Failure(400, "Acción no reconocida: " + action + ".");
        }
    }

    // ---------------------------------------------------------------- documents

    /** The document row named by {id, source_type} that the actor may see, or 404. */
    private JSONObject visibleDocument(Actor actor, JSONObject body) {
        JSONObject document = s.tables.get("documents").get(str(body, "id"));
        if (document == null || !str(document, "source_type").equals(str(body, "source_type"))
                || !s.visible(actor, "documents", document)) throw new Failure(404, NOT_AVAILABLE);
        return document;
    }

    private Binary download(Actor actor, JSONObject body) {
        JSONObject document = visibleDocument(actor, body);
        byte[] bytes = s.contents.getOrDefault(document.optString("id"), new byte[0]);
        return new Binary(bytes, document.optString("mime_type", "application/octet-stream"), document.optString("original_name", "archivo"));
    }

    /** Stores a document under a dog (source dog) or under a followup and its dog (source session). */
    private JSONObject upload(Actor actor, JSONObject body) throws Exception {
        String id = str(body, "id"), source = str(body, "source_type"), parent = str(body, "parent_id");
        boolean certificate = truthy(body.opt("is_certificate"));
        String name = str(body, "original_name").replaceAll(".*[/\\\\]", "").trim();
        if (name.isEmpty()) name = "archivo";
        if (name.length() > 180) name = name.substring(name.length() - 180);
        if (!List.of("dog", "session").contains(source)) throw new Failure(422, "El origen del archivo no es válido.");
        String dogId, followupId = "";
        if ("dog".equals(source)) {
            JSONObject dog = s.tables.get("dogs").get(parent);
            if (dog == null || !s.visible(actor, "dogs", dog)) throw new Failure(404, "La hoja de vida no está disponible para tu cuenta.");
            if (!actor.family() && !actor.can("dogs")) throw new Failure(403, "Tu cuenta no tiene permiso para subir archivos a hojas de vida.");
            if (certificate && !(actor.admin() && actor.can("dogs"))) {
                throw new Failure(403, "Solo la propietaria o un administrador con hojas de vida puede subir certificados.");
            }
            dogId = parent;
        } else {
            if (actor.family()) throw new Failure(403, "Las evidencias de seguimiento las adjunta el equipo de AYNI.");
            if (!actor.can("followups")) throw new Failure(403, "Tu cuenta no tiene permiso para adjuntar evidencias de seguimiento.");
            JSONObject followup = s.tables.get("followups").get(parent);
            if (followup == null) throw new Failure(404, "El seguimiento no está disponible.");
            if (certificate) throw new Failure(422, "Los certificados se suben a la hoja de vida del perro.");
            dogId = str(followup, "dog_id");
            followupId = parent;
        }
        if (id.isEmpty()) throw new Failure(422, "El archivo no tiene identificador.");
        if (s.tables.get("documents").containsKey(id)) throw new Failure(409, "Ya existe un archivo con ese identificador.");
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(str(body, "content").replaceAll("\\s", ""));
        } catch (IllegalArgumentException error) {
            throw new Failure(422, "El contenido del archivo no es válido.");
        }
        if (bytes.length == 0) throw new Failure(422, "El archivo está vacío.");
        if (bytes.length > MAX_UPLOAD) throw new Failure(422, "El archivo supera el límite de 8 MB.");
        String mime = mimeOf(name, bytes);
        if (certificate && !"application/pdf".equals(mime)) throw new Failure(422, "El certificado debe ser un archivo PDF.");
        // A family's own file and a certificate are visible to the dog's families; staff files
        // stay private until published.
        boolean visible = actor.family() || certificate;
        JSONObject row = new JSONObject().put("id", id).put("source_type", source).put("dog_id", dogId)
                .put("original_name", name).put("mime_type", mime).put("file_size", bytes.length)
                .put("is_certificate", certificate ? 1 : 0).put("family_visible", visible ? 1 : 0)
                .put("publication_rev", s.newRev()).put("_rev", s.newRev()).put("created_at", now())
                .put("uploaded_by", actor.key()).put("retired", 0);
        if (!followupId.isEmpty()) row.put("followup_id", followupId);
        s.tables.get("documents").put(id, row);
        s.contents.put(id, bytes);
        if (visible) s.notifyViewers(actor, "documents", row, "family", "Nuevo documento de " + s.dogName(dogId) + ": " + name);
        return new JSONObject().put("ok", true).put("id", id).put("source_type", source).put("rev", row.getString("_rev"))
                .put("record", s.view(actor, "documents", row));
    }

    /** {dog_id}: the dog's certificates; subaction delete / retire_document removes a file from every view. */
    private JSONObject certificates(Actor actor, JSONObject body) throws Exception {
        String subaction = str(body, "subaction");
        if (subaction.isEmpty()) {
            JSONArray items = new JSONArray();
            for (JSONObject document : s.tables.get("documents").values()) {
                if (document.optInt("is_certificate") == 1 && str(body, "dog_id").equals(str(document, "dog_id"))
                        && s.visible(actor, "documents", document)) items.put(s.view(actor, "documents", document));
            }
            return new JSONObject().put("items", items);
        }
        if (!List.of("delete", "retire_document").contains(subaction)) throw new Failure(422, "Subacción de documentos no reconocida.");
        if (!truthy(body.opt("confirm_delete"))) throw new Failure(422, "Confirma la eliminación del archivo.");
        if (!actor.admin()) throw new Failure(403, "Solo la propietaria o un administrador puede eliminar archivos.");
        JSONObject document = s.tables.get("documents").get(str(body, "id"));
        if (document == null || document.optInt("retired") == 1 || !str(document, "source_type").equals(str(body, "source_type"))) {
            throw new Failure(404, NOT_AVAILABLE);
        }
        if (!actor.can(Server.permissionFor("documents", document))) throw new Failure(403, "Tu cuenta no tiene permiso sobre el origen de este archivo.");
        if ("delete".equals(subaction) && document.optInt("is_certificate") != 1) {
            throw new Failure(422, "Este archivo no es un certificado; retíralo como documento.");
        }
        // The server keeps the file, flagged, out of every view and download.
        document.put("retired", 1).put("retired_at", now()).put("retired_by", actor.key()).put("retired_as", subaction)
                .put("_rev", s.newRev());
        return new JSONObject().put("ok", true).put("id", document.getString("id"));
    }

    /** Family visibility and the certificate flag, checked against publication_rev. */
    private JSONObject publish(Actor actor, JSONObject body) throws Exception {
        if (!actor.admin()) throw new Failure(403, "Solo la propietaria o un administrador puede cambiar la visibilidad de un archivo.");
        JSONObject document = visibleDocument(actor, body);
        if (!str(body, "base").equals(str(document, "publication_rev"))) {
            throw new Failure(409, "La visibilidad del archivo cambió en el servidor. Sincroniza y vuelve a intentarlo.");
        }
        boolean visible = truthy(body.opt("family_visible")), certificate = truthy(body.opt("is_certificate"));
        if (certificate && "session".equals(str(document, "source_type"))) throw new Failure(422, "Solo los archivos de la hoja de vida pueden ser certificados.");
        boolean wasVisible = document.optInt("family_visible") == 1;
        document.put("family_visible", visible ? 1 : 0).put("is_certificate", certificate ? 1 : 0)
                .put("publication_rev", s.newRev()).put("_rev", s.newRev()).put("published_at", now());
        if (visible && !wasVisible) {
            s.notifyViewers(actor, "documents", document, "family",
                    "Nuevo documento de " + s.dogName(str(document, "dog_id")) + ": " + str(document, "original_name"));
        }
        return new JSONObject().put("ok", true).put("publication_rev", document.getString("publication_rev"))
                .put("rev", document.getString("_rev")).put("record", s.view(actor, "documents", document));
    }

    // ---------------------------------------------------------------- users and profile

    private JSONObject users(Actor actor, JSONObject body) throws Exception {
        switch (str(body, "subaction")) {
            case "list": {
                if (!actor.can("team_users") && !actor.can("family_users")) throw new Failure(403, "Tu cuenta no tiene permiso para administrar usuarios.");
                JSONArray team = new JSONArray(), families = new JSONArray();
                for (JSONObject account : s.accounts.values()) {
                    if ("staff".equals(account.optString("type")) && actor.can("team_users")) team.put(staffRow(actor, account));
                    if ("family".equals(account.optString("type")) && actor.can("family_users")) families.put(familyRow(account));
                }
                return new JSONObject().put("team", team).put("families", families).put("catalog", copy(s.catalog));
            }
            case "save_staff": return saveStaff(actor, str(body, "id"), str(body, "base"), data(body));
            case "save_family": return saveFamily(actor, str(body, "id"), str(body, "base"), data(body));
            default: throw new Failure(422, "Subacción de usuarios no reconocida.");
        }
    }

    private static JSONObject data(JSONObject body) {
        JSONObject data = body.optJSONObject("data");
        if (data == null) throw new Failure(422, "Faltan los datos de la cuenta.");
        return data;
    }

    private JSONObject staffRow(Actor actor, JSONObject account) throws JSONException {
        boolean full = s.fullAccess(account);
        return new JSONObject().put("id", account.optString("id")).put("full_name", account.optString("full_name"))
                .put("email", account.optString("email")).put("active", account.optBoolean("active") ? 1 : 0)
                .put("role", account.optString("role"))
                .put("permissions_json", full ? JSONObject.NULL : new JSONArray(strings(account.optJSONArray("permissions"))).toString())
                .put("effective_permissions", new JSONArray(s.permissions(account))).put("full_access", full)
                .put("can_manage", canManage(actor, account)).put("rev", account.optString("rev"));
    }

    private static JSONObject familyRow(JSONObject account) throws JSONException {
        return new JSONObject().put("id", account.optString("id")).put("full_name", account.optString("full_name"))
                .put("email", account.optString("email")).put("phone", str(account, "phone"))
                .put("active", account.optBoolean("active") ? 1 : 0)
                .put("dog_ids", new JSONArray(strings(account.optJSONArray("dog_ids"))))
                .put("schedule_dog_ids", new JSONArray(strings(account.optJSONArray("schedule_dog_ids"))))
                .put("rev", account.optString("rev"));
    }

    /** False for the owner and for accounts holding a permission (or full access) the caller lacks. */
    private boolean canManage(Actor actor, JSONObject account) {
        if ("owner".equals(account.optString("role"))) return false;
        if (s.fullAccess(account) && !actor.fullAccess()) return false;
        for (String permission : s.permissions(account)) if (!actor.can(permission)) return false;
        return true;
    }

    private JSONObject saveStaff(Actor actor, String id, String base, JSONObject data) throws Exception {
        if (!actor.can("team_users")) throw new Failure(403, "Tu cuenta no tiene permiso para administrar el equipo.");
        String role = str(data, "role");
        boolean full = truthy(data.opt("full_access"));
        if (!List.of("administrator", "educator", "assistant").contains(role)) throw new Failure(422, "El rol no es válido.");
        if (full && !"administrator".equals(role)) throw new Failure(422, "El acceso completo solo se concede al rol Administrador.");
        if (full && !actor.fullAccess()) throw new Failure(403, "Solo una cuenta con acceso completo puede conceder acceso completo.");
        Set<String> granted = full ? Set.of() : strings(data.optJSONArray("permissions"));
        for (String permission : granted) {
            if (!s.catalog.has(permission)) throw new Failure(422, "Permiso desconocido: " + permission + ".");
            if (!actor.can(permission)) throw new Failure(403, "No puedes conceder permisos que tu cuenta no tiene.");
        }
        JSONObject account = prepare(actor, "staff", id, base, data);
        if (!id.isEmpty() && !canManage(actor, account)) {
            throw new Failure(403, "No puedes modificar una cuenta propietaria o con permisos superiores a los tuyos.");
        }
        account.put("role", role).put("full_access", full).put("permissions", new JSONArray(granted));
        return store(account, data);
    }

    private JSONObject saveFamily(Actor actor, String id, String base, JSONObject data) throws Exception {
        if (!actor.can("family_users")) throw new Failure(403, "Tu cuenta no tiene permiso para administrar cuentas familiares.");
        JSONObject account = prepare(actor, "family", id, base, data);
        account.put("phone", str(data, "phone").trim());
        Set<String> dogs = strings(data.optJSONArray("dog_ids"));
        Set<String> schedule = strings(data.optJSONArray("schedule_dog_ids"));
        schedule.retainAll(dogs);
        if (actor.can("dogs")) {
            for (String dog : dogs) if (!s.tables.get("dogs").containsKey(dog)) throw new Failure(422, "El perro " + dog + " no existe.");
            account.put("dog_ids", new JSONArray(dogs)).put("schedule_dog_ids", new JSONArray(schedule));
        } else if (id.isEmpty() && !dogs.isEmpty()) {
            // Without dogs the caller cannot see the dogs, so it cannot grant them; on update the links stay.
            throw new Failure(403, "Vincular perros requiere el permiso de hojas de vida.");
        }
        return store(account, data);
    }

    /** Shared checks of save_staff and save_family; returns the account to fill (new or a copy). */
    private JSONObject prepare(Actor actor, String type, String id, String base, JSONObject data) throws Exception {
        String name = str(data, "full_name").trim(), email = str(data, "email").trim().toLowerCase(Locale.ROOT);
        String password = str(data, "password");
        if (name.isEmpty() || !email.matches("[^@\\s]+@[^@\\s]+")) throw new Failure(422, "Escribe un nombre y un correo válidos.");
        JSONObject same = s.findAccount(type, email);
        if (same != null && !same.optString("id").equals(id)) throw new Failure(422, "Ya existe otra cuenta con ese correo.");
        JSONObject account;
        if (id.isEmpty()) {
            if (password.length() < 12) throw new Failure(422, "La contraseña inicial debe tener al menos 12 caracteres.");
            account = new JSONObject().put("id", ("staff".equals(type) ? "u-" : "f-") + s.newId().substring(0, 8)).put("type", type)
                    .put("created_at", now()).put("created_by", actor.key())
                    .put("permissions", new JSONArray()).put("dog_ids", new JSONArray()).put("schedule_dog_ids", new JSONArray());
            if ("family".equals(type)) account.put("role", "family");
        } else {
            JSONObject stored = s.accounts.get(type + ":" + id);
            if (stored == null) throw new Failure(404, "La cuenta no existe.");
            if (id.equals(actor.id()) && type.equals(actor.account.optString("type"))) {
                throw new Failure(403, "Tu propia cuenta se administra desde Mi cuenta.");
            }
            if (!base.equals(stored.optString("rev"))) throw new Failure(409, "La cuenta cambió en el servidor. Actualiza la lista y vuelve a intentarlo.");
            if (!password.isEmpty() && password.length() < 12) throw new Failure(422, "La nueva contraseña debe tener al menos 12 caracteres.");
            account = copy(stored);
        }
        account.put("full_name", name).put("email", email);
        // A password set by someone else is an initial password: it must be changed at the next login.
        if (!password.isEmpty()) account.put("password", password).put("must_change_password", true);
        return account;
    }

    private JSONObject store(JSONObject account, JSONObject data) throws Exception {
        boolean active = !data.has("active") || truthy(data.opt("active"));
        account.put("active", active).put("rev", s.newRev()).put("updated_at", now());
        s.accounts.put(Server.key(account), account);
        if (!active) s.endSessions(Server.key(account));
        return new JSONObject().put("ok", true).put("id", account.getString("id")).put("rev", account.getString("rev"));
    }

    private JSONObject profile(Actor actor, JSONObject body) throws Exception {
        JSONObject data = data(body);
        JSONObject account = actor.account;
        if (!str(data, "current_password").equals(account.optString("password"))) throw new Failure(422, "La contraseña actual no es correcta.");
        String name = str(data, "full_name").trim(), email = str(data, "email").trim().toLowerCase(Locale.ROOT);
        String password = str(data, "new_password");
        if (name.isEmpty() || !email.matches("[^@\\s]+@[^@\\s]+")) throw new Failure(422, "Escribe un nombre y un correo válidos.");
        JSONObject same = s.findAccount(account.optString("type"), email);
        if (same != null && same != account) throw new Failure(422, "Ya existe otra cuenta con ese correo.");
        if (!password.isEmpty() && password.length() < 12) throw new Failure(422, "La nueva contraseña debe tener al menos 12 caracteres.");
        account.put("full_name", name).put("email", email).put("rev", s.newRev()).put("updated_at", now());
        if (!password.isEmpty()) account.put("password", password).put("must_change_password", false);
        return new JSONObject().put("ok", true).put("actor", s.actorJson(account));
    }

    // ---------------------------------------------------------------- processes and diagnostics

    private JSONObject processDecision(Actor actor, JSONObject body) throws Exception {
        if (!(actor.admin() && actor.can("processes"))) {
            throw new Failure(403, "Solo la propietaria o un administrador con procesos decide el estado de un proceso.");
        }
        JSONObject process = s.tables.get("processes").get(str(body, "id"));
        if (process == null) throw new Failure(404, "El proceso no existe.");
        if (!str(body, "base").equals(process.optString("_rev"))) throw new Failure(409, "El proceso cambió en el servidor. Sincroniza y vuelve a intentarlo.");
        String status = str(body, "status");
        if (!List.of("planned", "active", "paused", "completed", "cancelled").contains(status)) throw new Failure(422, "El estado del proceso no es válido.");
        String date = "";
        if ("completed".equals(status)) {
            date = Server.date(str(body, "completion_date"));
            if (date == null) throw new Failure(422, "Indica una fecha de culminación válida.");
        }
        process.put("status", status).put("completion_date", date).put("completion_notes", str(body, "completion_notes").trim())
                .put("decided_at", now()).put("decided_by", actor.key()).put("_rev", s.newRev()).put("updated_at", now());
        return new JSONObject().put("ok", true).put("rev", process.getString("_rev")).put("record", s.view(actor, "processes", process));
    }

    /** Starts the case's educational process, creating the dog and/or the plan when not chosen. */
    private JSONObject integrate(Actor actor, JSONObject body) throws Exception {
        if (!actor.can("diagnostics") || !actor.can("dogs") || !actor.can("processes")) {
            throw new Failure(403, "Integrar el caso requiere permisos de prediagnósticos, hojas de vida y procesos.");
        }
        JSONObject diagnostic = s.tables.get("diagnostics").get(str(body, "id"));
        if (diagnostic == null) throw new Failure(404, "El prediagnóstico no existe.");
        if (!str(diagnostic, "linked_process_id").isEmpty()) throw new Failure(409, "Este caso ya está vinculado a un proceso educativo.");
        Map<String, JSONObject> dogs = s.tables.get("dogs"), processes = s.tables.get("processes");
        String dogId = str(body, "dog_id"), processId = str(body, "process_id");
        String route = str(body, "route_name").trim();
        if (route.isEmpty()) route = str(diagnostic, "suggested_route");
        if (route.isEmpty()) throw new Failure(422, "Selecciona la ruta educativa.");
        if (!processId.isEmpty()) {
            JSONObject process = processes.get(processId);
            if (process == null) throw new Failure(422, "El proceso seleccionado no existe.");
            if (dogId.isEmpty()) dogId = str(process, "dog_id");
            if (!dogId.equals(str(process, "dog_id"))) throw new Failure(422, "El proceso elegido no corresponde al perro seleccionado.");
        }
        if (!dogId.isEmpty() && !dogs.containsKey(dogId)) throw new Failure(422, "El perro seleccionado no existe.");
        JSONObject request = json(str(diagnostic, "request_json"));
        if (dogId.isEmpty()) {
            if (str(diagnostic, "dog_name").isEmpty() || str(diagnostic, "guardian_name").isEmpty()) {
                throw new Failure(422, "El caso no tiene nombre del perro o responsable; selecciona una hoja de vida.");
            }
            JSONObject match = contactMatch(diagnostic);
            if (match != null && !truthy(body.opt("confirm_contact"))) {
                throw new Failure(422, "Ya existe una hoja de vida con el mismo contacto (" + str(match, "dog_name") + " · "
                        + str(match, "guardian_name") + "). Selecciónala o confirma que es otro perro.");
            }
        }
        Integer total = Mutations.integer(str(body, "total_sessions"));
        String plan = str(body, "plan_name").trim();
        if (processId.isEmpty()) {
            if (plan.isEmpty()) throw new Failure(422, "Escribe el nombre del plan.");
            if (total == null || total < 1 || total > 99) throw new Failure(422, "El plan admite entre 1 y 99 clases.");
        }
        if (dogId.isEmpty()) {
            JSONObject dog = new JSONObject().put("id", s.newId()).put("dog_name", str(diagnostic, "dog_name"))
                    .put("guardian_name", str(diagnostic, "guardian_name")).put("guardian_phone", str(diagnostic, "phone"))
                    .put("guardian_email", str(diagnostic, "email")).put("city", str(diagnostic, "city"))
                    .put("breed", str(diagnostic, "breed")).put("sex", str(request, "dogSex")).put("neutered", str(request, "neutered"))
                    .put("origin", str(request, "origin")).put("health_notes", str(request, "healthNotes"))
                    .put("behavior_notes", str(request, "context")).put("family_goals", str(request, "desiredGoal"))
                    .put("status", "active").put("diagnostic_id", diagnostic.getString("id"))
                    .put("created_at", now()).put("created_by", actor.key()).put("_rev", s.newRev()).put("updated_at", now());
            dogs.put(dog.getString("id"), dog);
            dogId = dog.getString("id");
        }
        if (processId.isEmpty()) {
            JSONObject process = new JSONObject().put("id", s.newId()).put("dog_id", dogId).put("plan_name", plan)
                    .put("route_name", route).put("total_sessions", total).put("status", "active").put("started_on", Server.today())
                    .put("goals", str(request, "desiredGoal")).put("diagnostic_id", diagnostic.getString("id"))
                    .put("created_at", now()).put("created_by", actor.key()).put("_rev", s.newRev()).put("updated_at", now());
            processes.put(process.getString("id"), process);
            processId = process.getString("id");
        }
        diagnostic.put("status", "in_process").put("linked_process_id", processId).put("linked_dog_id", dogId)
                .put("chosen_route", route).put("process_status", str(processes.get(processId), "status"))
                .put("_rev", s.newRev()).put("updated_at", now());
        return new JSONObject().put("ok", true).put("dog_id", dogId).put("process_id", processId)
                .put("record", s.view(actor, "diagnostics", diagnostic));
    }

    /** An existing dog whose guardian has the case's phone or email. */
    private JSONObject contactMatch(JSONObject diagnostic) {
        String phone = digits(str(diagnostic, "phone")), email = str(diagnostic, "email").trim();
        for (JSONObject dog : s.tables.get("dogs").values()) {
            if ((!phone.isEmpty() && phone.equals(digits(str(dog, "guardian_phone"))))
                    || (!email.isEmpty() && email.equalsIgnoreCase(str(dog, "guardian_email").trim()))) return dog;
        }
        return null;
    }

    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException error) {
            return new JSONObject();
        }
    }

    // ---------------------------------------------------------------- agenda

    /** The saved schedule as a message for the requester, once the app's times match the stored ones. */
    private JSONObject agendaContact(Actor actor, JSONObject body) throws Exception {
        if (!actor.can("agenda")) throw new Failure(403, "Tu cuenta no tiene permiso para la agenda.");
        JSONObject event = s.tables.get("events").get(str(body, "id"));
        if (event == null || !s.visible(actor, "events", event)) throw new Failure(404, "La actividad no existe.");
        String start = Server.dateTime(str(event, "start_at")), end = Server.dateTime(str(event, "end_at"));
        if (start == null || !start.equals(Server.dateTime(str(body, "expected_start_at")))
                || end == null || !end.equals(Server.dateTime(str(body, "expected_end_at")))) {
            throw new Failure(409, "El horario guardado cambió. Sincroniza y revisa la agenda antes de comunicarlo.");
        }
        JSONObject dog = s.tables.get("dogs").get(str(event, "dog_id"));
        String phone = str(event, "requester_phone").trim();
        if (phone.isEmpty() && dog != null) phone = str(dog, "guardian_phone").trim();
        String email = str(event, "requester_email").trim();
        if (email.isEmpty() && dog != null) email = str(dog, "guardian_email").trim();
        String person = str(event, "requester_name");
        if (person.isEmpty() && dog != null) person = str(dog, "guardian_name");
        String dogName = str(event, "requester_dog_name");
        if (dogName.isEmpty() && dog != null) dogName = str(dog, "dog_name");
        String message = message(event, person, dogName, start, end);
        String number = digits(phone);
        if (number.length() == 10) number = "57" + number;
        String url = number.isEmpty() ? "" : "https://wa.me/" + number + "?text="
                + URLEncoder.encode(message, StandardCharsets.UTF_8).replace("+", "%20");
        return new JSONObject().put("message", message).put("phone", phone).put("url", url)
                .put("mail_status", email.isEmpty() ? "Correo: no hay un correo de contacto registrado."
                        : "Correo: el servidor de prueba no envía correos; el aviso iría a " + email + ".")
                .put("whatsapp_status", number.isEmpty() ? "WhatsApp: no hay un celular de contacto."
                        : "WhatsApp: abre el chat con +" + number + " para enviar el mensaje.");
    }

    private static String message(JSONObject event, String person, String dog, String start, String end) {
        LocalDateTime from = LocalDateTime.parse(start, Server.STAMP), to = LocalDateTime.parse(end, Server.STAMP);
        String day = from.getDayOfWeek().getDisplayName(TextStyle.FULL, SPANISH) + " " + from.getDayOfMonth() + " de "
                + from.getMonth().getDisplayName(TextStyle.FULL, SPANISH) + " de " + from.getYear();
        String hours = String.format(Locale.ROOT, "de %02d:%02d a %02d:%02d", from.getHour(), from.getMinute(), to.getHour(), to.getMinute());
        String place = str(event, "location").isEmpty() ? "" : " en " + str(event, "location");
        String greeting = "Hola" + (person.isEmpty() ? "" : " " + person) + ". ";
        String text;
        switch (str(event, "status")) {
            case "confirmed": text = "AYNI confirma la clase de " + dog + " el " + day + " " + hours + place + "."; break;
            case "pending": text = "AYNI propone un nuevo horario para " + dog + ": " + day + " " + hours + place + ". Responde este mensaje para confirmarlo."; break;
            case "cancelled": text = "AYNI no puede atender la solicitud de " + dog + " para el " + day + " " + hours + "."; break;
            case "completed": text = "La actividad de " + dog + " del " + day + " quedó registrada como realizada."; break;
            default: text = "AYNI recibió la solicitud de " + dog + " para el " + day + " " + hours + place + "; pronto te confirmaremos.";
        }
        String note = str(event, "change_note").trim();
        return greeting + text + (note.isEmpty() ? "" : " Nota: " + note);
    }

    // ---------------------------------------------------------------- notifications and push

    private JSONObject notifications(Actor actor) throws Exception {
        JSONArray items = new JSONArray();
        for (int i = s.notifications.size() - 1; i >= 0; i--) {
            JSONObject item = s.notifications.get(i);
            if (actor.key().equals(item.optString("account"))) items.put(item(item));
        }
        return new JSONObject().put("items", items);
    }

    private static JSONObject item(JSONObject stored) throws JSONException {
        JSONObject item = copy(stored);
        item.remove("account");
        return item;
    }

    private JSONObject notificationRead(Actor actor, JSONObject body) throws Exception {
        for (JSONObject item : s.notifications) {
            if (item.optString("id").equals(str(body, "id")) && actor.key().equals(item.optString("account"))) {
                if (item.isNull("read_at")) item.put("read_at", now());
                return new JSONObject().put("ok", true).put("item", item(item));
            }
        }
        throw new Failure(404, "La novedad no existe para esta cuenta.");
    }

    private JSONObject pushConfig() throws JSONException {
        boolean enabled = s.firebase != null;
        for (String key : new String[]{"app_id", "api_key", "project_id", "sender_id"}) enabled &= !str(s.firebase, key).isEmpty();
        JSONObject reply = new JSONObject().put("enabled", enabled);
        if (enabled) reply.put("firebase", copy(s.firebase));
        return reply;
    }

    private JSONObject pushRegister(Actor actor, JSONObject body) throws Exception {
        String token = str(body, "device_token").trim(), platform = str(body, "platform").trim();
        if (platform.isEmpty()) platform = "android";
        if (token.isEmpty()) throw new Failure(422, "Falta el token del dispositivo.");
        if (!List.of("android", "ios").contains(platform)) throw new Failure(422, "Plataforma de avisos no admitida.");
        // A device token belongs to one account at a time.
        for (Map.Entry<String, JSONArray> entry : s.devices.entrySet()) entry.setValue(without(entry.getValue(), token));
        JSONArray list = s.devices.getOrDefault(actor.key(), new JSONArray());
        list.put(new JSONObject().put("platform", platform).put("device_token", token).put("registered_at", now())
                .put("session", actor.token));
        s.devices.put(actor.key(), list);
        return new JSONObject().put("ok", true).put("registered", true);
    }

    private static JSONArray without(JSONArray list, String token) throws JSONException {
        JSONArray kept = new JSONArray();
        for (int i = 0; i < list.length(); i++) if (!token.equals(list.getJSONObject(i).optString("device_token"))) kept.put(list.get(i));
        return kept;
    }

    private JSONObject pushUnregister(Actor actor) throws JSONException {
        JSONArray removed = s.devices.remove(actor.key());
        return new JSONObject().put("ok", true).put("removed", removed == null ? 0 : removed.length());
    }

    // ---------------------------------------------------------------- Google Calendar

    /**
     * Google Calendar can't be reached here: the stand-in counts the agenda events it would send,
     * those with valid times that are agreed or held (pending, confirmed, completed, no_show);
     * cancelled events and requests not yet decided (requested, rescheduled) are left out.
     */
    private JSONObject googleSync(Actor actor) throws Exception {
        if (!actor.can("platform_settings")) throw new Failure(403, "Sincronizar Google Calendar requiere el permiso de configuración de la plataforma.");
        List<String> sent = new ArrayList<>();
        for (JSONObject event : s.tables.get("events").values()) {
            if (Server.dateTime(str(event, "start_at")) != null && Server.dateTime(str(event, "end_at")) != null
                    && List.of("pending", "confirmed", "completed", "no_show").contains(str(event, "status"))) sent.add(event.getString("id"));
        }
        s.googleSync = new JSONObject().put("at", now()).put("by", actor.key()).put("synced", sent.size()).put("event_ids", new JSONArray(sent));
        return new JSONObject().put("ok", true).put("synced", sent.size())
                .put("message", "Servidor de prueba: no se contacta Google Calendar; se enviarían " + sent.size() + " actividades.");
    }

    // ---------------------------------------------------------------- helpers

    /** MIME type from the file name's extension, or from the first bytes when it has none known. */
    static String mimeOf(String name, byte[] bytes) {
        String extension = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        switch (extension) {
            case "pdf": return "application/pdf";
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "heic": return "image/heic";
            case "mp4": return "video/mp4";
            case "mov": return "video/quicktime";
            case "3gp": return "video/3gpp";
            case "webm": return "video/webm";
            case "txt": return "text/plain";
            default: break;
        }
        String head = new String(bytes, 0, Math.min(bytes.length, 8), StandardCharsets.ISO_8859_1);
        if (head.startsWith("%PDF")) return "application/pdf";
        if (head.startsWith("\u0089PNG")) return "image/png";
        if (head.startsWith("\u00ff\u00d8\u00ff")) return "image/jpeg";
        return "application/octet-stream";
    }
}
