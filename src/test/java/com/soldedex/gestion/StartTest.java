/*
 * Checks what the app opens from a given stored state: no state leads to login, a session within
 * its seven-day lease leads to a home whose cards follow the actor's type and permissions, and an
 * older one leads back to login. session() writes that state straight through Store and cuts the
 * network, so no sync alters it. The last test reads the stored file raw to check it is an
 * encrypted envelope tied to the keystore key.
 */
package com.soldedex.gestion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.soldedex.host.AndroidKeyStoreProvider;
import com.soldedex.host.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class StartTest extends Harness {
    private static final long DAY = 86_400_000L;

    /** Stores an unlocked session synced that long ago and keeps the device offline, so no sync runs. */
    private void session(String type, long age, String... permissions) throws Exception {
        // A fake token and empty data are enough because the device stays offline.
        new Store(app).write(new JSONObject().put("token", "t-1").put("locked", false)
                .put("last_sync", System.currentTimeMillis() - age).put("queue", new JSONArray()).put("data", new JSONObject())
                .put("actor", new JSONObject().put("id", "7").put("type", type).put("role", "educator").put("name", "Ana")
                        .put("permissions", new JSONArray(Arrays.asList(permissions)))));
        Host.network(app, false);
    }

    @Test public void newInstallationOpensLogin() {
        open();
        assertTrue(texts().containsAll(List.of("Bienvenido a AYNI", "Equipo AYNI", "Familia / tenedor", "Correo", "Contraseña", "Entrar y descargar datos")));
    }

    @Test public void storedSessionOpensHomeWithOnlyPermittedCards() throws Exception {
        session("staff", DAY, "agenda", "dogs", "followups");
        open();
        List<String> staff = texts();
        // Documentos shows though no permission names it, and the cards checked next stay hidden
        // with only these three permissions.
        assertTrue(staff.toString(), staff.containsAll(List.of("Mi jornada en AYNI", "Agenda", "Hojas de vida", "Seguimientos", "Documentos")));
        for (String hidden : List.of("Bienvenido a AYNI", "Planes y procesos", "Prediagnósticos", "Usuarios y permisos", "Sincronizar Google Calendar")) assertFalse(hidden, staff.contains(hidden));

        // A family actor with no permissions still gets the family home, so the type chooses the
        // home.
        session("family", DAY);
        open();
        List<String> family = texts();
        assertTrue(family.toString(), family.containsAll(List.of("Mis perros y sus avances", "Mis perros", "Clases y solicitudes", "Documentos y certificados")));
        assertFalse(family.contains("Agenda"));
    }

    @Test public void expiredLeaseOpensLogin() throws Exception {
        // Seven days plus one minute, 604,860,000 ms, is just past the lease.
        session("staff", 7 * DAY + 60_000, "agenda");
        open();
        assertTrue(texts().contains("Bienvenido a AYNI"));
        assertFalse(texts().contains("Mi jornada en AYNI"));
    }

    @Test public void storeEncryptsWithTheKeystoreKey() throws Exception {
        new Store(app).write(new JSONObject().put("token", "secret-token"));
        String disk = new String(Files.readAllBytes(new File(app.getFilesDir(), "ayni-state.bin").toPath()), "UTF-8");
        // The file holds only a JSON envelope with body and iv, and no plain token.
        assertEquals(List.of("body", "iv"), sorted(new JSONObject(disk).names()));
        assertFalse(disk.contains("secret-token"));
        assertEquals("secret-token", new Store(app).read().getString("token"));
        // Without the keystore's key the envelope can no longer be opened.
        AndroidKeyStoreProvider.install();
        // The new provider starts with an empty key map, so the alias used to write is gone and
        // reading throws.
        assertThrows(Exception.class, () -> new Store(app).read());
    }

    /**
     * names() has no fixed order, so sorting keeps the comparison stable.
     */
    private static List<String> sorted(JSONArray names) throws Exception {
        String[] out = new String[names.length()];
        for (int i = 0; i < out.length; i++) out[i] = names.getString(i);
        Arrays.sort(out);
        return List.of(out);
    }
}
