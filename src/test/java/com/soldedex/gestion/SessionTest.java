/*
 * Drives the app's screens under Robolectric and checks, after each step, both the local encrypted
 * state, read through state() and Store, and the test server's tables and tokens, read through
 * server.dump(). The tests cover sign-in per account type, the educator's forced new password, the
 * refusal of another account or a logout while changes are queued, each way a queued change
 * reaches the server, and the return to login on a revoked token or an expired lease. The helpers
 * below create changes offline and bring the network back without letting the network callback
 * sync on its own.
 */
package com.soldedex.gestion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.soldedex.host.Host;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowToast;

public class SessionTest extends Harness {
    /**
     * Accounts known to the test server; each test types the matching password inline, and
     * signIn's first argument selects the family account type when true.
     */
    private static final String OWNER = "dueno@ayni.test", FAMILY = "familia@ayni.test", EDUCATOR = "educador@ayni.test";
    /**
     * Labels of the two inputs that appear only while an educator sets a new password on first
     * login.
     */
    private static final String NEW_PASS = "Nueva contraseña (mínimo 12 caracteres)", REPEAT = "Repetir nueva contraseña";


    /** Creates a dog from home through its form while offline. */
    private void offlineDog(String name) {
        // Offline first, so the save goes into the queue instead of to the server; tests then see
        // queued() at 1 and serverDog returning null.
        Host.network(app, false);
        click("Inicio"); click("Hojas de vida"); click("Nuevo");
        field("Nombre del perro").setText(name); field("Responsable").setText("Rosa Gil"); field("Ciudad o sector").setText("Bello");
        click("Guardar en el teléfono");
    }

    /** Back online without the network callback firing, so only the trigger under test syncs. */
    private void quietlyOnline() {
        // With callback dispatch off, the app's network callback never hears that the network
        // returned, so nothing syncs until the test presses the button, resumes, runs the job or
        // calls the callbacks itself.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkCallbacksEnabled(false);
        Host.network(app, true);
    }

    private static JSONObject row(JSONArray rows, String field, String value) {
        // Returns the first row whose field equals value, or null, which tests use to assert that
        // a row is absent.
        for (int i = 0; i < rows.length(); i++) if (value.equals(rows.optJSONObject(i).optString(field))) return rows.optJSONObject(i);
        return null;
    }
    private JSONObject serverDog(String name) throws Exception { return row(server.dump().getJSONObject("tables").getJSONArray("dogs"), "dog_name", name); }
    /**
     * Reads the local copy through Store.view, where a row still waiting in the queue carries
     * _pending.
     */
    private JSONObject localDog(String name) throws Exception { return row(new Store(app).view(state(), "dogs"), "dog_name", name); }
    private int queued() throws Exception { return state().getJSONArray("queue").length(); }
    private JSONObject session(String token) throws Exception { return server.dump().getJSONObject("tokens").getJSONObject(token); }
    /**
     * Logs out on the server with the app's own token, so the server revokes it while the phone
     * still holds it and the next sync is refused.
     */
    private void revoke() throws Exception { Api.call(state().getString("token"), new JSONObject().put("action", "logout")); }
    /** Moves the last sync back eight days and lets the app's lease check run. */
    private void expireLease() throws Exception {
        // Eight days is past the seven-day lease that StartTest probes: 8 × 86,400,000 =
        // 691,200,000 ms before now.
        new Store(app).write(state().put("last_sync", System.currentTimeMillis() - 8 * 86_400_000L));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }

    private ShadowJobService runSyncJob() {
        // onStartJob gets null parameters and must return true, so the work continues after it
        // returns; settle() lets it finish before the shadow reports jobFinished and the
        // reschedule flag.
        SyncJob job = Robolectric.buildService(SyncJob.class).create().get();
        assertTrue(job.onStartJob(null));
        settle();
        return shadowOf(job);
    }

    @Test public void signsInAsStaffAndAsFamilyAndDownloadsTheirData() throws Exception {
        owner();
        assertTrue(texts().containsAll(List.of("Mi jornada en AYNI", "Agenda", "Planes y procesos", "Prediagnósticos", "Cerrar sesión")));
        JSONObject staff = state();
        assertEquals("u-owner", staff.getJSONObject("actor").getString("id"));
        // The owner downloads two dogs and two diagnostics, while the family account below gets
        // only d-luna and no diagnostics.
        assertEquals(2, staff.getJSONObject("data").getJSONArray("dogs").length());
        assertEquals(2, staff.getJSONObject("data").getJSONArray("diagnostics").length());
        assertFalse(session(staff.getString("token")).getBoolean("revoked"));

        // Clearing the store drops the owner's session so the family signs in as on a fresh
        // install.
        new Store(app).clear();
        signIn(true, FAMILY, "clave-familia-2026");
        assertTrue(texts().containsAll(List.of("Mis perros y sus avances", "Mis perros", "Clases y solicitudes")));
        JSONObject family = state().getJSONObject("data");
        assertEquals(1, family.getJSONArray("dogs").length());
        assertNotNull(row(family.getJSONArray("dogs"), "id", "d-luna"));
        assertEquals(0, family.getJSONArray("diagnostics").length());
    }

    @Test public void wrongCredentialsShowTheServerMessageAndStoreNothing() throws Exception {
        signIn(false, OWNER, "clave-equivocada");
        assertEquals("Correo, contraseña o tipo de cuenta incorrectos.", dialogText());
        // The right password with the family type selected fails with the same message as a wrong
        // password.
        signIn(true, OWNER, "clave-dueno-2026");
        assertEquals("Correo, contraseña o tipo de cuenta incorrectos.", dialogText());
        assertTrue(texts().contains("Bienvenido a AYNI"));
        assertTrue(state().optString("token").isEmpty());
    }

    @Test public void educatorFirstLoginSetsANewPassword() throws Exception {
        signIn(false, EDUCATOR, "clave-inicial-2026");
        assertTrue(texts().containsAll(List.of(NEW_PASS, REPEAT)));
        assertTrue(state().optString("token").isEmpty());
        // Five characters, under the twelve-character minimum, are refused by a dialog and no
        // session starts.
        field(NEW_PASS).setText("corta"); field(REPEAT).setText("corta");
        click("Entrar y descargar datos");
        assertEquals("La nueva contraseña debe tener al menos 12 caracteres.", dialogText());
        field(NEW_PASS).setText("educador-nueva-2027"); field(REPEAT).setText("educador-nueva-2027");
        click("Entrar y descargar datos");
        assertTrue(texts().containsAll(List.of("Mi jornada en AYNI", "Agenda", "Hojas de vida", "Seguimientos")));
        assertEquals("u-educator", state().getJSONObject("actor").getString("id"));

        click("Cerrar sesión"); confirm();
        // After logout the initial password no longer works; only the nineteen-character one set
        // at first login does.
        signIn(false, EDUCATOR, "clave-inicial-2026");
        assertEquals("Correo, contraseña o tipo de cuenta incorrectos.", dialogText());
        signIn(false, EDUCATOR, "educador-nueva-2027");
        assertTrue(texts().contains("Mi jornada en AYNI"));
    }

    @Test public void anotherAccountIsRefusedWhileChangesAreQueued() throws Exception {
        owner();
        offlineDog("Nala");
        // Revoking first makes the sync on resume fail, locking the stored session with Nala still
        // queued.
        revoke();
        quietlyOnline();
        open(); // the sync on resume gets 401 and returns to login
        assertTrue(state().getBoolean("locked"));
        assertTrue(texts().contains("Bienvenido a AYNI"));

        signIn(true, FAMILY, "clave-familia-2026");
        assertEquals("Hay cambios pendientes de otra cuenta. Inicia sesión con la cuenta anterior para sincronizarlos.", dialogText());
        // The refused sign-in keeps the owner as actor and leaves the queued change untouched.
        assertEquals("u-owner", state().getJSONObject("actor").getString("id"));
        assertEquals(1, queued());

        // Signing back in as the owner syncs at once: the queue empties and the server row carries
        // the guardian typed offline.
        owner();
        assertTrue(texts().contains("Mi jornada en AYNI"));
        assertEquals(0, queued());
        assertEquals("Rosa Gil", serverDog("Nala").getString("guardian_name"));
    }

    @Test public void syncButtonSendsTheQueueAndDownloadsTheSnapshot() throws Exception {
        owner();
        offlineDog("Nala");
        // A write killed on an older platform leaves only AtomicFile's backup: token and queue stay.
        File base = new File(app.getFilesDir(), "ayni-state.bin");
        assertTrue(base.renameTo(new File(base.getPath() + ".bak")));
        // localDog reads through Store, so finding the pending row here shows the read fell back
        // to the .bak file.
        assertEquals("pending", localDog("Nala").getString("_pending"));
        click("Sincronizar");
        // The device is still offline from offlineDog, so the button only reports that the changes
        // stay saved.
        assertEquals("Sin conexión. Tus cambios siguen guardados.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, queued());
        assertNull(serverDog("Nala"));

        quietlyOnline();
        click("Sincronizar");
        assertEquals("Sincronización terminada. Enviados: 1. Para revisar: 0.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, queued());
        JSONObject local = localDog("Nala");
        assertFalse(local.has("_pending"));
        // Matching _rev values show the snapshot was downloaded after the push and replaced the
        // local row.
        assertEquals(serverDog("Nala").getString("_rev"), local.getString("_rev"));
        assertTrue(texts().contains("Nala"));
    }

    @Test public void syncRunsOnAValidatedNetworkOnResumeAndInTheBackground() throws Exception {
        owner();
        offlineDog("Uno");
        quietlyOnline();
        assertNull(serverDog("Uno"));
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // Calls the registered callbacks by hand with the active network's capabilities, as the
        // system would report a validated network.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks())
            callback.onCapabilitiesChanged(manager.getActiveNetwork(), manager.getNetworkCapabilities(manager.getActiveNetwork()));
        settle();
        assertNotNull(serverDog("Uno"));

        offlineDog("Dos");
        quietlyOnline();
        assertNull(serverDog("Dos"));
        open();
        assertNotNull(serverDog("Dos"));

        offlineDog("Tres");
        quietlyOnline();
        JobScheduler scheduler = activity.getSystemService(JobScheduler.class);
        // Both job ids are scheduled by now; the test runs SyncJob directly rather than waiting on
        // the scheduler.
        assertNotNull(scheduler.getPendingJob(18001));
        assertNotNull(scheduler.getPendingJob(18002));
        assertNull(serverDog("Tres"));
        ShadowJobService job = runSyncJob();
        assertNotNull(serverDog("Tres"));
        assertFalse(localDog("Tres").has("_pending"));
        assertTrue(job.getIsJobFinished());
        assertFalse(job.getIsRescheduleNeeded());
    }

    @Test public void revokedTokenInTheBackgroundLocksAndTheOpenAppReturnsToLogin() throws Exception {
        owner();
        revoke();
        ShadowJobService job = runSyncJob();
        assertTrue(job.getIsJobFinished());
        // A refused token is not retried: the job finishes without a reschedule and locks the
        // stored session.
        assertFalse(job.getIsRescheduleNeeded());
        assertTrue(state().getBoolean("locked"));
        // The job leaves the open screen alone; home stays until the main looper runs 30 seconds
        // and the app's own check shows login.
        assertTrue(texts().contains("Mi jornada en AYNI"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        settle();
        assertTrue(texts().contains("Bienvenido a AYNI"));
    }

    @Test public void expiredLeaseReturnsToLoginAndKeepsTheOpenFormAsDraft() throws Exception {
        owner();
        click("Hojas de vida"); click("Nuevo");
        field("Nombre del perro").setText("Kira");
        expireLease();
        settle();
        assertTrue(texts().contains("Bienvenido a AYNI"));
        // The unsaved form survives under protected_draft with its row, and the next sign-in
        // offers to recover it.
        assertEquals("Kira", state().getJSONObject("protected_draft").getJSONObject("row").getString("dog_name"));

        owner();
        click("Recuperar borrador");
        assertEquals("Kira", field("Nombre del perro").getText().toString());

        // A new entry in the notes of a synced class comes back in its field and is sent.
        click("Inicio"); click("Agenda");
        select(0, 1);
        click("Clase 1 · Luna"); click("Editar");
        field("Notas").setText("Entrada local nueva.");
        // The same holds for an edit of an existing class: notes typed before expiry come back in
        // their field.
        expireLease();
        owner();
        click("Recuperar borrador");
        assertEquals("Entrada local nueva.", field("Notas").getText().toString());
        click("Guardar en el teléfono");
        // The server keeps the earlier notes and appends the new entry after a bracketed prefix;
        // (?s) lets .* cross line breaks.
        assertTrue(serverRow("events", "id", "e-class1").getString("notes").matches("(?s)Llevar premios.*\\] Entrada local nueva\\."));
    }

    @Test public void logoutIsRefusedWhileQueuedThenClearsTheCopyAndRevokesTheToken() throws Exception {
        owner();
        offlineDog("Nala");
        click("Inicio"); click("Cerrar sesión");
        // Logout is refused with this dialog while a change is queued, and dismissing it leaves
        // the queue as it was.
        assertEquals("Hay cambios sin sincronizar", String.valueOf(shadowOf(dialog()).getTitle()));
        dialog().dismiss();
        assertEquals(1, queued());

        quietlyOnline();
        click("Sincronizar");
        String token = state().getString("token");
        // A random file under cache/documents, which logout must delete along with the data and
        // token.
        File cached = new File(app.getCacheDir(), "documents/" + java.util.UUID.randomUUID() + ".pdf");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        click("Cerrar sesión"); confirm();
        assertTrue(texts().contains("Bienvenido a AYNI"));
        assertTrue(state().optString("token").isEmpty());
        assertEquals(0, state().getJSONObject("data").length());
        assertFalse(cached.exists());
        // Polls up to 200 × 20 ms = 4 s, since the server may record the revocation after the
        // login screen is already shown.
        for (int i = 0; i < 200 && !session(token).getBoolean("revoked"); i++) Thread.sleep(20);
        assertTrue(session(token).getBoolean("revoked"));
    }
}
