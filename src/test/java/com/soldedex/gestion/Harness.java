/*
 * Base class for the UI tests. It starts one server per JVM on first use and resets it before
 * every test. It then prepares the host application and drives MainActivity by the texts visible
 * on screen. Every action that can start work ends in settle, which runs the main looper and waits
 * until no thread named "AYNI-…" is alive. Only after that do screen reads or server dumps see the
 * outcome. The screen helpers walk the view tree, and state and serverRow read the app's Store and
 * the server's dump.
 */
package com.soldedex.gestion;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.soldedex.host.Host;
import com.soldedex.server.Server;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Runs the app in its host against the server stand-in, which the tests start once on the port of Api.ENDPOINT. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    protected static Server server;
    protected Application app;
    protected MainActivity activity;

    @Before public void prepareHost() throws Exception {
        // The port is taken from Api.ENDPOINT so that the app's own requests reach this server.
        if (server == null) server = Server.start(new URL(Api.ENDPOINT).getPort());
        server.reset();
        app = Host.prepare();
    }

    /**
     * setup() runs the activity through create, start and resume; settle then waits for whatever
     * loading it started.
     */
    protected MainActivity open() { activity = Robolectric.buildActivity(MainActivity.class).setup().get(); settle(); return activity; }

    /** Signs in through the login form and waits for the download. */
    protected void signIn(boolean family, String email, String password) {
        // click settles after every press, so signIn returns only after the download triggered by
        // the last button has finished.
        open();
        // Only the family account type needs a click; otherwise the form's default type is used.
        if (family) click("Familia / tenedor");
        field("Correo").setText(email);
        field("Contraseña").setText(password);
        click("Entrar y descargar datos");
    }

    protected void owner() { signIn(false, "dueno@ayni.test", "clave-dueno-2026"); }

    /** Runs the main looper until no AYNI background thread is left and nothing is due. */
    protected void settle() {
        // The deadline is 20 seconds, as 20,000,000,000 ns on the monotonic clock.
        long end = System.nanoTime() + 20_000_000_000L;
        while (System.nanoTime() < end) {
            // idle() runs every task already due on the main looper, including results posted by
            // background threads.
            shadowOf(Looper.getMainLooper()).idle();
            boolean running = false;
            // Background work is recognized only by the "AYNI-" thread-name prefix; threads named
            // otherwise are not waited for.
            for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().startsWith("AYNI-") && thread.isAlive()) running = true;
            // Both checks are repeated in a loop, because a thread can post to the looper after
            // the looper looked idle.
            if (!running && shadowOf(Looper.getMainLooper()).isIdle()) return;
            // An interrupt ends the wait quietly, without the AssertionError.
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        }
        throw new AssertionError("The app did not settle");
    }

    /** Visible texts of the screen, in order. */
    protected List<String> texts() { List<String> out = new ArrayList<>(); collect(activity.getWindow().getDecorView(), out, null); return out; }
    protected String screen() { return String.join("\n", texts()); }

    /** Clicks the visible button, card or option whose text is exactly this one, then settles. */
    protected void click(String text) {
        // Only visible, non-empty TextViews that are not EditTexts are candidates, so typed field
        // contents never match.
        List<View> found = new ArrayList<>(); collect(activity.getWindow().getDecorView(), null, found);
        // The match must be exact, and the first in tree order wins when a text appears twice.
        for (View view : found) if (text.equals(((TextView) view).getText().toString())) {
            View target = view;
            while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
            target.performClick(); settle(); return;
        }
        throw new AssertionError("No \"" + text + "\" on screen:\n" + screen());
    }

    /** Picks the item at that position in the screen's n-th spinner, then settles. */
    protected void select(int spinner, int position) { views(activity.getWindow().getDecorView(), Spinner.class).get(spinner).setSelection(position); settle(); }

    /** The field right after the label with this text. */
    protected EditText field(String label) {
        List<View> found = new ArrayList<>(); collect(activity.getWindow().getDecorView(), null, found);
        // Several labels may share this text; the search goes on until one is followed directly by
        // an EditText.
        for (View view : found) if (label.equals(((TextView) view).getText().toString()) && view.getParent() instanceof ViewGroup) {
            // getChildAt returns null past the last child, so a label at the end of its group
            // simply fails the instanceof check below.
            ViewGroup parent = (ViewGroup) view.getParent(); View next = parent.getChildAt(parent.indexOfChild(view) + 1);
            if (next instanceof EditText) return (EditText) next;
        }
        throw new AssertionError("No field \"" + label + "\" on screen:\n" + screen());
    }

    /**
     * ShadowDialog gives the most recently shown dialog, which may already be dismissed, so
     * callers see the latest message even after it closed.
     */
    protected AlertDialog dialog() { AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog(); assertNotNull("no dialog", dialog); return dialog; }
    protected String dialogText() { return String.valueOf(shadowOf(dialog()).getMessage()); }
    /**
     * The positive button may start a request, so settle waits for its outcome.
     */
    protected void confirm() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); settle(); }
    protected JSONObject state() throws Exception { return new Store(app).read(); }

    /** The server's row of that table whose key holds this value. */
    protected static JSONObject serverRow(String table, String key, String value) throws Exception {
        // The dump keeps each table as an array under "tables"; optString turns a missing key into
        // "", which never equals a real value.
        JSONArray rows = server.dump().getJSONObject("tables").getJSONArray(table);
        for (int i = 0; i < rows.length(); i++) if (value.equals(rows.getJSONObject(i).optString(key))) return rows.getJSONObject(i);
        throw new AssertionError("No " + table + " with " + key + " " + value);
    }

    /** The downloaded row of that table with this id, as the app stores it. */
    protected JSONObject local(String table, String id) throws Exception {
        // The stored state keeps each downloaded table as an array under "data".
        JSONArray rows = state().getJSONObject("data").getJSONArray(table);
        for (int i = 0; i < rows.length(); i++) if (id.equals(rows.getJSONObject(i).optString("id"))) return rows.getJSONObject(i);
        throw new AssertionError("No local " + table + " " + id);
    }

    /** The views of that type below root, in order. */
    protected static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        // The root itself is included when it matches, and visibility is not checked, unlike
        // collect.
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    private static void collect(View view, List<String> texts, List<View> views) {
        // A view that is invisible or gone cuts off its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty TextViews are skipped, so spacers and blank labels never appear in texts or become
        // click targets.
        if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).getText().length() > 0) {
            if (texts != null) texts.add(((TextView) view).getText().toString());
            if (views != null) views.add(view);
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts, views);
    }
}
