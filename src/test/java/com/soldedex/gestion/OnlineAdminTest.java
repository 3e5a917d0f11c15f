/*
 * Drives the administration screens end to end: documents, uploads, certificates, user accounts
 * and calendar sync. Most tests sign in as the owner, act through Harness clicks and then check
 * both the screen and the server's dump. Several tests switch to the family account through
 * switchTo to confirm what that role can and cannot see. File choosing is answered by pick, which
 * registers the nested Picked provider and returns a content Uri for a file written into the app's
 * files directory.
 */
package com.soldedex.gestion;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.*;
import android.widget.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

import org.json.*;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class OnlineAdminTest extends Harness {
    private static final String FAMILY = "familia@ayni.test", FAMILY_PW = "clave-familia-2026";

    /**
     * The view intent is wrapped in a chooser, so the test reads it from EXTRA_INTENT before
     * checking the action, the type, the provider authority and the read grant.
     */
    @Test public void visualizarOpensTheDownloadForItsSessionOnly() throws Exception {
        owner(); click("Documentos"); click("Visualizar");
        Intent view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri uri = view.getData();
        // The flags are masked so that only the read-grant bit is compared; it equals the flag
        // constant exactly when that bit is set.
        assertEquals(List.of(Intent.ACTION_VIEW, "text/plain", "com.soldedex.gestion.documents", Intent.FLAG_GRANT_READ_URI_PERMISSION),
                List.of(view.getAction(), view.getType(), uri.getAuthority(), view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION));
        assertEquals(serverText("doc-dog"), read(uri));
        switchTo(true, FAMILY, FAMILY_PW);
        // The same Uri is refused once another account is signed in, so access is tied to the
        // session that downloaded the file.
        assertThrows(FileNotFoundException.class, () -> read(uri));
    }

    @Test public void descargarWritesToThePickedDocument() throws Exception {
        owner(); click("Documentos"); click("Descargar");
        // Descargar asks for a target location; the test answers with a file Uri in the app's own
        // files directory.
        IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
        File target = new File(app.getFilesDir(), "copia.txt");
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target))); settle();
        assertEquals("Documento guardado en la ubicación elegida.", ShadowToast.getTextOfLatestToast());
        assertEquals(serverText("doc-dog"), Files.readString(target.toPath()));
        // list() returns null if the cache directory is missing, so this also requires that the
        // directory still exists, now empty.
        assertEquals(0, new File(app.getCacheDir(), "documents").list().length);
    }

    @Test public void administratorPublishesAndRetiresDocuments() throws Exception {
        owner(); click("Documentos");
        // Several documents show the same buttons, so clickAfter presses the first one that
        // follows the named document.
        clickAfter("evidencia-clase-1.txt", "Visibilidad para la familia");
        // The dialog's first checkbox turns on family visibility before the dialog is confirmed.
        views(dialog().getWindow().getDecorView(), CheckBox.class).get(0).setChecked(true); confirm();
        clickAfter("ficha-ingreso-luna.txt", "Eliminar documento"); confirm();
        assertFalse(texts().contains("ficha-ingreso-luna.txt"));
        // The published document is stored as "doc-session" and the deleted one as "doc-dog";
        // general documents are retired with "retire_document".
        assertEquals("1", row("doc-session").getString("family_visible"));
        assertEquals("retire_document", row("doc-dog").getString("retired_as"));
        switchTo(true, FAMILY, FAMILY_PW); click("Documentos y certificados");
        // The family sees only published documents and certificates, and none of the
        // administration buttons.
        assertTrue(texts().containsAll(List.of("evidencia-clase-1.txt", "certificado-luna.pdf", "Visualizar")));
        for (String hidden : List.of("ficha-ingreso-luna.txt", "Visibilidad para la familia", "Eliminar documento")) assertFalse(hidden, texts().contains(hidden));
    }

    @Test public void uploadsToADogsHistoryAndAsFollowupEvidence() throws Exception {
        owner(); click("Hojas de vida"); click("Luna"); click("Subir archivo a su historia (con conexión)");
        byte[] photo = {(byte) 0x89, 'P', 'N', 'G', 1, 2}, video = "video de la clase".getBytes(UTF_8);
        pick("paseo.png", photo);
        click("Inicio"); click("Seguimientos"); click("Historial de seguimientos guardados"); click("Luna · Clase 1");
        click("Adjuntar evidencia (con conexión)"); pick("clase-1.mp4", video);
        assertTrue(texts().containsAll(List.of("paseo.png", "clase-1.mp4")));
        // A dog history upload stays hidden from the family ("0") and stores the picked bytes as
        // Base64.
        assertEquals(List.of("dog", "d-luna", "image/png", "0", Base64.getEncoder().encodeToString(photo)), fields(row("paseo.png"), "source_type", "dog_id", "mime_type", "family_visible", "content_base64"));
        // Evidence is attached to follow-up "fu-1" and to its dog, with the MIME type taken from
        // the file's extension.
        assertEquals(List.of("session", "fu-1", "d-luna", "video/mp4", Base64.getEncoder().encodeToString(video)), fields(row("clase-1.mp4"), "source_type", "followup_id", "dog_id", "mime_type", "content_base64"));
    }

    @Test public void certificatesListUploadAndDeleteByAdministrators() throws Exception {
        signIn(true, FAMILY, FAMILY_PW); lunaCertificates();
        assertTrue(texts().containsAll(List.of("Certificados · Luna", "certificado-luna.pdf", "PDF para descargar")));
        assertFalse(texts().contains("Subir certificado PDF") || texts().contains("Eliminar este certificado"));
        switchTo(false, "dueno@ayni.test", "clave-dueno-2026"); lunaCertificates(); click("Subir certificado PDF");
        // The picker intent must restrict its choice to PDF through EXTRA_MIME_TYPES; pick returns
        // that intent so its extras can be checked.
        assertArrayEquals(new String[]{"application/pdf"}, pick("certificado-final.pdf", "%PDF-1.4 final".getBytes(UTF_8)).getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertEquals("Certificado manual guardado.", ShadowToast.getTextOfLatestToast());
        assertTrue(texts().containsAll(List.of("certificado-luna.pdf", "certificado-final.pdf")));
        // A manual certificate is stored on the dog with is_certificate "1" and is visible to the
        // family at once.
        assertEquals(List.of("dog", "d-luna", "1", "1"), fields(row("certificado-final.pdf"), "source_type", "dog_id", "is_certificate", "family_visible"));
        clickAfter("certificado-luna.pdf", "Eliminar este certificado"); confirm();
        // Certificates are retired with "delete", unlike general documents.
        assertEquals("delete", row("doc-cert").getString("retired_as"));
        // Fails: the sync started with the refresh sends the app home (reported fault).
        assertTrue(screen(), texts().containsAll(List.of("Certificados · Luna", "certificado-final.pdf")));
        assertFalse(texts().contains("certificado-luna.pdf"));
    }

    @Test public void usersAreListedViewedAndStaffCreatedWithModules() throws Exception {
        owner(); click("Usuarios y permisos");
        assertTrue(texts().containsAll(List.of("Dueña AYNI", "Educador AYNI", "Familia Pérez")));
        click("Educador AYNI");
        // Module permissions appear as one text with a bullet line for each module.
        assertTrue(texts().containsAll(List.of("educador@ayni.test", "• Agenda\n• Hojas de vida\n• Seguimientos", "Editar acceso y permisos")));
        click("Inicio"); click("Usuarios y permisos"); click("Nuevo usuario del equipo");
        field("Nombre completo").setText("Sara Ríos"); field("Correo").setText("sara@ayni.test");
        field("Contraseña inicial (mínimo 12)").setText("corta");
        // The second role option yields the role "educator" checked below.
        select(0, 1);
        // Clicking a module name toggles it, so exactly these two modules are chosen.
        click("Agenda"); click("Seguimientos"); click("Guardar cuenta");
        // A password under 12 characters is refused with a dialog, and the form stays open for
        // another try.
        assertEquals("La contraseña inicial debe tener al menos 12 caracteres.", dialogText());
        field("Contraseña inicial (mínimo 12)").setText("clave-sara-2026"); click("Guardar cuenta");
        assertTrue(texts().contains("Sara Ríos"));
        // optString turns the permissions array into its JSON text and the booleans into "true" or
        // "false".
        assertEquals(List.of("educator", "[\"agenda\",\"followups\"]", "false", "true"), fields(row("sara@ayni.test"), "role", "permissions", "full_access", "must_change_password"));
    }

    @Test public void familyAccountDogsAndSchedulingAreEdited() throws Exception {
        owner(); click("Usuarios y permisos"); click("Familia Pérez"); click("Editar acceso y permisos");
        // A dog's scheduling toggle appears only after that dog is added through its "Ver
        // información" option.
        assertFalse(texts().contains("Permitir proponer horarios para Toby"));
        click("Ver información de Toby"); click("Permitir proponer horarios para Toby"); click("Permitir proponer horarios para Luna");
        click("Guardar cuenta");
        assertTrue(screen().contains("• Luna · Solo consulta\n• Toby · Puede proponer horarios"));
        // Luna's toggle started on and Toby's off, so the two clicks leave only Toby able to
        // propose schedules. The password is left unchanged by this edit.
        assertEquals(List.of("[\"d-luna\",\"d-toby\"]", "[\"d-toby\"]", FAMILY_PW), fields(row(FAMILY), "dog_ids", "schedule_dog_ids", "password"));
    }

    @Test public void myAccountChangesNameAndPasswordWithTheCurrentOne() throws Exception {
        signIn(true, FAMILY, FAMILY_PW); click("Mi cuenta");
        field("Nombre completo").setText("Familia Pérez Ruiz"); field("Contraseña actual").setText("no-es-la-clave");
        field("Nueva contraseña (opcional, mínimo 12)").setText("familia-nueva-2027"); click("Guardar mi cuenta");
        // The current password is required before any change is saved; a wrong one is refused.
        assertEquals("La contraseña actual no es correcta.", dialogText());
        field("Contraseña actual").setText(FAMILY_PW); click("Guardar mi cuenta");
        assertTrue(screen().contains("Hola, Familia Pérez Ruiz."));
        switchTo(true, FAMILY, FAMILY_PW);
        // Once the password changes, the old one fails login with the generic message.
        assertEquals("Correo, contraseña o tipo de cuenta incorrectos.", dialogText());
        signIn(true, FAMILY, "familia-nueva-2027");
        assertTrue(texts().contains("Mis perros y sus avances"));
    }

    @Test public void googleCalendarSyncSendsTheAgendaForPlatformSettingsOnly() throws Exception {
        owner(); click("Sincronizar Google Calendar");
        assertTrue(ShadowToast.showedToast("Google Calendar actualizado."));
        // The synced count goes from 2 to 3 after one event is added, so each sync sends the whole
        // agenda.
        assertEquals(2, server.dump().getJSONObject("google_sync").getInt("synced"));
        // org.json accepts single-quoted strings and unquoted keys, which keeps this literal
        // short.
        Api.call(state().getString("token"), new JSONObject("{action:'mutate',operation:{mutation_id:'g-1',kind:'events',id:'e-new',base:'',payload:{event_type:'class',"
                + "title:'Clase 2 · Luna',dog_id:'d-luna',status:'confirmed',start_at:'2027-01-05 09:00:00',end_at:'2027-01-05 10:00:00'}}}"));
        click("Sincronizar Google Calendar");
        assertEquals(3, server.dump().getJSONObject("google_sync").getInt("synced"));
        switchTo(true, FAMILY, FAMILY_PW);
        // The family account has no sync button at all.
        assertFalse(texts().contains("Sincronizar Google Calendar"));
    }

    /**
     * Signing out asks for confirmation, so confirm is needed before the login form appears.
     */
    private void switchTo(boolean family, String email, String password) { click("Inicio"); click("Cerrar sesión"); confirm(); signIn(family, email, password); }
    /**
     * The family home labels dogs "Mis perros" and the staff home labels them "Hojas de vida"; the
     * same path then leads to Luna's certificates.
     */
    private void lunaCertificates() { click(texts().contains("Mis perros") ? "Mis perros" : "Hojas de vida"); click("Luna"); click("Certificados manuales"); }

    private String read(Uri uri) throws Exception {
        // Reading through the content resolver goes to whatever provider holds the authority, the
        // same path an outside viewer would use.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) { return new String(in.readAllBytes(), UTF_8); }
    }

    /** Answers the file picker (request 81) with a file of that name. */
    private Intent pick(String name, byte[] bytes) throws Exception {
        // The provider is registered again on every call under the authority that the returned Uri
        // uses.
        Robolectric.setupContentProvider(Picked.class, "h6.picked");
        Files.write(new File(app.getFilesDir(), name).toPath(), bytes);
        IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        // The app must ask with ACTION_OPEN_DOCUMENT and request code 81, or the result would not
        // be routed to its upload.
        assertEquals(List.of(Intent.ACTION_OPEN_DOCUMENT, 81), List.of(open.intent.getAction(), open.requestCode));
        // The Uri's last segment is the file name, which Picked reports as the display name and
        // opens read-only.
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://h6.picked/" + name))); settle();
        return open.intent;
    }

    /**
     * The views are walked in tree order. After the anchor text is seen, the first view showing
     * exactly this text is clicked directly, without looking for a clickable ancestor.
     */
    private void clickAfter(String anchor, String text) {
        boolean seen = false;
        for (View view : all(activity.getWindow().getDecorView())) {
            String shown = view instanceof TextView && !(view instanceof EditText) ? ((TextView) view).getText().toString() : "";
            if (shown.equals(anchor)) seen = true;
            else if (seen && shown.equals(text)) { view.performClick(); settle(); return; }
        }
        throw new AssertionError(text + " after " + anchor + ":\n" + screen());
    }

    private static List<View> all(View view) {
        List<View> out = new ArrayList<>();
        // Hidden views and their subtrees are left out, so buttons of collapsed sections cannot be
        // clicked.
        if (view.getVisibility() != View.VISIBLE) return out;
        out.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(all(((ViewGroup) view).getChildAt(i)));
        return out;
    }


    /** The server's document (by id or name) or account (by email). */
    private static JSONObject row(String value) throws Exception {
        JSONObject dump = server.dump();
        JSONArray rows = dump.getJSONObject("tables").getJSONArray("documents"), accounts = dump.getJSONArray("accounts");
        // Accounts are appended to the documents array from this dump, so one search covers both
        // kinds of row.
        for (int i = 0; i < accounts.length(); i++) rows.put(accounts.get(i));
        // Each row is checked by id, then original name, then email; the first row matching any of
        // these wins.
        for (int i = 0; i < rows.length(); i++) for (String key : List.of("id", "original_name", "email")) if (value.equals(rows.getJSONObject(i).optString(key))) return rows.getJSONObject(i);
        throw new AssertionError("No " + value);
    }

    /**
     * The document's stored content is decoded from Base64 and read as UTF-8, so it can be
     * compared with what the app served.
     */
    private static String serverText(String id) throws Exception { return new String(Base64.getDecoder().decode(row(id).getString("content_base64")), UTF_8); }

    /**
     * optString maps a missing key to "", so a missing field is compared as an empty string.
     */
    private static List<String> fields(JSONObject row, String... keys) { List<String> out = new ArrayList<>(); for (String key : keys) out.add(row.optString(key)); return out; }

    /** The picker's side: a file with its display name. */
    public static class Picked extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] c, String w, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME}); cursor.addRow(new Object[]{uri.getLastPathSegment()}); return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String w, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String w, String[] a) { return 0; }
    }
}
