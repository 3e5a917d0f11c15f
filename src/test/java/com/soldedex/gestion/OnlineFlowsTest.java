/*
 * Covers online flows that need the server: process status changes, starting processes from
 * diagnostics, WhatsApp contact for schedule requests, in-app notifications and push registration.
 * changeElsewhere edits a row through Api.call with the row's current revision, so the copy the
 * app downloaded goes stale. The tests then expect the server's conflict message rather than an
 * overwrite. The push tests check device tokens in the server dump and notifications in
 * Robolectric's NotificationManager shadow.
 */
package com.soldedex.gestion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Spinner;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.soldedex.host.Host;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class OnlineFlowsTest extends Harness {
    private static JSONObject row(String table, String id) throws Exception { return serverRow(table, "id", id); }

    /** The same change made meanwhile from another device of the account. */
    private void changeElsewhere(String kind, String id, JSONObject payload) throws Exception {
        // A fresh mutation_id keeps the server from treating this as a repeat, and a base equal to
        // the current _rev is accepted, leaving the app's downloaded copy behind.
        Api.call(state().getString("token"), new JSONObject().put("action", "mutate").put("operation", new JSONObject()
                .put("mutation_id", UUID.randomUUID().toString()).put("kind", kind).put("id", id)
                .put("base", row(kind, id).getString("_rev")).put("payload", payload)));
    }

    /**
     * The owner's device tokens are kept under "staff:u-owner"; optJSONArray gives null when none
     * was ever registered.
     */
    private JSONArray devices() throws Exception { return server.dump().getJSONObject("device_tokens").optJSONArray("staff:u-owner"); }
    private String lastDevice() throws Exception { JSONArray d = devices(); return d.getJSONObject(d.length() - 1).getString("device_token"); }
    /**
     * The token Firebase saved in preferences, or "" when none is saved yet.
     */
    private String firebaseToken() { return app.getSharedPreferences("firebase_messaging", 0).getString("device_token", ""); }
    private NotificationManager notices() { return app.getSystemService(NotificationManager.class); }
    private AyniMessagingService service() { return Robolectric.buildService(AyniMessagingService.class).create().get(); }

    @Test public void completedProcessKeepsItsDateAndLeavesTheActiveViews() throws Exception {
        owner();
        // The second agenda filter option lists the active process's class.
        click("Agenda"); select(0, 1);
        assertTrue(texts().contains("Clase 1 · Luna"));
        click("Inicio"); click("Planes y procesos"); click("Plan Convivencia 8 clases"); click("Estado y fecha de culminación");
        field("Fecha de culminación (DD/MM/AAAA)").performClick();
        ((DatePickerDialog) dialog()).updateDate(2026, 11, 20);
        confirm(); // picking the date also selects "Culminado"
        click("Guardar decisión");
        assertEquals("Estado del proceso actualizado.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen(), texts().contains("Luna · Culminado"));
        JSONObject process = row("processes", "p-luna");
        assertEquals("completed 2026-12-20", process.getString("status") + " " + process.getString("completion_date"));
        // The local copy is updated as well, so the screens below reflect the new status without
        // waiting for a sync.
        assertEquals("completed", local("processes", "p-luna").getString("status"));
        click("Inicio"); click("Agenda");
        // A completed process's classes leave the agenda and the process moves to the re-entry
        // history.
        assertFalse(screen(), texts().contains("Clase 1 · Luna"));
        click("Reingresos e historial");
        assertTrue(screen(), texts().contains("Luna"));
    }

    @Test public void decisionOnAProcessChangedMeanwhileShowsTheServersConflict() throws Exception {
        owner();
        click("Planes y procesos"); click("Plan Convivencia 8 clases"); click("Estado y fecha de culminación");
        changeElsewhere("processes", "p-luna", new JSONObject().put("goals", "Paseos sin correa."));
        // The form was opened before the change elsewhere, so the decision below is based on a
        // stale revision.
        select(0, 3);
        click("Guardar decisión");
        assertEquals("El proceso cambió en el servidor. Sincroniza y vuelve a intentarlo.", dialogText());
        // The conflict leaves the server row untouched.
        assertEquals("active", row("processes", "p-luna").getString("status"));
    }

    @Test public void diagnosticStartsAProcessWithANewDogAndPlan() throws Exception {
        owner();
        click("Prediagnósticos"); click("Max · PD-2026-0001"); click("Iniciar proceso educativo (con conexión)");
        field("Plan").setText("Plan Max 8 clases");
        field("Número de clases").setText("8");
        click("Iniciar proceso educativo");
        assertEquals("Caso vinculado a su proceso educativo.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen(), screen().contains("Plan Max 8 clases\nMax · Activo"));
        JSONObject diagnostic = row("diagnostics", "dg-1");
        // Linking goes diagnostic, then process, then dog, each found through the id stored on the
        // one before.
        JSONObject process = row("processes", diagnostic.getString("linked_process_id")), dog = row("dogs", process.getString("dog_id"));
        // The route chosen on the diagnostic is copied onto the new process as its route name.
        assertEquals("in_process Ruta Conductual", diagnostic.getString("status") + " " + diagnostic.getString("chosen_route"));
        assertEquals("8 Ruta Conductual active", process.getInt("total_sessions") + " " + process.getString("route_name") + " " + process.getString("status"));
        assertEquals("Max Laura Martínez dg-1", dog.getString("dog_name") + " " + dog.getString("guardian_name") + " " + dog.getString("diagnostic_id"));
    }

    @Test public void caseJoinsAnExistingDogOnceWithAValidPlan() throws Exception {
        owner();
        click("Agenda"); click("Clase de proceso activo"); activity.onBackPressed();  // a class form lists only dogs with an active process
        click("Prediagnósticos"); click("Kira · PD-2026-0002"); click("Iniciar proceso educativo (con conexión)");
        // The third option in the dog spinner is an existing dog, so no new dog is created.
        select(0, 2);
        assertEquals("Toby · Marta Ruiz", views(activity.getWindow().getDecorView(), Spinner.class).get(0).getSelectedItem());
        field("Número de clases").setText("0");
        click("Iniciar proceso educativo");
        // Zero classes is outside the accepted range of 1 to 99, so nothing is sent.
        assertEquals("El plan admite entre 1 y 99 clases.", dialogText());
        field("Número de clases").setText("6");
        click("Iniciar proceso educativo");
        JSONObject diagnostic = row("diagnostics", "dg-2");
        assertEquals("d-toby", row("processes", diagnostic.getString("linked_process_id")).getString("dog_id"));
        // The dogs table still has two rows, which confirms that the case joined Toby instead of
        // adding a dog.
        assertEquals(2, server.dump().getJSONObject("tables").getJSONArray("dogs").length());
        click("Inicio"); click("Prediagnósticos"); click("Kira · PD-2026-0002");
        assertTrue(screen(), texts().contains("Ruta Inicio · Activo"));
        click("Iniciar proceso educativo (con conexión)"); click("Iniciar proceso educativo");
        // A second start on the same case is refused, so each diagnostic links to at most one
        // process.
        assertEquals("Este caso ya está vinculado a un proceso educativo.", dialogText());
    }

    @Test public void agendaContactShowsTheSavedMessageAndOpensWhatsAppWithIt() throws Exception {
        owner();
        click("Agenda"); click("Propuesta de horario"); click("Comunicar decisión por WhatsApp");
        assertEquals("Mensaje del horario guardado", String.valueOf(shadowOf(dialog()).getTitle()));
        // The dialog's first paragraph is the message that will be sent; the rest is not part of
        // it.
        String message = dialogText().split("\n\n")[0];
        assertTrue(message, message.startsWith("Hola Familia Pérez. AYNI recibió la solicitud de Luna para el "));
        assertTrue(message, message.contains("22 de diciembre de 2026 de 16:00 a 17:00 en Casa de la familia"));
        confirm();
        Intent open = shadowOf(activity).getNextStartedActivity();
        Uri uri = open.getData();
        // The chat link goes to the wa.me host, and the text parameter carries exactly the saved
        // message.
        assertEquals(Intent.ACTION_VIEW + " https://wa.me/573001234567", open.getAction() + " " + uri.getScheme() + "://" + uri.getHost() + uri.getPath());
        assertEquals(message, uri.getQueryParameter("text"));
    }

    @Test public void agendaContactNeedsAConnectionAndTheScheduleTheUserSaw() throws Exception {
        owner();
        click("Agenda"); click("Propuesta de horario");
        Host.network(app, false);
        click("Comunicar decisión por WhatsApp");
        // Offline, sharing is refused before the server is asked.
        assertEquals("Conéctate a internet y sincroniza la contrapropuesta antes de compartirla.", dialogText());
        Host.network(app, true);
        changeElsewhere("events", "e-request", new JSONObject().put("start_at", "2026-12-23 16:00:00").put("end_at", "2026-12-23 17:00:00"));
        click("Comunicar decisión por WhatsApp");
        // Back online, a schedule changed elsewhere is also refused, because the message would not
        // match what the user saw.
        assertEquals("El horario guardado cambió. Sincroniza y revisa la agenda antes de comunicarlo.", dialogText());
        // No WhatsApp activity is started after either refusal.
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
    }

    @Test public void decidedRequestNotifiesTheFamilyWhoOpensItFromTheInbox() throws Exception {
        owner();
        // Approving the request writes a notification for the family account.
        click("Agenda"); click("Propuesta de horario"); click("Aprobar solicitud"); confirm();
        click("Inicio"); click("Cerrar sesión"); confirm();
        signIn(true, "familia@ayni.test", "clave-familia-2026");
        click("Notificaciones");
        assertTrue(screen(), screen().contains("Solicitud de horario aprobada para Luna\n") && screen().contains(" · Sin leer"));
        click("Solicitud de horario aprobada para Luna");
        assertEquals("Propuesta de horario", texts().get(1));
        assertTrue(screen(), texts().contains("Confirmado"));
        JSONObject item = server.dump().getJSONArray("notifications").getJSONObject(0);
        assertEquals("family:f-family", item.getString("account"));
        // Opening the notification from the inbox sets read_at on the server and then shows it as
        // read in the list.
        assertFalse(item.isNull("read_at"));
        click("Inicio"); click("Notificaciones");
        assertTrue(screen(), screen().contains(" · Leído") && !screen().contains(" · Sin leer"));
    }

    @Test public void pushApplicationCreatesTheChannelAndStartsFirebaseFromTheSavedConfiguration() throws Exception {
        notices().deleteNotificationChannel(Push.CHANNEL);
        // A configuration of "{}" is saved first, so onCreate recreates the channel but does not
        // start Firebase.
        app.getSharedPreferences("push", 0).edit().putString("firebase", "{}").commit();
        app.onCreate();
        assertEquals("Novedades de AYNI", String.valueOf(notices().getNotificationChannel(Push.CHANNEL).getName()));
        assertTrue(FirebaseApp.getApps(app).isEmpty());
        // With the server's Firebase configuration saved, the next onCreate starts Firebase.
        app.getSharedPreferences("push", 0).edit().putString("firebase", server.dump().getJSONObject("firebase").toString()).commit();
        app.onCreate();
        assertFalse(FirebaseApp.getApps(app).isEmpty());
    }

    @Test public void deviceRegistersReceivesOpensAndUnregisters() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        owner();
        // Signing in with notification permission registers the device's Firebase token as the
        // last token on the server.
        assertEquals(firebaseToken(), lastDevice());
        // Even an empty push message posts the generic notice, so the notice text never depends on
        // the payload.
        service().onMessageReceived(new RemoteMessage(new Bundle()));
        List<Notification> posted = shadowOf(notices()).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Tienes novedades por revisar. Abre AYNI para consultarlas.", String.valueOf(posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The activity is rebuilt from the notification's saved intent, which must open the
        // notifications screen.
        activity = Robolectric.buildActivity(MainActivity.class, shadowOf(posted.get(0).contentIntent).getSavedIntent()).setup().get();
        settle();
        assertEquals("Notificaciones", texts().get(1));
        click("Desactivar avisos en este celular");
        // Turning notices off removes this device's token from the server and clears posted
        // notifications.
        assertTrue(devices() == null || devices().length() == 0);
        assertTrue(shadowOf(notices()).getAllNotifications().isEmpty());
        click("Activar avisos en este celular");
        assertEquals(firebaseToken(), lastDevice());
        // The new token is saved in preferences before onNewToken, so the stored token and the
        // reported one agree.
        app.getSharedPreferences("firebase_messaging", 0).edit().putString("device_token", "token-nuevo").commit();
        service().onNewToken("token-nuevo");
        settle();
        assertEquals("token-nuevo", lastDevice());
    }

    @Test public void noNoticeOrRegistrationWhileDisabledOrNotPermitted() throws Exception {
        owner();
        // Without POST_NOTIFICATIONS permission a push message posts nothing.
        service().onMessageReceived(new RemoteMessage(new Bundle()));
        assertTrue(shadowOf(notices()).getAllNotifications().isEmpty());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        click("Notificaciones"); click("Desactivar avisos en este celular");
        // After notices are turned off, even a manual sync does not register the device again.
        click("Sincronizar");
        assertTrue(devices() == null || devices().length() == 0);
        service().onMessageReceived(new RemoteMessage(new Bundle()));
        assertTrue(shadowOf(notices()).getAllNotifications().isEmpty());
    }
}
