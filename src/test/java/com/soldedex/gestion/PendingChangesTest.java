/*
 * Robolectric tests that drive the app screen by screen. They switch the network off and on with
 * Host.network to check what happens to changes queued on the phone. One test covers a stale edit
 * that must be reviewed before it and a change that depends on it can be sent. Another checks that
 * discarding a new dog also drops its queued process. A third checks that a family change for an
 * unlinked dog is held back until the link returns. The last two check that approving or rejecting
 * a request reaches the server at once. asOwner opens a second staff session through Api.call to
 * change server data behind the phone's back, and row and table read the server's dump to check
 * the outcome.
 */
package com.soldedex.gestion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.soldedex.host.Host;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PendingChangesTest extends Harness {
    /**
     * Staff login for the separate session that asOwner opens; it must be an account the test
     * server accepts, or no token comes back.
     */
    private static final String OWNER = "dueno@ayni.test", OWNER_PASSWORD = "clave-dueno-2026";

    /**
     * The breed edit and a new process for the same dog are queued offline. Another session then
     * moves the dog's server revision, so the next sync must flag the edit as a conflict and hold
     * the process back until the user reviews and saves again.
     */
    @Test public void staleEditIsReviewedSavedAgainAndReleasesItsDependant() throws Exception {
        owner();
        Host.network(app, false);
        click("Hojas de vida"); click("Toby"); click("Editar");
        field("Raza o cruce").setText("Mestizo");
        click("Guardar en el teléfono");
        newProcess(2, "Plan Refuerzo");
        // This base is the seed revision the phone edited against, so the server accepts this city
        // change and advances the revision, leaving the phone's queued edit stale.
        asOwner("{action:'mutate',operation:{mutation_id:'other-1',kind:'dogs',id:'d-toby',base:'seed-d-toby-1',payload:{city:'Sabaneta'}}}");
        Host.network(app, true);
        click("Inicio"); click("Hojas de vida"); click("Sincronizar");
        assertTrue(screen(), texts().contains("Marta Ruiz\nRequiere revisión"));
        JSONArray queue = state().getJSONArray("queue");
        // Queue order is kept: the dog edit is first and is in conflict, and the process created
        // after it stays pending instead of being sent.
        assertEquals("conflict", queue.getJSONObject(0).getString("state"));
        assertEquals("pending", queue.getJSONObject(1).getString("state"));
        // Still two processes on the server, so the held-back process was not created during the
        // failed sync.
        assertEquals(2, table("processes").length());

        click("Pendientes");
        assertTrue(screen().contains("El registro cambió en el servidor"));
        click("Revisar versiones");
        // The review dialog lists server values field by field: the breed still has its server
        // value, and the city has the other session's change.
        assertTrue(dialogText(), dialogText().contains("Raza o cruce: Criollo\n") && dialogText().contains("Ciudad o sector: Sabaneta\n"));
        confirm();
        // After confirming, the form still holds the phone's own breed. The server's city is typed
        // in by hand so that the resave keeps both changes.
        assertEquals("Mestizo", field("Raza o cruce").getText().toString());
        field("Ciudad o sector").setText("Sabaneta");
        click("Guardar en el teléfono");

        // Saving the reviewed form empties the whole queue, so the resave also released the
        // dependent process and both reached the server.
        assertEquals(0, state().getJSONArray("queue").length());
        JSONObject toby = row("dogs", "d-toby");
        assertEquals("Mestizo", toby.getString("breed"));
        assertEquals("Sabaneta", toby.getString("city"));
        // row with a null id returns the newest process, which must now point at the dog that was
        // in conflict.
        assertEquals("d-toby", row("processes", null).getString("dog_id"));
        assertFalse(screen().contains("Requiere revisión"));

        // A new entry in the internal observations of a synced followup is reviewed as the user's own value.
        Host.network(app, false);
        // Same conflict path for a followup: the other session changes only progress, while the
        // phone appends a new internal observation.
        click("Inicio"); click("Seguimientos"); click("Luna"); click("Clase 1 · Luna");
        field("Observaciones internas").setText("Entrada local nueva.");
        click("Guardar en el teléfono");
        asOwner("{action:'mutate',operation:{mutation_id:'other-2',kind:'followups',id:'fu-1',base:'seed-fu-1-1',payload:{progress:'Sigue la correa.'}}}");
        Host.network(app, true);
        click("Sincronizar"); click("Inicio"); click("Pendientes"); click("Revisar versiones"); confirm();
        // Review keeps the phone's new observation in the field rather than replacing it with the
        // server text.
        assertEquals("Entrada local nueva.", field("Observaciones internas").getText().toString());
        click("Guardar en el teléfono");
        // The saved observations keep the earlier text and end with the new entry after a closing
        // bracket, so a local entry is appended, not overwritten.
        assertTrue(row("followups", "fu-1").getString("observations").matches("(?s)Se distrae.*\\] Entrada local nueva\\."));
    }

    /**
     * The process is created for the dog that exists only on the phone, so it depends on that
     * dog's queued creation; discarding the dog must take the process with it.
     */
    @Test public void discardingANewDogDropsTheProcessQueuedForIt() throws Exception {
        owner();
        Host.network(app, false);
        click("Hojas de vida"); click("Nuevo");
        field("Nombre del perro").setText("Nala");
        field("Responsable").setText("Sara Gil");
        field("Ciudad o sector").setText("Itagüí");
        click("Guardar en el teléfono");
        // Index 3 of the dog spinner is the new dog; index 2 is the already synced dog used in the
        // first test.
        newProcess(3, "Plan Nala");
        assertEquals(2, state().getJSONArray("queue").length());

        // Only the dog's entry is discarded, yet the empty-queue message shows that the process
        // entry went as well.
        click("Pendientes"); click("Descartar cambio"); confirm();
        assertTrue(texts().contains("No tienes cambios pendientes."));
        assertEquals(0, state().getJSONArray("queue").length());
        Host.network(app, true);
        click("Sincronizar");
        // Both server tables keep their seed size after syncing, so neither discarded entry was
        // sent.
        assertEquals(2, table("dogs").length());
        assertEquals(2, table("processes").length());
    }

    /**
     * The family queues a schedule proposal offline. The owner then unlinks all the family's dogs,
     * so the next sync must hold the change back instead of sending or dropping it, and release it
     * once the dog is linked again.
     */
    @Test public void changeForADogNoLongerLinkedIsQuarantinedUntilAccessReturns() throws Exception {
        signIn(true, "familia@ayni.test", "clave-familia-2026");
        Host.network(app, false);
        click("Mis perros"); click("Luna"); click("Proponer horario");
        field("Inicio").setText("28/12/2026 10:00");
        field("Lugar o dirección").setText("Parque Lleras");
        click("Guardar en el teléfono");
        // The base is the family record's current revision, and the empty list removes every
        // linked dog; the returned rev becomes the base for relinking later.
        String rev = linkFamily("acc-family-1", "[]").getString("rev");
        Host.network(app, true);
        click("Sincronizar");
        assertEquals("quarantined", state().getJSONArray("queue").getJSONObject(0).getString("state"));
        click("Pendientes");
        assertTrue(screen().contains("Acceso retirado. El cambio se conserva protegido"));
        // A quarantined entry offers no way to view its local content while access is withdrawn.
        assertFalse(texts().contains("Ver cambio local"));
        assertEquals(3, table("events").length());

        // Relinking uses the revision returned by the unlinking call; an older base would be
        // rejected as stale.
        linkFamily(rev, "['d-luna']");
        click("Sincronizar");
        assertEquals(0, state().getJSONArray("queue").length());
        // Index 3 is the fourth event, the one added after the three seed events, so the released
        // proposal arrived with its status and location.
        JSONObject request = table("events").getJSONObject(3);
        assertEquals("requested", request.getString("status"));
        assertEquals("Parque Lleras", request.getString("location"));
    }

    /**
     * No sync is clicked, so matching revisions on the server and on the phone show that the
     * decision was sent immediately and the phone took the server's new revision.
     */
    @Test public void approvingARequestIsSentAtOnceAndShownConfirmed() throws Exception {
        owner();
        decide("Aprobar solicitud", "Los esperamos en la casa.");
        openAll();
        JSONObject event = row("events", "e-request");
        assertEquals("confirmed", event.getString("status"));
        assertEquals("Los esperamos en la casa.", event.getString("change_note"));
        assertEquals(event.getString("_rev"), local("events", "e-request").getString("_rev"));
        assertTrue(screen(), texts().contains("22/12/2026 16:00\nConfirmado · Luna"));
    }

    /**
     * A note of only spaces counts as empty. The toast appears, the server logs no mutation and
     * the request keeps its seed revision; then a real reason goes through.
     */
    @Test public void rejectingNeedsAReason() throws Exception {
        owner();
        decide("Rechazar solicitud", "  ");
        assertEquals("Escribe el motivo del rechazo.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.dump().getJSONObject("mutations").length());
        assertEquals("seed-e-request-1", row("events", "e-request").getString("_rev"));

        click("Rechazar solicitud");
        dialogField().setText("Sin cupo esa semana.");
        confirm();
        openAll();
        assertEquals("cancelled", row("events", "e-request").getString("status"));
        assertEquals("cancelled", local("events", "e-request").getString("status"));
        assertTrue(screen(), texts().contains("22/12/2026 16:00\nSolicitud rechazada / cancelada · Luna"));
    }

    /** Opens the request from the agenda and gives the decision with this note. */
    private void decide(String button, String note) {
        click("Agenda"); click("Propuesta de horario"); click(button);
        dialogField().setText(note);
        confirm();
    }

    /**
     * Chooses option 2 of the first spinner on screen, the agenda filter the assertions need so
     * that the decided request is listed.
     */
    private void openAll() { select(0, 2); }

    /**
     * Takes the first text field inside the open dialog, where the decision note or rejection
     * reason is typed.
     */
    private EditText dialogField() { return views(dialog().getWindow().getDecorView(), EditText.class).get(0); }

    /**
     * dog is a position in the dog spinner, not an id; four classes is inside the range the
     * process form accepts.
     */
    private void newProcess(int dog, String plan) {
        click("Inicio"); click("Planes y procesos"); click("Nuevo");
        select(0, dog);
        field("Plan").setText(plan);
        field("Número de clases").setText("4");
        click("Guardar en el teléfono");
    }

    /**
     * The same dog list fills both dog_ids and schedule_dog_ids, so access to a record and
     * permission to propose schedules always change together; base must be the family record's
     * current revision.
     */
    private JSONObject linkFamily(String base, String dogs) throws Exception {
        return asOwner("{action:'users',subaction:'save_family',id:'f-family',base:'" + base + "',data:{full_name:'Familia Pérez',"
                + "email:'familia@ayni.test',phone:'3001234567',dog_ids:" + dogs + ",schedule_dog_ids:" + dogs + "}}");
    }

    /** Another session of the owner, acting on the server meanwhile. */
    private JSONObject asOwner(String body) throws Exception {
        // Every call logs in again, so each change comes from a fresh staff session separate from
        // the app's own.
        String token = Api.call(null, new JSONObject().put("action", "login").put("type", "staff")
                .put("email", OWNER).put("password", OWNER_PASSWORD)).getString("token");
        return Api.call(token, new JSONObject(body));
    }

    private JSONArray table(String name) throws Exception { return server.dump().getJSONObject("tables").getJSONArray(name); }

    /** The server row with this id, or the newest one when id is null. */
    private JSONObject row(String name, String id) throws Exception {
        // Without an id, the last row in the dump's order is taken as the newest.
        if (id != null) return serverRow(name, "id", id);
        JSONArray rows = table(name);
        return rows.getJSONObject(rows.length() - 1);
    }

}
