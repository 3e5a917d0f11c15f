/*
 * Sends JSON POST requests to one endpoint and turns the JSON replies into results or Failure
 * exceptions. It also downloads attachments into a "documents" cache folder and writes a sidecar
 * file beside each one. `connect` builds the request and sends the whole body. `call` and
 * `download` then read the response and always disconnect in a finally block. `read` caps how much
 * of a response is held in memory. Downloaded files are pruned after an hour, and `cleanDocuments`
 * empties the folder on demand.
 */
package com.soldedex.gestion;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class Api {
    /**
     * Read once, when the class loads, from the "ayni.endpoint" system property, with the literal
     * as the fallback.
     */
    public static final String ENDPOINT = System.getProperty("ayni.endpoint", "https://service.example/api/mobile.php");
    /**
     * 50 × 1024 × 1024 = 52,428,800 bytes is the largest download kept on disk.
     */
    private static final int MAX_DOCUMENT = 50 * 1024 * 1024;

    /**
     * Carries the HTTP status beside a message meant for display, so callers can branch on the
     * code.
     */
    public static class Failure extends Exception {
        public final int code;
        public Failure(int code, String message) { super(message); this.code = code; }
    }

    /**
     * Status 400 and above reads the error stream, and either way the body is capped at 16 MiB. A
     * body that is not JSON becomes a Failure with that status. A JSON body with an error status
     * becomes a Failure carrying its "error" field.
     */
    public static JSONObject call(String token, JSONObject body) throws Exception {
        HttpURLConnection connection = connect(token, body);
        try {
            int status = connection.getResponseCode();
            // `getErrorStream` can return null. `read` then gives an empty array, whose parse
            // fails and ends in the generic Failure.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] responseBytes = read(stream, 16 * 1024 * 1024);
            String responseText = new String(responseBytes, "UTF-8");
            JSONObject json;
            try { json = new JSONObject(responseText); }
            catch (JSONException e) { throw new Failure(status, "La conexión móvil aún no está instalada o el servidor no respondió con datos válidos."); }
            if (status >= 400) throw new Failure(status, json.optString("error", "No fue posible sincronizar."));
            return json;
        } finally { connection.disconnect(); }
    }

    /**
     * Returns only after the body has been written, so callers only ask for the status and the
     * response.
     */
    private static HttpURLConnection connect(String token, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
        // Redirects are not followed, so a 3xx status is handled like a success status and its
        // body must still parse as JSON.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(30000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.setRequestProperty("Accept", "application/json");
        // A null or empty token sends no Authorization header at all.
        if (token != null && !token.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        byte[] data = body.toString().getBytes("UTF-8");
        // Fixed-length mode sends a Content-Length equal to the UTF-8 byte count, not the
        // character count.
        connection.setFixedLengthStreamingMode(data.length);
        try (OutputStream out = connection.getOutputStream()) { out.write(data); }
        return connection;
    }

    /**
     * Closes the stream in every case. The size is checked before each write, so the result never
     * exceeds `maximum`. With a 16 MiB limit, a chunk that would bring the total to 16 MiB + 1
     * byte throws. The message divides by 1024 twice, so a 1 MiB limit reads as "1 MB".
     */
    public static byte[] read(InputStream stream, int maximum) throws Exception {
        if (stream == null) return new byte[0];
        try (InputStream in = stream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int read;
            while ((read = in.read(buffer)) != -1) {
                if (out.size() + read > maximum) throw new IOException("El contenido supera el límite de " + maximum / 1024 / 1024 + " MB.");
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    /**
     * Produces 64 lowercase hex digits. Masking with 255 turns each signed byte into 0–255, so a
     * byte of -1 prints as "ff" and each byte takes exactly two digits.
     */
    public static String tokenHash(String token) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(token.getBytes("UTF-8"));
        StringBuilder result = new StringBuilder();
        for (byte entry : hash) result.append(String.format(Locale.ROOT, "%02x", entry & 255));
        return result.toString();
    }

    /**
     * Deletes only plain files, including ".owner" sidecars. A missing folder makes `listFiles`
     * return null, and nothing happens.
     */
    public static void cleanDocuments(Context context) {
        File directory = new File(context.getCacheDir(), "documents");
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) if (file.isFile()) file.delete();
        }
    }

    /**
     * `getString` throws if the attachment lacks "id" or "source_type", before any request is
     * sent. Any status other than 200 is read from the error stream, up to 1 MiB, and raised as a
     * Failure.
     */
    public static File download(Context context, String token, JSONObject attachment) throws Exception {
        HttpURLConnection connection = connect(token, new JSONObject()
                .put("action", "download")
                .put("id", attachment.getString("id"))
                .put("source_type", attachment.getString("source_type")));
        try {
            int status = connection.getResponseCode();
            if (status != 200) {
                byte[] bytes = read(connection.getErrorStream(), 1024 * 1024);
                throw new Failure(status, new JSONObject(new String(bytes, "UTF-8")).optString("error", "Archivo no disponible."));
            }
            File directory = new File(context.getCacheDir(), "documents");
            directory.mkdirs();
            File[] remaining = directory.listFiles();
            // Anything older than 3,600,000 ms (one hour) is removed, sidecars included. That is
            // the same age at which `DocumentProvider` stops serving a file.
            if (remaining != null) for (File old : remaining) if (System.currentTimeMillis() - old.lastModified() > 3600000L) old.delete();
            // The first pattern strips everything up to the last dot, and the second drops
            // non-alphanumerics. "report.final.PDF" yields "PDF". A name with no dot, such as
            // "archivo", is kept whole.
            String extension = attachment.optString("original_name", "archivo").replaceAll(".*\\.", "").replaceAll("[^A-Za-z0-9]", "");
            if (extension.length() > 8) extension = "bin";
            File temporary = new File(directory, UUID.randomUUID() + "." + extension);
            // The byte count is checked before each write, so at most 50 MiB reaches disk. Any
            // failure deletes the partial file and rethrows.
            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[8192]; long total = 0; int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    if (total > MAX_DOCUMENT) throw new IOException("El archivo supera 50 MB.");
                    output.write(buffer, 0, read);
                }
            } catch (Exception error) { temporary.delete(); throw error; }
            // Ties the cached file to the session token that downloaded it.
            try (FileOutputStream owner = new FileOutputStream(temporary.getPath() + ".owner")) {
                owner.write(new JSONObject().put("token_hash", tokenHash(token)).toString().getBytes("UTF-8"));
            }
            return temporary;
        } finally { connection.disconnect(); }
    }
}
