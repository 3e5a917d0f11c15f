/*
 * Maintains a queue of offline mutations. Each has a "kind" naming a table, a record "id", an
 * optional "base", a "payload", a "state", a "mutation_id" and optional "dependencies". A value of
 * "@" plus a mutation id refers to a record created by a mutation not yet acknowledged. `overlay`
 * lays pending changes over server rows for display, and `quarantine` recomputes which mutations
 * the current session may keep. `acknowledge` and `applyAcknowledgement` absorb server
 * confirmations, and `discard` drops a mutation together with everything depending on it.
 */
package com.soldedex.gestion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PendingQueue {
    /**
     * True when "base", the payload's "event_base" or any dependency value is an "@" reference,
     * meaning it must wait for another mutation to be acknowledged. Absent fields read as "" and
     * do not count.
     */
    public static boolean waiting(JSONObject mutation) {
        JSONObject payload = mutation.optJSONObject("payload");
        if (mutation.optString("base").startsWith("@") || (payload != null && payload.optString("event_base").startsWith("@"))) {
            return true;
        }
        JSONObject dependencies = mutation.optJSONObject("dependencies");
        if (dependencies != null) {
            Iterator<String> names = dependencies.keys();
            while (names.hasNext()) if (dependencies.optString(names.next()).startsWith("@")) return true;
        }
        return false;
    }

    public static JSONArray overlay(JSONArray base, JSONArray pending, String table) throws JSONException {
        // The round-trip through a string makes a deep copy, so the base array is never modified.
        JSONArray rows = new JSONArray(base == null ? "[]" : base.toString());
        if (pending == null) return rows;
        // Mutations apply in queue order, so a later change to the same id overwrites an earlier
        // one field by field. For example, row {id:7, name:A} and payload {name:B} become {id:7,
        // name:B, _rev:"@m1", _pending:"pending"}.
        for (int index = 0; index < pending.length(); index++) {
            JSONObject mutation = pending.getJSONObject(index);
            if (!table.equals(mutation.optString("kind")) || "quarantined".equals(mutation.optString("state"))) {
                continue;
            }
            JSONObject target = null;
            for (int row = 0; row < rows.length(); row++) {
                if (rows.getJSONObject(row).optString("id").equals(mutation.optString("id"))) {
                    target = rows.getJSONObject(row); break;
                }
            }
            // A mutation whose id has no row yet, such as a creation, adds a row holding only the
            // id before the payload is merged.
            if (target == null) {
                target = new JSONObject().put("id", mutation.getString("id"));
                rows.put(target);
            }
            JSONObject payload = mutation.getJSONObject("payload");
            Iterator<String> names = payload.keys();
            while (names.hasNext()) {
                String name = names.next();
                target.put(name, payload.get(name));
            }
            target.put("_rev", "@" + mutation.getString("mutation_id"))
                    .put("_pending", mutation.optString("state", "pending"));
        }
        return rows;
    }

    public static boolean contains(JSONObject snapshot, String table, String id) {
        // A null snapshot or a missing table counts as not found. Ids are compared as strings, so
        // numeric 7 matches "7".
        JSONArray rows = snapshot == null ? null : snapshot.optJSONArray(table);
        if (rows != null) for (int index = 0; index < rows.length(); index++) if (id.equals(rows.optJSONObject(index).optString("id"))) return true;
        return false;
    }

    /**
     * Works on copies and leaves the queue untouched. The state is recomputed in both directions
     * on each call. A refused mutation becomes "quarantined" with an error, and a previously
     * quarantined one that passes again returns to "pending" with the error removed.
     */
    public static JSONArray quarantine(JSONObject snapshot, JSONArray queue, JSONObject session) throws JSONException {
        JSONArray output = new JSONArray();
        if (queue == null) return output;
        JSONObject actor = new JSONObject().put("actor", session);
        boolean administrator = Store.administrator(actor);
        boolean family = Store.family(actor);
        for (int index = 0; index < queue.length(); index++) {
            JSONObject mutation = new JSONObject(queue.getJSONObject(index).toString());
            String table = mutation.optString("kind"), recordId = mutation.optString("id");
            JSONObject payload = mutation.optJSONObject("payload"); if (payload == null) payload = new JSONObject();
            // Family accounts may only queue agenda events; others need the module permission.
            boolean allowed = family ? "events".equals(table) : Store.can(actor, "events".equals(table) ? "agenda" : table);
            // An edit of an existing record, one whose base is neither empty nor an "@" reference,
            // is refused when that record is absent from the snapshot. An "@" base targets a
            // queued creation and is not checked here.
            if (!mutation.optString("base").isEmpty() && !mutation.optString("base").startsWith("@") && !contains(snapshot, table, recordId)) allowed = false;
            // A non-administrator creation that names a dog must attach to a visible dog, or, for
            // followups, to a visible event. One that names no dog (a new dog, a new-dog assessment) is kept.
            if (!administrator && mutation.optString("base").isEmpty()) {
                String dogId = payload.optString("dog_id"), eventId = payload.optString("event_id");
                // A followup whose dog is not visible is still kept when its "event_id" is in the
                // snapshot. `allowed` is combined with AND, so this test can only narrow the
                // permission check above.
                allowed = allowed && (dogId.isEmpty() || contains(snapshot, "dogs", dogId) || ("followups".equals(table) && contains(snapshot, "events", eventId)));
            }
            if (!allowed) {
                mutation.put("state", "quarantined").put("error", "Acceso retirado. El cambio se conserva protegido; no se mostrará ni enviará sin autorización.");
            } else if ("quarantined".equals(mutation.optString("state"))) {
                mutation.put("state", "pending").remove("error");
            }
            output.put(mutation);
        }
        return output;
    }

    /**
     * Changes `local` in place. The server's "record" is used when present. Otherwise the payload
     * is rebuilt with the id, the acknowledged "rev" and `_reconciling` set to true. Every row
     * with that id is replaced, or the record is appended when none matches.
     */
    public static void applyAcknowledgement(JSONObject local, JSONObject mutation, JSONObject acknowledgement) throws JSONException {
        JSONObject data = local.optJSONObject("data"); if (data == null) data = new JSONObject();
        String table = mutation.optString("kind");
        JSONArray rows = data.optJSONArray(table); if (rows == null) rows = new JSONArray();
        JSONObject durable = acknowledgement.optJSONObject("record");
        if (durable == null) durable = new JSONObject(mutation.getJSONObject("payload").toString())
                .put("id", mutation.optString("id"))
                .put("_rev", acknowledgement.optString("rev"))
                .put("_reconciling", true);
        JSONArray updated = new JSONArray(); boolean replaced = false;
        for (int index = 0; index < rows.length(); index++) {
            JSONObject entry = rows.getJSONObject(index);
            if (mutation.optString("id").equals(entry.optString("id"))) {
                updated.put(durable);
                replaced = true;
            } else updated.put(entry);
        }
        if (!replaced) updated.put(durable);
        data.put(table, updated);
        local.put("data", data);
    }

    public static JSONArray acknowledge(JSONArray rows, String mutationId, String realId) throws JSONException {
        JSONArray output = new JSONArray();
        if (rows == null) return output;
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = new JSONObject(rows.getJSONObject(index).toString());
            if (mutationId.equals(row.optString("mutation_id"))) continue;
            rewrite(row, "@" + mutationId, realId);
            output.put(row);
        }
        return output;
    }

    /**
     * Matches whole string values exactly and descends into nested objects but not into arrays.
     */
    public static void rewrite(JSONObject value, String from, String to) throws JSONException {
        List<String> names = new ArrayList<>();
        Iterator<String> iterator = value.keys(); while (iterator.hasNext()) names.add(iterator.next());
        for (String name : names) {
            Object current = value.get(name);
            if (current instanceof JSONObject) rewrite((JSONObject) current, from, to);
            else if (from.equals(current)) value.put(name, to);
        }
    }

    /**
     * Same fields as `waiting`, but it matches one specific reference instead of any "@" prefix.
     */
    private static boolean depends(JSONObject mutation, String mutationId) {
        String reference = "@" + mutationId; JSONObject payload = mutation.optJSONObject("payload");
        if (reference.equals(mutation.optString("base")) || (payload != null && reference.equals(payload.optString("event_base")))) return true;
        JSONObject dependencies = mutation.optJSONObject("dependencies");
        if (dependencies != null) { Iterator<String> names = dependencies.keys(); while (names.hasNext()) if (reference.equals(dependencies.optString(names.next()))) return true; }
        return false;
    }

    public static JSONArray discard(JSONArray queue, String mutationId) throws JSONException {
        Set<String> removed = new HashSet<>(); removed.add(mutationId); boolean changed;
        do {
            changed = false;
            for (int index = 0; index < queue.length(); index++) {
                JSONObject mutation = queue.getJSONObject(index);
                for (String blocked : new ArrayList<>(removed)) if (depends(mutation, blocked) && removed.add(mutation.getString("mutation_id"))) changed = true;
            }
        } while (changed);
        JSONArray output = new JSONArray();
        for (int index = 0; index < queue.length(); index++) if (!removed.contains(queue.getJSONObject(index).getString("mutation_id"))) output.put(queue.getJSONObject(index));
        return output;
    }

    // Expired when never synced, older than seven days, or the clock went back more than ten minutes.
    public static boolean leaseExpired(long lastSync, long currentTime) {
        // Seven days is 604,800,000 ms and ten minutes is 600,000 ms. A `lastSync` of 0 or below
        // always counts as expired.
        return lastSync <= 0 || currentTime - lastSync > 7L * 24 * 60 * 60 * 1000 || currentTime < lastSync - 10 * 60 * 1000;
    }
}
