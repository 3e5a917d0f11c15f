/*
 * Stand-in for the AYNI business server, for local runs and tests only: the "mutate" action, which
 * applies one queued offline change of the app (dogs, processes, events, followups, diagnostics)
 * with the app's permission rule, revision checks, idempotent replays and the kind rules the
 * app's screens rely on.
 */
package com.soldedex.server;

import java.time.LocalDateTime;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import com.soldedex.server.Server.Actor;
import com.soldedex.server.Server.Failure;

import static com.soldedex.server.Server.copy;
import static com.soldedex.server.Server.dateTime;
import static com.soldedex.server.Server.now;
import static com.soldedex.server.Server.str;
import static com.soldedex.server.Server.truthy;

final class Mutations {
    static final String CHANGED = "El registro cambió en el servidor. Revisa la versión actual antes de guardar de nuevo.";
    private static final List<String> KINDS = List.of("dogs", "processes", "events", "followups", "diagnostics");
    // Form bookkeeping and computed fields: never stored from a payload.
    private static final Set<String> CONTROL = Set.of("id", "confirm_contact", "declare_completed", "agenda_action",
            "event_base", "request_event_id", "request_event_base", "completed_sessions", "can_request_schedule",
            "created_at", "updated_at", "created_by");
    private static final Set<String> DOG_FIELDS = Set.of("dog_name", "guardian_name", "guardian_phone", "guardian_email", "city");
    private static final List<String> PROCESS_STATUS = List.of("planned", "active", "paused", "completed", "cancelled");
    private static final List<String> EVENT_STATUS = List.of("pending", "confirmed", "completed", "requested", "rescheduled", "cancelled", "no_show");
    private static final List<String> EVENT_TYPES = List.of("class", "assessment", "reinforcement", "group", "block");
    private static final List<String> REQUEST_STATUS = List.of("requested", "pending", "rescheduled");
    static final List<String> DIAGNOSTIC_STATUS = List.of("new", "contacted", "scheduled", "in_process", "closed", "archived");

    private final Server s;

    Mutations(Server server) { this.s = server; }

    /** {operation: {mutation_id, kind, id, base, payload}} -> {ok, rev, record}. */
    JSONObject mutate(Actor actor, JSONObject body) throws Exception {
        JSONObject operation = body.optJSONObject("operation");
        if (operation == null) throw new Failure(422, "Falta la operación por aplicar.");
        String mutationId = str(operation, "mutation_id");
        if (mutationId.isEmpty()) throw new Failure(422, "La operación no tiene identificador.");
        JSONObject first = s.applied.get(mutationId);
        if (first != null) {
            if (!actor.key().equals(first.optString("account"))) throw new Failure(409, "Ese identificador de cambio ya fue usado por otra cuenta.");
            return copy(first.getJSONObject("reply"));
        }
        String kind = str(operation, "kind"), id = str(operation, "id"), base = str(operation, "base");
        if (!KINDS.contains(kind)) throw new Failure(422, "Tipo de registro no admitido en la cola: " + kind + ".");
        authorize(actor, kind);
        if (id.isEmpty()) throw new Failure(422, "La operación no indica el registro.");
        JSONObject payload = operation.optJSONObject("payload");
        if (payload == null) payload = new JSONObject();
        boolean waiting = base.startsWith("@");
        for (String reference : new String[]{"dog_id", "process_id", "event_id", "event_base"}) waiting |= str(payload, reference).startsWith("@");
        if (waiting) throw new Failure(409, "El cambio depende de otro cambio que aún no llega al servidor.");
        if (actor.family() && !base.isEmpty()) throw new Failure(403, "La familia solo puede proponer horarios nuevos.");
        Map<String, JSONObject> rows = s.tables.get(kind);
        JSONObject current = rows.get(id);
        if (base.isEmpty()) {
            if (current != null) throw new Failure(409, "Ya existe un registro con este identificador en el servidor.");
        } else {
            if (current == null || !s.visible(actor, kind, current)) throw new Failure(409, "El registro ya no está disponible para tu cuenta en el servidor.");
            if (!base.equals(current.optString("_rev"))) throw new Failure(409, CHANGED);
        }

        JSONObject row = current == null
                ? new JSONObject().put("id", id).put("created_at", now()).put("created_by", actor.key())
                : copy(current);
        Effect effect;
        switch (kind) {
            case "dogs": effect = dog(row, payload); break;
            case "processes": effect = process(actor, row, payload, current); break;
            case "events": effect = actor.family() ? familyEvent(actor, row, payload) : event(actor, row, payload, current); break;
            case "followups": effect = followup(actor, row, payload, current); break;
            default: effect = diagnostic(row, payload, current); break;
        }
        String rev = s.newRev();
        row.put("_rev", rev).put("updated_at", now());
        rows.put(id, row);
        if (effect != null) effect.run(row);
        JSONObject reply = new JSONObject().put("ok", true).put("rev", rev);
        if (s.visible(actor, kind, row)) reply.put("record", s.view(actor, kind, row));
        s.applied.put(mutationId, new JSONObject().put("account", actor.key()).put("kind", kind).put("id", id)
                .put("applied_at", now()).put("reply", copy(reply)));
        return reply;
    }

    /** Work done once the row is stored (linked rows, notifications). */
    private interface Effect { void run(JSONObject stored) throws Exception; }

    /** Store.authorize: families only touch events; staff need the module (events: agenda). */
    private static void authorize(Actor actor, String kind) {
        if (actor.family()) {
            if (!"events".equals(kind)) throw new Failure(403, "La familia solo puede proponer horarios.");
            return;
        }
        if (!actor.can("events".equals(kind) ? "agenda" : kind)) throw new Failure(403, "Tu cuenta ya no tiene permiso para este módulo.");
    }

    // ---------------------------------------------------------------- kinds

    private Effect dog(JSONObject row, JSONObject payload) throws Exception {
        merge(row, payload, Set.of());
        numbers(row, "total_sessions");
        if (str(row, "status").isEmpty()) row.put("status", "active");
        if (str(row, "dog_name").trim().isEmpty() || str(row, "guardian_name").trim().isEmpty() || str(row, "city").trim().isEmpty()) {
            throw new Failure(422, "Completa perro, responsable y ciudad.");
        }
        if (!List.of("active", "completed", "archived").contains(str(row, "status"))) throw new Failure(422, "El estado de la hoja de vida no es válido.");
        return null;
    }

    /** A process without dog_id but with dog_name, guardian_name and city creates that dog. */
    private Effect process(Actor actor, JSONObject row, JSONObject payload, JSONObject before) throws Exception {
        JSONObject incoming = copy(payload);
        if (!actor.admin()) for (String key : Server.PAYMENT) incoming.remove(key);
        merge(row, incoming, DOG_FIELDS);
        for (String key : new String[]{"agreed_price", "paid_amount"}) amounts(row, key);
        JSONObject newDog = null;
        String dogId = str(row, "dog_id");
        if (dogId.isEmpty()) {
            if (str(payload, "dog_name").trim().isEmpty() || str(payload, "guardian_name").trim().isEmpty() || str(payload, "city").trim().isEmpty()) {
                throw new Failure(422, "Selecciona un perro o completa sus datos, y escribe el nombre del plan.");
            }
            if (!actor.can("dogs")) throw new Failure(403, "Crear la hoja de vida del perro requiere el permiso de hojas de vida.");
            newDog = new JSONObject().put("id", s.newId()).put("status", "active").put("created_at", now()).put("created_by", actor.key());
            for (String key : DOG_FIELDS) newDog.put(key, str(payload, key).trim());
        } else if (!s.tables.get("dogs").containsKey(dogId)) {
            throw new Failure(422, "El perro seleccionado no existe en el servidor.");
        }
        if (str(row, "plan_name").trim().isEmpty()) throw new Failure(422, "Selecciona un perro o completa sus datos, y escribe el nombre del plan.");
        Integer total = integer(str(row, "total_sessions"));
        if (total == null || total < 1 || total > 99) throw new Failure(422, "El plan admite entre 1 y 99 clases.");
        row.put("total_sessions", total);
        if (str(row, "status").isEmpty()) row.put("status", "planned");
        String status = str(row, "status");
        if (!PROCESS_STATUS.contains(status)) throw new Failure(422, "El estado del proceso no es válido.");
        boolean completing = "completed".equals(status) && (before == null || !"completed".equals(str(before, "status")));
        if (completing && !(actor.admin() && actor.can("processes"))) {
            throw new Failure(403, "Solo la propietaria o un administrador con procesos puede culminar un proceso.");
        }
        if ("completed".equals(status) && str(row, "completion_date").isEmpty()) row.put("completion_date", Server.today());
        for (String key : new String[]{"started_on", "expected_end_on", "completion_date"}) {
            if (!str(row, key).isEmpty()) {
                String value = Server.date(str(row, key));
                if (value == null) throw new Failure(422, "Revisa las fechas del plan (AAAA-MM-DD).");
                row.put(key, value);
            }
        }
        if (newDog != null) {
            newDog.put("_rev", s.newRev()).put("updated_at", now());
            s.tables.get("dogs").put(newDog.getString("id"), newDog);
            row.put("dog_id", newDog.getString("id"));
        }
        return null;
    }

    /** A family's event is always a request for one of its dogs with scheduling allowed. */
    private Effect familyEvent(Actor actor, JSONObject row, JSONObject payload) throws Exception {
        String dogId = str(payload, "dog_id");
        JSONObject dog = s.tables.get("dogs").get(dogId);
        if (dog == null || !actor.scheduleIds().contains(dogId)) throw new Failure(403, "Solo puedes proponer horarios para tus perros habilitados.");
        String start = dateTime(str(payload, "start_at"));
        if (start == null) throw new Failure(422, "Selecciona una fecha y hora válidas usando el calendario.");
        if (str(payload, "location").trim().isEmpty()) throw new Failure(422, "Selecciona perro y lugar.");
        String end = dateTime(str(payload, "end_at"));
        if (end == null || end.compareTo(start) <= 0) end = LocalDateTime.parse(start, Server.STAMP).plusHours(1).format(Server.STAMP);
        row.put("event_type", "class").put("title", "Propuesta de horario").put("status", "requested")
                .put("dog_id", dogId).put("start_at", start).put("end_at", end)
                .put("location", str(payload, "location").trim()).put("notes", str(payload, "notes").trim())
                .put("requester_name", actor.account.optString("full_name"))
                .put("requester_phone", str(actor.account, "phone"))
                .put("requester_email", actor.account.optString("email"))
                .put("requester_dog_name", str(dog, "dog_name"))
                .put("requested_by", actor.key());
        if (payload.has("whatsapp_opt_in")) row.put("whatsapp_opt_in", truthy(payload.opt("whatsapp_opt_in")));
        return stored -> s.notifyViewers(actor, "events", stored, "staff", "Nueva propuesta de horario para " + str(dog, "dog_name"));
    }

    /** Staff events, including agenda decisions: approve, reject (with a reason) and propose. */
    private Effect event(Actor actor, JSONObject row, JSONObject payload, JSONObject before) throws Exception {
        String action = str(payload, "agenda_action");
        String note = str(payload, "change_note").trim();
        merge(row, payload, Set.of());
        if (!action.isEmpty()) {
            if (before == null) throw new Failure(422, "La decisión de agenda se aplica a una solicitud existente.");
            if (!REQUEST_STATUS.contains(str(before, "status"))) throw new Failure(422, "La solicitud ya no está pendiente de decisión.");
            switch (action) {
                case "approve": row.put("status", "confirmed"); break;
                case "reject":
                    if (note.isEmpty()) throw new Failure(422, "Escribe el motivo del rechazo.");
                    row.put("status", "cancelled");
                    break;
                case "propose": row.put("status", "pending"); break;
                default: throw new Failure(422, "Acción de agenda no válida.");
            }
            if (note.isEmpty()) row.put("change_note", str(before, "change_note"));
            row.put("decided_at", now()).put("decided_by", actor.key());
        }
        if (str(row, "event_type").isEmpty()) row.put("event_type", "class");
        if (str(row, "status").isEmpty()) row.put("status", "pending");
        if (!EVENT_TYPES.contains(str(row, "event_type"))) throw new Failure(422, "El tipo de actividad no es válido.");
        if (!EVENT_STATUS.contains(str(row, "status"))) throw new Failure(422, "El estado de la actividad no es válido.");
        if (str(row, "title").trim().isEmpty()) throw new Failure(422, "Escribe el título de la actividad.");
        String start = dateTime(str(row, "start_at")), end = dateTime(str(row, "end_at"));
        if (start == null || end == null) throw new Failure(422, "Selecciona una fecha y hora válidas usando el calendario.");
        if (end.compareTo(start) <= 0) throw new Failure(422, "El final debe ser posterior al inicio.");
        row.put("start_at", start).put("end_at", end);
        String dogId = str(row, "dog_id"), processId = str(row, "process_id");
        if (!dogId.isEmpty() && !s.tables.get("dogs").containsKey(dogId)) throw new Failure(422, "El perro seleccionado no existe en el servidor.");
        if (!processId.isEmpty()) {
            JSONObject process = s.tables.get("processes").get(processId);
            if (process == null) throw new Failure(422, "El proceso seleccionado no existe en el servidor.");
            if (!dogId.isEmpty() && !dogId.equals(str(process, "dog_id"))) throw new Failure(422, "El proceso no corresponde al perro seleccionado.");
        }
        numbers(row, "session_number");
        if (action.isEmpty()) return null;
        String dog = str(row, "requester_dog_name").isEmpty() ? s.dogName(dogId) : str(row, "requester_dog_name");
        String title = "approve".equals(action) ? "Solicitud de horario aprobada para " + dog
                : "reject".equals(action) ? "Solicitud de horario rechazada para " + dog
                : "AYNI propone otro horario para " + dog;
        return stored -> s.notifyViewers(actor, "events", stored, "family", title);
    }

    /** A followup with declare_completed true marks its event completed; sharing notifies families. */
    private Effect followup(Actor actor, JSONObject row, JSONObject payload, JSONObject before) throws Exception {
        merge(row, payload, Set.of());
        JSONObject event = s.tables.get("events").get(str(row, "event_id"));
        if (before == null && event == null) throw new Failure(422, "Selecciona una clase existente para el seguimiento.");
        if (event != null) {
            for (String key : new String[]{"dog_id", "process_id", "session_number"}) {
                if (str(row, key).isEmpty() && !str(event, key).isEmpty()) row.put(key, event.get(key));
            }
        }
        numbers(row, "session_number");
        if (str(row, "share_status").isEmpty()) row.put("share_status", "private");
        if (!List.of("private", "ready", "sent").contains(str(row, "share_status"))) throw new Failure(422, "La visibilidad del resumen no es válida.");
        if (!str(row, "next_session_at").isEmpty()) {
            String next = dateTime(str(row, "next_session_at"));
            if (next == null) throw new Failure(422, "La próxima clase sugerida no es una fecha y hora válidas.");
            row.put("next_session_at", next);
        }
        boolean declare = truthy(payload.opt("declare_completed"));
        if (declare) {
            if (event == null) throw new Failure(422, "El seguimiento no tiene una clase para marcar como realizada.");
            String eventBase = str(payload, "event_base");
            if (!eventBase.isEmpty() && !eventBase.equals(event.optString("_rev"))) {
                throw new Failure(409, "La clase cambió en el servidor. Revisa la versión actual antes de guardar.");
            }
        }
        boolean newlyShared = shared(row) && (before == null || !shared(before));
        return stored -> {
            if (declare && !"completed".equals(str(event, "status"))) {
                event.put("status", "completed").put("_rev", s.newRev()).put("updated_at", now());
            }
            if (newlyShared) s.notifyViewers(actor, "followups", stored, "family", "Nuevo avance compartido de " + s.dogName(str(stored, "dog_id")));
        };
    }

    private static boolean shared(JSONObject row) { return Server.SHARED.contains(str(row, "share_status")); }

    /** Diagnostics arrive from the web form; the app only changes their status. */
    private Effect diagnostic(JSONObject row, JSONObject payload, JSONObject before) throws Exception {
        if (before == null) throw new Failure(422, "Los prediagnósticos llegan desde el formulario web; no se crean desde la app.");
        String status = str(payload, "status");
        if (!status.isEmpty()) {
            if (!DIAGNOSTIC_STATUS.contains(status)) throw new Failure(422, "El estado del prediagnóstico no es válido.");
            if ("in_process".equals(status) && str(before, "linked_process_id").isEmpty()) {
                throw new Failure(422, "Para iniciar el proceso educativo usa «Iniciar proceso educativo».");
            }
            row.put("status", status);
        }
        return null;
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Copies the payload's fields onto the row, skipping bookkeeping keys, keys starting with "_"
     * and the given ones. notes and observations of an existing row are append-only: the payload
     * carries only the new entry, which is added below the earlier text.
     */
    private static void merge(JSONObject row, JSONObject payload, Set<String> skip) throws JSONException {
        boolean existing = row.has("_rev");
        for (Iterator<String> keys = payload.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.startsWith("_") || CONTROL.contains(key) || skip.contains(key)) continue;
            Object value = payload.get(key);
            if (value instanceof String text) value = text.trim();
            if (existing && List.of("notes", "observations").contains(key)) {
                String earlier = str(row, key), entry = String.valueOf(value);
                if (entry.isEmpty() || entry.equals(earlier)) continue;
                value = earlier.isEmpty() ? entry : earlier + "\n\n[" + now().substring(0, 16) + "] " + entry;
            }
            row.put(key, value);
        }
    }

    /** Stores a numeric text field as a number when it is one. */
    private static void numbers(JSONObject row, String key) throws JSONException {
        Integer value = integer(str(row, key));
        if (value != null) row.put(key, value);
    }

    /** Stores a money text field as a number when it is one ("480000" or "480000.50"). */
    private static void amounts(JSONObject row, String key) throws JSONException {
        String text = str(row, key).trim();
        if (text.matches("-?\\d{1,15}")) row.put(key, Long.parseLong(text));
        else if (text.matches("-?\\d{1,15}\\.\\d+")) row.put(key, Double.parseDouble(text));
    }

    static Integer integer(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException error) {
            return null;
        }
    }
}
