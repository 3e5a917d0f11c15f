/*
 * Robolectric tests that use the app screen by screen across the agenda, dog records, processes,
 * pre-diagnostics, followups and the family portal, online and offline. Small helpers find widgets
 * by the label just before them, read intents the activity started, and check server rows field by
 * field. Offline tests queue changes, sync with the network back on, then check server rows and
 * that the queue and the pending marker are gone.
 */
package com.soldedex.gestion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.*;
import android.widget.*;

import com.soldedex.host.Host;

import org.json.JSONObject;
import org.junit.Test;

public class RecordsTest extends Harness {
    /**
     * Marker shown under a row saved only on the phone; synced() checks that it disappears.
     */
    private static final String PENDING = "Guardado en móvil · por sincronizar";

    private void family() { signIn(true, "familia@ayni.test", "clave-familia-2026"); }
    // Each text must be on screen, or must not be when it starts with "!".
    private void see(String... all) { String s = screen(); for (String t : all) assertEquals(t + " in:\n" + s, !t.startsWith("!"), s.contains(t.replaceFirst("^!", ""))); }
    /**
     * Arguments come as label and value pairs; an odd count makes the last pair read past the
     * array.
     */
    private void set(String... pairs) { for (int i = 0; i < pairs.length; i += 2) field(pairs[i]).setText(pairs[i + 1]); }
    private String text(String label) { return field(label).getText().toString(); }
    private void click(String first, String... more) { click(first); for (String t : more) click(t); }
    private void home(String card) { click("Inicio", card); }
    private void view(int index) { select(0, index); }
    private Intent started() { return shadowOf(activity).getNextStartedActivity(); }
    /**
     * Takes the next intent Robolectric recorded after the click, so each opened call consumes one
     * intent and checks its action and data together.
     */
    private void opened(String button, String action, String uri) { click(button); Intent i = started(); assertEquals(action + " " + uri, i.getAction() + " " + i.getData()); }

    // First view of that type, right after the label if one is given.
    private <T extends View> T find(View v, Class<T> type, String label) {
        ViewGroup g = v instanceof ViewGroup ? (ViewGroup) v : null;
        for (int i = 0; g != null && i < g.getChildCount(); i++) {
            View c = g.getChildAt(i), b = i > 0 ? g.getChildAt(i - 1) : null;
            if (type.isInstance(c) && (label == null || b instanceof TextView && label.equals(((TextView) b).getText().toString()))) return type.cast(c);
            T t = find(c, type, label); if (t != null) return t;
        }
        return null;
    }
    private Spinner spinner(String label) { return find(activity.getWindow().getDecorView(), Spinner.class, label); }
    /**
     * The first text field on screen is taken to be the list's search box.
     */
    private void search(String text) { find(activity.getWindow().getDecorView(), EditText.class, null).setText(text); }
    private void pick(String label, String item) {
        Spinner s = spinner(label);
        // Compares the adapter's items with equals, so item must be the exact displayed string;
        // settle runs before returning so the screen reacts to the selection.
        for (int i = 0; i < s.getCount(); i++) if (item.equals(s.getItemAtPosition(i))) { s.setSelection(i); settle(); return; }
        fail("No option " + item);
    }

    private JSONObject row(String table, String id) throws Exception { return serverRow(table, "id", id); }
    /**
     * optString gives "" for a missing key and the text form of numbers, so counts are compared as
     * strings like "4".
     */
    private static void check(JSONObject row, String... pairs) { for (int i = 0; i < pairs.length; i += 2) assertEquals(pairs[i], pairs[i + 1], row.optString(pairs[i])); }

    // Save, expect the form's validation message, fix, save again.
    private void invalid(String message, Runnable fix) {
        click("Guardar en el teléfono"); assertEquals(message, dialogText());
        fix.run(); click("Guardar en el teléfono");
    }
    /**
     * settle runs before clicking so the app has seen the network come back.
     */
    private void syncOnline() { Host.network(app, true); settle(); click("Sincronizar"); }
    private void synced() throws Exception { assertEquals(0, state().getJSONArray("queue").length()); see("!" + PENDING); }

    /**
     * Agenda view 0 shows only requests, view 1 adds classes and view 2 adds assessments; the
     * search is case-insensitive. Then an assessment becomes a dog record whose id is written back
     * to the event, and a process for that dog.
     */
    @Test public void agendaViewsContactsAndAssessmentToDogAndProcess() throws Exception {
        owner();
        click("Agenda");
        see("Propuesta de horario", "!Clase 1 · Luna", "!Valoración inicial");
        view(1);
        see("Clase 1 · Luna", "Propuesta de horario", "!Valoración inicial");
        view(2);
        see("Valoración inicial");
        search("ROCKY");
        see("!Clase 1 · Luna", "!Propuesta de horario");

        click("Valoración inicial");
        see("Celular de contacto", "3109876543", "Realizado / completado");
        opened("Llamar al contacto", Intent.ACTION_DIAL, "tel:3109876543");
        opened("Abrir WhatsApp del contacto", Intent.ACTION_VIEW, "https://wa.me/573109876543");
        click("Crear hoja de vida desde esta valoración");
        assertEquals("Rocky/Carlos Gómez", text("Nombre del perro") + "/" + text("Responsable"));
        click("Guardar en el teléfono");
        JSONObject dog = serverRow("dogs", "dog_name", "Rocky");
        check(row("events", "e-assess"), "dog_id", dog.getString("id"));

        home("Agenda");
        click("Valoración inicial");
        // Once the assessment is linked to a dog, the button to create a dog record is no longer
        // offered.
        see("!Crear hoja de vida desde esta valoración");
        click("Crear nuevo proceso en su hoja de vida");
        assertEquals("Rocky · Carlos Gómez", spinner("Perro").getSelectedItem());
        set("Plan", "Plan Energía", "Número de clases", "4");
        click("Guardar en el teléfono");
        check(serverRow("processes", "plan_name", "Plan Energía"), "dog_id", dog.getString("id"), "total_sessions", "4");
        synced();
    }

    /**
     * List searches match guardian names, plan names and translated status labels, and an empty
     * search restores the list. Diagnostic sections marked − start open and + start closed, with
     * values hidden until tapped.
     */
    @Test public void tablesSearchDetailsAndDiagnosticSections() throws Exception {
        owner();
        click("Hojas de vida");
        search("marta");
        see("!Luna", "!Ana Pérez");
        click("Toby");
        see("Marta Ruiz", "Rescate de calle");

        home("Planes y procesos");
        search("inicio");
        see("!Plan Convivencia", "Toby · Culminado");
        click("Plan Inicio 6 clases");
        see("Valor acordado", "720000", "Pagado", "30/09/2026", "Culminado");

        home("Prediagnósticos");
        see("Max · PD-2026-0001", "Laura Martínez · Nuevo", "Kira · PD-2026-0002");
        search("contactado");
        see("!Max · PD-2026-0001");
        search("");
        click("Max · PD-2026-0001");
        see("Datos del caso −", "Orientación preliminar −", "Perfil del perro +", "!Mediano");
        click("Perfil del perro +");
        see("Perfil del perro −", "Mediano", "Entre 6 meses y 2 años");
    }

    @Test public void followupRosterClassesHistoryAndShare() throws Exception {
        owner();
        click("Seguimientos");
        see("Plan Convivencia 8 clases · Activo", "Plan Inicio 6 clases · Culminado");
        // A null label picks the first spinner on screen, the followup status filter.
        pick(null, "Culminado");
        see("!Plan Convivencia");
        pick(null, "Todos los estados");
        search("convivencia");
        see("!Toby");
        click("Luna");
        see("Plan Convivencia 8 clases · Activo\nRuta Convivencia", "Clase 1 · Luna");

        home("Seguimientos");
        click("Elegir clase", "Clase 1 · Luna");
        see("Editar · Seguimientos", "Clase 1 · Luna", "Se distrae con otros perros.");
        home("Seguimientos");
        click("Historial de seguimientos guardados");
        see("Luna · Clase 1", "Camina dos cuadras sin tirar.", "Toby · Clase 6");
        click("Luna · Clase 1");
        assertTrue(shared().startsWith("Buen inicio: Luna camina"));
        home("Seguimientos");
        click("Historial de seguimientos guardados", "Toby · Clase 6");
        see("Nota interna: revisar en tres meses.");
        assertEquals("Seguimiento AYNI de Toby\n\nAvances:\nTolera ruidos de la calle.\n\nTareas para la familia:\nMantener rutina.\n\n"
                + "Recomendaciones:\nRefuerzo si hay retrocesos.", shared());
    }

    /**
     * The share button starts a chooser that wraps a plain-text send intent; the summary is that
     * inner intent's extra text.
     */
    private String shared() {
        click("Compartir resumen con la familia");
        Intent chooser = started(), send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + Intent.ACTION_SEND + "text/plain", chooser.getAction() + send.getAction() + send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Staff and family login modes open different access-recovery pages. A family sees only its
     * linked dog, with no guardian name, internal notes, share button or agenda filter spinner.
     */
    @Test public void familyListsAndAccessRecovery() throws Exception {
        open();
        opened("Recuperar acceso", Intent.ACTION_VIEW, "https://portal.example/admin/recuperar.php");
        click("Familia / tenedor");
        opened("Recuperar acceso", Intent.ACTION_VIEW, "https://portal.example/familias/recuperar.php");

        family();
        click("Mis perros");
        see("!Toby");
        click("Luna");
        see("Labrador", "Proponer horario", "!Ana Pérez", "!Tira de la correa");
        home("Clases y solicitudes");
        assertNull(spinner(null));
        see("Clase 1 · Luna", "Propuesta de horario", "!Valoración inicial");
        search("propuesta");
        see("!Clase 1 · Luna");
        home("Avances y tareas");
        see("Luna · Clase 1", "Compartido con la familia", "!Toby");
        click("Luna · Clase 1");
        see("Buen inicio", "!Se distrae con otros perros.", "!Compartir resumen");
        home("Planes y progreso");
        see("Plan Convivencia 8 clases", "!Plan Inicio");
    }

    /**
     * Offline, each form's validation must block a bad save before anything is queued. The process
     * form creates its dog inline, and after sync the server's new process points at that new dog.
     */
    @Test public void offlineDogProcessAndDiagnosticStatus() throws Exception {
        owner(); Host.network(app, false);
        click("Hojas de vida", "Nuevo");
        set("Nombre del perro", "Canela", "Responsable", "Lucía Díaz");
        invalid("Completa perro, responsable y ciudad.", () -> set("Ciudad o sector", "Bello"));
        see("Lucía Díaz\n" + PENDING);

        home("Planes y procesos");
        click("Nuevo");
        set("Nombre del perro", "Nala", "Responsable", "Pedro Gil", "Ciudad o sector", "Itagüí", "Plan", "Plan Cachorros", "Número de clases", "0");
        // Zero classes is out of the accepted range of 1 to 99.
        invalid("El plan admite entre 1 y 99 clases.", () -> set("Número de clases", "6"));
        see("Plan Cachorros", PENDING);

        home("Prediagnósticos");
        click("Max · PD-2026-0001", "Actualizar estado");
        pick("Estado", "Contactado");
        click("Guardar en el teléfono");
        see("Laura Martínez · Contactado\n" + PENDING);

        syncOnline();
        check(row("diagnostics", "dg-1"), "status", "contacted");
        check(serverRow("dogs", "dog_name", "Canela"), "city", "Bello");
        check(serverRow("dogs", "dog_name", "Nala"), "id", serverRow("processes", "plan_name", "Plan Cachorros").getString("dog_id"), "guardian_name", "Pedro Gil");
        see("Laura Martínez · Contactado");
        synced();
    }

    /**
     * Three offline changes are queued: a class whose end must come after its start, a reentry
     * assessment, and a counter-proposal. Despite its button text, the counter-proposal only waits
     * in the queue until the network returns.
     */
    @Test public void offlineClassReentryAssessmentAndCounterProposal() throws Exception {
        owner(); Host.network(app, false);
        click("Agenda"); view(2);
        click("Clase de proceso activo");
        pick("Perro", "Luna · Ana Pérez");
        pick("Proceso", "Plan Convivencia 8 clases");
        set("Título", "Clase 2 · Luna", "Inicio", "05/01/2027 09:00", "Final", "05/01/2027 08:00", "Lugar o dirección", "Parque");
        invalid("El final debe ser posterior al inicio.", () -> set("Final", "05/01/2027 10:00"));
        see("Clase 2 · Luna", PENDING);

        click("Reingresos e historial");
        see("Marta Ruiz · Agendar valoración de reingreso", "!Ana Pérez");
        click("Toby");
        assertEquals("Toby", text("Perro de la solicitud"));
        set("Inicio", "07/01/2027 11:00", "Final", "07/01/2027 12:00", "Lugar o dirección", "Sede AYNI");
        click("Guardar en el teléfono");

        click("Propuesta de horario", "Proponer otro horario");
        set("Inicio", "23/12/2026 10:00", "Final", "23/12/2026 11:00", "Motivo o mensaje para la familia", "Sin cupo ese día.");
        click("Guardar contrapropuesta y sincronizar");
        assertEquals(3, state().getJSONArray("queue").length());

        syncOnline();
        // The end time returns in API form with seconds, after the corrected value replaced the
        // invalid one.
        check(serverRow("events", "title", "Clase 2 · Luna"), "process_id", "p-luna", "end_at", "2027-01-05 10:00:00");
        check(serverRow("events", "title", "Valoración de reingreso · Toby"), "dog_id", "d-toby", "requester_name", "Marta Ruiz");
        // A counter-proposal moves the request back to pending with the new start and the note for
        // the family.
        check(row("events", "e-request"), "status", "pending", "start_at", "2026-12-23 10:00:00", "change_note", "Sin cupo ese día.");
        see("Horario propuesto · pendiente de acuerdo");
        synced();
    }

    /**
     * Only a start is typed, so the end stored on the server shows the form's default of one hour
     * after the start.
     */
    @Test public void offlineFamilyProposal() throws Exception {
        family(); Host.network(app, false);
        click("Clases y solicitudes", "Proponer horario");
        pick("Perro", "Luna · Ana Pérez");
        set("Inicio", "26/12/2026 15:00");
        invalid("Selecciona perro y lugar.", () -> set("Lugar o dirección", "Casa"));
        see("26/12/2026 15:00\nSolicitud por revisar\n" + PENDING);

        syncOnline();
        check(serverRow("events", "start_at", "2026-12-26 15:00:00"), "status", "requested", "end_at", "2026-12-26 16:00:00",
                "requester_name", "Familia Pérez", "dog_id", "d-luna");
        synced();
    }

    /**
     * Confirming the class and choosing save-and-prepare opens a class form prefilled from the
     * followup: the next session number, an end one hour after the suggested start, and the same
     * process.
     */
    @Test public void offlineFollowupWithNextClass() throws Exception {
        owner(); Host.network(app, false);
        click("Seguimientos", "Luna", "Clase 1 · Luna");
        see("Registro anterior (se conserva)", "Se distrae con otros perros.");
        set("Avances", "Camina cinco cuadras.", "Observaciones internas", "Mejor con arnés.", "Próxima clase sugerida", "08/01/2027 09:00");
        click("Confirmo que esta clase ya se realizó", "Guardar y preparar siguiente clase");
        assertEquals("2", text("Número de clase"));
        assertEquals("08/01/2027 10:00", text("Final"));
        assertEquals("Plan Convivencia 8 clases", spinner("Proceso").getSelectedItem());
        set("Lugar o dirección", "Parque");
        click("Guardar en el teléfono");
        // Two entries are queued: the followup and the next class.
        assertEquals(2, state().getJSONArray("queue").length());

        syncOnline();
        JSONObject followup = row("followups", "fu-1");
        check(followup, "progress", "Camina cinco cuadras.", "next_session_at", "2027-01-08 09:00:00");
        // The new internal observation is appended after the earlier text, which is kept.
        assertTrue(followup.getString("observations").matches("(?s)Se distrae.*\\] Mejor con arnés\\."));
        // Saving the followup also marks the class it records as completed.
        check(row("events", "e-class1"), "status", "completed");
        check(serverRow("events", "start_at", "2027-01-08 09:00:00"), "session_number", "2", "process_id", "p-luna", "dog_id", "d-luna");
        synced();
    }
}
