/*
 * Checks the documents content provider and two Api helpers under Robolectric. Each test gets a
 * fresh host application, a provider instance and the cache "documents" directory. The helpers
 * write a session record through Store and place files there, each with an optional ".owner"
 * sidecar. The tests then read those files back through provider.openFile, which turns a refusal
 * into null. The provider decides at each open from the session and files as they are at that
 * moment: the lease test writes the document first and changes the session three times, and each
 * open gets a different answer.
 */
package com.soldedex.gestion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.soldedex.host.Host;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocumentAccessTest {
    private Application app;
    private DocumentProvider provider;
    /**
     * The tests write files here by plain name and expect the provider to serve them from the same
     * place, so this path and the provider's must agree.
     */
    private File directory;

    @Before public void prepare() {
        app = Host.prepare();
        provider = Robolectric.setupContentProvider(DocumentProvider.class);
        directory = new File(app.getCacheDir(), "documents");
        // FileOutputStream cannot create missing parent directories, so the directory must exist
        // before any document is written.
        directory.mkdirs();
    }

    @Test public void readIsCappedAndClosesTheStream() throws Exception {
        // One MB is 1,048,576 bytes: a stream of exactly that size passes and one byte more must
        // fail.
        int mb = 1024 * 1024;
        assertEquals(mb, Api.read(new ByteArrayInputStream(new byte[mb]), mb).length);
        boolean[] closed = {false};
        // This anonymous subclass only records close(), which proves that read closes its stream
        // even when it fails on the size limit.
        InputStream over = new ByteArrayInputStream(new byte[mb + 1]) { @Override public void close() { closed[0] = true; } };
        assertEquals("El contenido supera el límite de 1 MB.", assertThrows(IOException.class, () -> Api.read(over, mb)).getMessage());
        assertTrue(closed[0]);
        // A null stream is not an error here; it yields an empty array.
        assertEquals(0, Api.read(null, mb).length);
    }

    @Test public void tokenHashIsLowercaseSha256Hex() throws Exception {
        // The expected value is the 64-character lowercase hex form of a SHA-256 digest. The
        // document helper relies on the same function to write the owner sidecars.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Api.tokenHash("abc"));
    }

    @Test public void servesOnlyUuidFilesOwnedByTheSessionInReadMode() throws Exception {
        // The session is one hour old (3,600,000 ms), so the session lease allows reading and only
        // the file rules below decide.
        session(false, 3_600_000);
        String owned = document(UUID.randomUUID() + ".pdf", "tok");
        assertArrayEquals("PDF".getBytes("UTF-8"), read(owned, "r"));
        // Every mode that could write is refused, even for a file the session owns.
        for (String mode : new String[]{"w", "rw", "rwt"}) assertFalse(mode, opens(owned, mode));
        // A name that is not a UUID is refused even though its owner file matches.
        assertFalse(opens(document("informe.pdf", "tok"), "r"));
        // The sidecar itself is never served, although its name is in the same directory.
        assertFalse(opens(owned + ".owner", "r"));
        assertFalse(opens(document(UUID.randomUUID() + ".pdf", null), "r"));
        // The owner file holds the hash of another token, so ownership fails.
        assertFalse(opens(document(UUID.randomUUID() + ".pdf", "otro"), "r"));
        String old = document(UUID.randomUUID() + ".pdf", "tok");
        // This file is backdated 3,700,000 ms, just over an hour. It is refused although its owner
        // matches, so the provider also checks each file's age.
        new File(directory, old).setLastModified(System.currentTimeMillis() - 3_700_000);
        assertFalse(opens(old, "r"));
    }

    @Test public void lockedSessionOrExpiredLeaseHidesEveryFile() throws Exception {
        String owned = document(UUID.randomUUID() + ".pdf", "tok");
        session(true, 3_600_000);
        assertFalse(opens(owned, "r"));
        // A last_sync eight days old (691,200,000 ms) ends the lease while an hour-old one does
        // not, so the limit lies somewhere between the two.
        session(false, 8 * 86_400_000L);
        assertFalse(opens(owned, "r"));
        session(false, 3_600_000);
        // Going back to a fresh, unlocked session serves the same file again, which shows that no
        // refusal is remembered between opens.
        assertTrue(opens(owned, "r"));
    }

    private void session(boolean locked, long age) throws Exception {
        // The token is always "tok", so only documents written with that owner match this session.
        new Store(app).write(new JSONObject().put("token", "tok").put("locked", locked).put("last_sync", System.currentTimeMillis() - age));
    }

    /** Writes a cached document and, unless owner is null, its .owner file as Api.download does. */
    private String document(String name, String owner) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(directory, name))) { out.write("PDF".getBytes("UTF-8")); }
        // The sidecar holds only the token's hash under "token_hash"; the raw token is never
        // written to disk.
        if (owner != null) try (FileOutputStream out = new FileOutputStream(new File(directory, name + ".owner"))) {
            out.write(new JSONObject().put("token_hash", Api.tokenHash(owner)).toString().getBytes("UTF-8"));
        }
        return name;
    }

    /**
     * The authority must match the provider's, and the last path segment is taken as the file
     * name.
     */
    private static Uri uri(String name) { return Uri.parse("content://com.soldedex.gestion.documents/" + name); }

    private boolean opens(String name, String mode) throws IOException { return read(name, mode) != null; }

    /** The served bytes, or null when refused. */
    private byte[] read(String name, String mode) throws IOException {
        ParcelFileDescriptor descriptor;
        // The provider refuses by throwing FileNotFoundException, which becomes null so that opens
        // can test for it.
        try { descriptor = provider.openFile(uri(name), mode); } catch (FileNotFoundException refused) { return null; }
        // try-with-resources closes the descriptor once all bytes are read.
        try (ParcelFileDescriptor open = descriptor) { return new FileInputStream(open.getFileDescriptor()).readAllBytes(); }
    }
}
