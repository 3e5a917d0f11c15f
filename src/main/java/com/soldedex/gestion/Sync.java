/*
 * run does one full round. It fetches a snapshot, reconciles the queue against it, sends each
 * pending operation in queue order, then fetches a fresh snapshot and refreshes push registration.
 * SyncJob runs it for both the periodic job (schedule) and the one-shot job (soon). Network calls
 * happen outside Store.LOCK. The writes after each snapshot and each acknowledged send re-read the
 * state under the lock and abort if the token changed, so a new login during sync is not
 * overwritten.
 */
package com.soldedex.gestion;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/// Reconcilia lecturas, aplica encolados con barreras y repone la instantánea.
public final class Sync {
    /**
     * One run per process at a time; a second caller gets a message instead of waiting.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);

    public static boolean online(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        Network active = manager.getActiveNetwork();
        NetworkCapabilities caps = active == null ? null : manager.getNetworkCapabilities(active);
        // VALIDATED means the system confirmed internet reachability, not just a connected
        // interface.
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    public static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job 18001 repeats every 15 minutes, the JobScheduler minimum. setPersisted keeps it
        // across reboots and needs the RECEIVE_BOOT_COMPLETED permission.
        JobInfo job = new JobInfo.Builder(18001, new ComponentName(context, SyncJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true)
                .setPeriodic(15 * 60 * 1000L)
                .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build();
        scheduler.schedule(job);
    }

    public static void soon(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Its own id, so this run about a second from now doesn't replace the periodic job.
        // Calling soon again replaces a one-shot that hasn't run yet.
        scheduler.schedule(new JobInfo.Builder(18002, new ComponentName(context, SyncJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true)
                .setMinimumLatency(1000).setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build());
    }

    public static String run(Context context) throws Exception {
        if (!running.compareAndSet(false, true)) return "Ya hay una sincronización en curso.";
        try {
            Store store = new Store(context);
            JSONObject state = store.read();
            String token = state.optString("token");
            if (token.isEmpty()) return "Inicia sesión.";
            if (!online(context)) return "Sin conexión. Los cambios están guardados en este dispositivo.";
            JSONObject snapshot;
            try {
                snapshot = Api.call(token, new JSONObject().put("action", "snapshot"));
            } catch (Api.Failure e) {
                // Locking makes view and authorize refuse until a later sync clears it. Rethrowing
                // lets SyncJob see the code and skip the retry.
                if (e.code == 401 || e.code == 403) lock(store);
                throw e;
            }
            synchronized (Store.LOCK) {
                state = store.read();
                if (!token.equals(state.optString("token"))) throw new Exception("La sesión cambió durante la sincronización.");
                // The old queue is reconciled against the new data and actor before they replace
                // the stored ones. locked is cleared and the lease renewed in the same write.
                JSONArray quarantined = PendingQueue.quarantine(snapshot.getJSONObject("data"),
                        state.optJSONArray("queue"), snapshot.getJSONObject("actor"));
                state.put("queue", quarantined).put("data", snapshot.getJSONObject("data"))
                        .put("actor", snapshot.getJSONObject("actor"))
                        .put("locked", false).put("last_sync", System.currentTimeMillis());
                store.write(state);
            }
            Api.cleanDocuments(context);
            // Ids are captured once, so operations enqueued during this run wait for the next one.
            // Each is looked up again because the stored queue can change between sends.
            JSONArray originalQueue = store.read().optJSONArray("queue");
            List<String> applyOrder = new ArrayList<>();
            if (originalQueue != null) {
                for (int index = 0; index < originalQueue.length(); index++) {
                    applyOrder.add(originalQueue.getJSONObject(index).getString("mutation_id"));
                }
            }
            int sent = 0, conflicts = 0;
            for (String mutationId : applyOrder) {
                state = store.read();
                JSONObject operation = find(state.optJSONArray("queue"), mutationId);
                // Skips ids removed meanwhile and operations already marked conflict or no longer
                // pending.
                if (operation == null || !"pending".equals(operation.optString("state", "pending"))) continue;
                // Operations that PendingQueue.waiting reports as blocked stay pending for a later
                // run.
                if (PendingQueue.waiting(operation)) continue;
                try {
                    JSONObject reply = Api.call(token, new JSONObject()
                            .put("action", "mutate").put("operation", operation));
                    synchronized (Store.LOCK) {
                        state = store.read();
                        if (!token.equals(state.optString("token"))) throw new Exception("La sesión cambió durante la sincronización.");
                        // The server's reply is applied to the data, and the operation is
                        // acknowledged with its rev, in the same write.
                        PendingQueue.applyAcknowledgement(state, operation, reply);
                        JSONArray acknowledged = PendingQueue.acknowledge(state.optJSONArray("queue"),
                                mutationId, reply.getString("rev"));
                        state.put("queue", acknowledged);
                        store.write(state);
                        sent++;
                    }
                } catch (Api.Failure e) {
                    // 409, 422 and 403 mark only this operation as a conflict, and the loop goes
                    // on. Any other failure ends the run, and 401 also locks. Operations already
                    // sent stay acknowledged.
                    if (e.code != 409 && e.code != 422 && e.code != 403) {
                        if (e.code == 401) lock(store);
                        throw e;
                    }
                    synchronized (Store.LOCK) {
                        state = store.read();
                        JSONObject failed = find(state.optJSONArray("queue"), mutationId);
                        // find returns the element itself, so this edit lands in the queue being
                        // written.
                        if (failed != null) failed.put("state", "conflict").put("error", e.getMessage());
                        store.write(state);
                        conflicts++;
                    }
                }
            }
            // A second snapshot picks up server-side effects of the sent operations; the queue is
            // left unchanged.
            snapshot = Api.call(token, new JSONObject().put("action", "snapshot"));
            synchronized (Store.LOCK) {
                state = store.read();
                if (!token.equals(state.optString("token"))) throw new Exception("La sesión cambió durante la sincronización.");
                state.put("data", snapshot.getJSONObject("data"))
                        .put("actor", snapshot.getJSONObject("actor"))
                        .put("last_sync", System.currentTimeMillis());
                store.write(state);
            }
            // register swallows its own errors, so push problems never change this result.
            Push.register(context, token);
            return "Sincronización terminada. Enviados: " + sent + ". Para revisar: " + conflicts + ".";
        } finally {
            // Released in finally, so an exception doesn't block every later run.
            running.set(false);
        }
    }

    private static void lock(Store store) throws Exception {
        synchronized (Store.LOCK) {
            JSONObject state = store.read();
            // Only locked changes; token, queue and data stay so the next successful sync can
            // resume.
            store.write(state.put("locked", true));
        }
    }

    /**
     * Returns the live element, not a copy, so callers can modify it in place.
     */
    private static JSONObject find(JSONArray queue, String mutationId) throws JSONException {
        if (queue == null) return null;
        for (int index = 0; index < queue.length(); index++) {
            if (mutationId.equals(queue.getJSONObject(index).optString("mutation_id"))) return queue.getJSONObject(index);
        }
        return null;
    }

    /**
     * Recursively replaces values equal to old inside nested objects; arrays are not entered. Keys
     * are copied first so put does not run while keys() is being iterated.
     */
    private static void rewrite(JSONObject object, String old, String replacement) throws JSONException {
        Iterator<String> keys = object.keys();
        List<String> names = new ArrayList<>();
        while (keys.hasNext()) names.add(keys.next());
        for (String key : names) {
            Object value = object.get(key);
            if (value instanceof JSONObject) rewrite((JSONObject) value, old, replacement);
            else if (old.equals(value)) object.put(key, replacement);
        }
    }
}
