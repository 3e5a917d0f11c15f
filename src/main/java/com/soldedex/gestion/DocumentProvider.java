/*
 * Serves files from the "documents" cache folder read-only through content URIs. `file()` is the
 * gate used by both `openFile` and `query`. It requires a UUID-style name, a file no older than
 * one hour and an unlocked session that has a token and an unexpired lease. It also requires a
 * sidecar whose hash matches that token. Every refusal surfaces as `FileNotFoundException`, and
 * `query` turns that into null.
 */
package com.soldedex.gestion;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.json.JSONObject;

public final class DocumentProvider extends ContentProvider {
    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // `UUID.toString` gives 36 lowercase hex digits and hyphens, matching the names `download`
        // creates. The second dot in "x.pdf.owner" makes sidecars unreachable by URI.
        if (name == null || !name.matches("[a-f0-9-]{36}\\.[A-Za-z0-9]{1,8}")) throw new FileNotFoundException();
        File file = new File(new File(getContext().getCacheDir(), "documents"), name);
        if (!file.isFile() || System.currentTimeMillis() - file.lastModified() > 3600000L) throw new FileNotFoundException();
        try {
            JSONObject session = new Store(getContext()).read();
            if (session.optBoolean("locked") || session.optString("token").isEmpty()
                    || PendingQueue.leaseExpired(session.optLong("last_sync"), System.currentTimeMillis())) {
                throw new FileNotFoundException();
            }
            JSONObject owner = new JSONObject(new String(Files.readAllBytes(new File(file.getPath() + ".owner").toPath()), "UTF-8"));
            if (!owner.optString("token_hash").equals(Api.tokenHash(session.optString("token")))) throw new FileNotFoundException();
        } catch (Exception error) { throw new FileNotFoundException(); }
        return file;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted; "rw", "w" and "rt" are all refused.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        // No access check runs here. A name without a dot gives `lastIndexOf` -1, so the whole
        // name is used as the extension.
        String name = uri.getLastPathSegment(); String extension = name == null ? "" : name.substring(name.lastIndexOf('.') + 1);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mime == null ? "application/octet-stream" : mime;
    }

    /**
     * Ignores the requested columns and always returns the display name and size, or null when
     * access is refused.
     */
    @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String sort) {
        try {
            File file = file(uri);
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        } catch (Exception e) { return null; }
    }

    @Override public boolean onCreate() { return true; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
