/*
 * Keeps the whole app state as one JSON object, AES-GCM encrypted with an Android Keystore key and
 * written through AtomicFile. read, write and clear hold the shared LOCK. Sync and enqueue also
 * hold it across read-modify-write sequences, so queued edits and snapshot updates don't overwrite
 * each other. The static helpers check the stored session and actor to decide whether data may be
 * shown or an edit queued. enqueue appends pending operations that Sync later sends.
 */
package com.soldedex.gestion;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/// Guarda un sobre AES-GCM con clave de Android Keystore y escritura atómica.
public final class Store {
    /**
     * Public so callers can hold it across several calls. Java monitors are reentrant, so read and
     * write inside a held LOCK don't deadlock.
     */
    public static final Object LOCK = new Object();
    private final AtomicFile file;

    public Store(Context context) {
        file = new AtomicFile(new File(context.getFilesDir(), "ayni-state.bin"));
    }

    /**
     * Generates the key only if the alias is missing; later calls load the same key. The key
     * material stays in the Keystore, so if the alias is lost the existing file can't be decrypted
     * and read throws.
     */
    private SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (!ks.containsAlias("ayni-state-v1")) {
            KeyGenerator kg = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            kg.init(new KeyGenParameterSpec.Builder("ayni-state-v1",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            kg.generateKey();
        }
        return (SecretKey) ks.getKey("ayni-state-v1", null);
    }

    public JSONObject read() throws Exception {
        synchronized (LOCK) {
            // With no file and no backup, the result is an empty state with no token, which view
            // and authorize treat as signed out. A write killed on an older platform leaves only
            // the ".bak" backup, which readFully restores.
            if (!file.getBaseFile().exists() && !new File(file.getBaseFile().getPath() + ".bak").exists()) return new JSONObject().put("queue", new JSONArray()).put("data", new JSONObject());
            // If the key is wrong or the envelope was altered, doFinal throws, because GCM checks
            // the 128-bit tag before returning any plaintext.
            JSONObject envelope = new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8));
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(envelope.getString("iv"), Base64.NO_WRAP)));
            return new JSONObject(new String(c.doFinal(Base64.decode(envelope.getString("body"), Base64.NO_WRAP)), StandardCharsets.UTF_8));
        }
    }

    public void write(JSONObject state) throws Exception {
        synchronized (LOCK) {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the Keystore generates a fresh random one for each write, and it
            // is stored beside the ciphertext.
            c.init(Cipher.ENCRYPT_MODE, key());
            JSONObject envelope = new JSONObject()
                    .put("iv", Base64.encodeToString(c.getIV(), Base64.NO_WRAP))
                    .put("body", Base64.encodeToString(
                            c.doFinal(state.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
            FileOutputStream out = null;
            try {
                // finishWrite swaps the new file in only after the full write. A crash midway
                // leaves the previous state readable.
                out = file.startWrite();
                out.write(envelope.toString().getBytes(StandardCharsets.UTF_8));
                file.finishWrite(out);
            } catch (Exception e) {
                // failWrite drops the partial file and keeps the old one. Then the error is
                // rethrown to the caller.
                if (out != null) file.failWrite(out);
                throw e;
            }
        }
    }

    public void clear() {
        synchronized (LOCK) {
            // AtomicFile.delete also removes the backup, so the next read returns the empty state.
            file.delete();
        }
    }

    /**
     * Rows of one kind from the passed state, with queued local edits laid over them by
     * PendingQueue.overlay. A locked, signed-out or lease-expired state shows an empty list
     * instead of stale data.
     */
    public JSONArray view(JSONObject state, String kind) throws Exception {
        if (state.optBoolean("locked")
                || state.optString("token").isEmpty()
                || PendingQueue.leaseExpired(state.optLong("last_sync"), System.currentTimeMillis())) return new JSONArray();
        JSONObject data = state.optJSONObject("data");
        return PendingQueue.overlay(data == null ? null : data.optJSONArray(kind),
                state.optJSONArray("queue"), kind);
    }

    public void enqueue(String kind, String id, String base, JSONObject payload) throws Exception {
        synchronized (LOCK) {
            // Read, check, append and write happen in one LOCK hold, so a Sync write in between
            // cannot be lost.
            JSONObject state = read();
            authorize(state, kind);
            JSONArray queue = state.optJSONArray("queue");
            if (queue == null) queue = new JSONArray();
            JSONObject op = new JSONObject()
                    .put("mutation_id", UUID.randomUUID().toString()).put("kind", kind)
                    .put("id", id).put("base", base).put("payload", payload)
                    .put("state", "pending").put("created_at", System.currentTimeMillis());
            // Links references to records that are still queued. Example: a queued dog with id d1,
            // then an event whose payload has dog_id d1, gives {"dog_id": "@" + the dog op's
            // mutation_id}. A self-reference is skipped. If several queued ops share the id, the
            // last one wins.
            JSONObject dependencies = new JSONObject();
            for (String key : new String[]{"dog_id", "process_id", "event_id"}) {
                String target = payload.optString(key);
                if (target.isEmpty() || target.equals(id)) continue;
                for (int index = 0; index < queue.length(); index++) {
                    JSONObject prior = queue.getJSONObject(index);
                    if (target.equals(prior.optString("id"))) {
                        dependencies.put(key, "@" + prior.getString("mutation_id"));
                    }
                }
            }
            op.put("dependencies", dependencies);
            queue.put(op);
            state.put("queue", queue);
            write(state);
        }
    }

    /// Indica si el actor es personal con rol de propietario o administrador.
    public static boolean administrator(JSONObject state) {
        JSONObject actor = state.optJSONObject("actor");
        return actor != null && "staff".equals(actor.optString("type"))
                && Arrays.asList("owner", "administrator").contains(actor.optString("role"));
    }

    /**
     * Failures throw a message for the user instead of returning false. The session check matches
     * view. Family actors may only queue "events". Everyone else needs the module permission,
     * where "events" maps to "agenda".
     */
    public static void authorize(JSONObject state, String kind) throws Exception {
        if (state.optString("token").isEmpty() || state.optBoolean("locked")
                || PendingQueue.leaseExpired(state.optLong("last_sync"), System.currentTimeMillis())) {
            throw new Exception("Reconecta y valida la sesión. Tu borrador se conserva en esta pantalla.");
        }
        if (family(state)) {
            if (!"events".equals(kind)) throw new Exception("La familia solo puede proponer horarios.");
            return;
        }
        if (!can(state, "events".equals(kind) ? "agenda" : kind)) {
            throw new Exception("Tu cuenta ya no tiene permiso para este módulo.");
        }
    }

    public static boolean family(JSONObject state) {
        return "family".equals(state.optJSONObject("actor") == null
                ? "" : state.optJSONObject("actor").optString("type"));
    }

    /**
     * Exact string match against the actor's permissions. A missing actor or array denies.
     */
    public static boolean can(JSONObject state, String permission) {
        JSONObject actor = state.optJSONObject("actor");
        if (actor == null) return false;
        JSONArray permissions = actor.optJSONArray("permissions");
        if (permissions != null) {
            for (int index = 0; index < permissions.length(); index++) {
                if (permission.equals(permissions.optString(index))) return true;
            }
        }
        return false;
    }
}
