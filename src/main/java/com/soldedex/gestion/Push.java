/*
 * Sets up Firebase messaging from options the server supplies, creates the notification channel,
 * asks for the notification permission and posts one generic notification. register gets the
 * options with the session token and caches them in the "push" preferences, so PushApplication can
 * call initialize at the next start. It then sends the device token back from a background thread.
 * register and show check the "enabled" switch and the Store session before doing anything.
 */
package com.soldedex.gestion;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

public final class Push {
    /**
     * Channel id shared by channels(), the builder and the notify tag, so all three must keep the
     * same value.
     */
    public static final String CHANNEL = "ayni_novedades";

    /// Inicializa Firebase con la configuración recibida, si aún no existe una instancia.
    public static void initialize(Context context, JSONObject config) throws Exception {
        // Firebase allows one default app per process. Returning early stops the calls from
        // PushApplication and register from throwing. It also means newer options are ignored
        // until the process restarts.
        if (!FirebaseApp.getApps(context).isEmpty()) return;
        // Every field is read with getString, so a missing key throws before Firebase is touched.
        FirebaseOptions options = new FirebaseOptions.Builder()
                .setApplicationId(config.getString("app_id"))
                .setApiKey(config.getString("api_key"))
                .setProjectId(config.getString("project_id"))
                .setGcmSenderId(config.getString("sender_id"))
                .build();
        FirebaseApp.initializeApp(context, options);
    }

    /// Crea el canal de novedades.
    public static void channels(Context context) {
        // Creating a channel whose id already exists keeps the user's importance setting, so the
        // repeated calls from PushApplication, permission and show only refresh the name and
        // description.
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                "Novedades de AYNI",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(
                "Agenda, prediagnósticos y publicaciones para tu cuenta");
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        context.getSystemService(NotificationManager.class)
                .createNotificationChannel(channel);
    }

    /// Solicita el permiso de notificaciones del sistema.
    public static void permission(Activity activity) {
        channels(activity);
        // Below API 33, posting notifications needs no runtime permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        // The answer goes to the activity's onRequestPermissionsResult with request code 1803.
        activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1803);
    }

    /// Registra el token del dispositivo si las notificaciones siguen activas.
    public static void register(Context context, String token) {
        try {
            // The switch defaults to true, so a missing preference counts as enabled.
            if (!context.getSharedPreferences("push", Context.MODE_PRIVATE)
                    .getBoolean("enabled", true)) return;
            JSONObject config = Api.call(token, new JSONObject().put("action", "push_config"));
            if (!config.optBoolean("enabled")) return;
            JSONObject firebase = config.getJSONObject("firebase");
            // Cached before initialize, so a failure there still leaves options for the next
            // start.
            context.getSharedPreferences("push", Context.MODE_PRIVATE).edit()
                    .putString("firebase", firebase.toString()).apply();
            initialize(context, firebase);
            // The success listener runs on the main thread, so Api.call moves to a new thread. A
            // getToken failure has no listener and does nothing.
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(deviceToken ->
                    new Thread(() -> {
                        try {
                            JSONObject state = new Store(context).read();
                            // Re-read because the session may have changed while the token was
                            // fetched. A different token, a locked session or a disabled switch
                            // skips registration.
                            if (!token.equals(state.optString("token"))
                                    || state.optBoolean("locked")
                                    || !context.getSharedPreferences("push", Context.MODE_PRIVATE)
                                    .getBoolean("enabled", true)) return;
                            Api.call(token, new JSONObject()
                                    .put("action", "push_register")
                                    .put("platform", "android")
                                    .put("device_token", deviceToken));
                        } catch (Exception ignored) {
                        }
                    }, "AYNI-push-register").start());
        } catch (Exception ignored) {
        }
    }

    /// Publica una notificación genérica, sin contenido ni datos personales.
    public static void show(Context context) {
        try {
            JSONObject state = new Store(context).read();
            if (state.optString("token").isEmpty() || state.optBoolean("locked")) return;
            if (!context.getSharedPreferences("push", Context.MODE_PRIVATE)
                    .getBoolean("enabled", true)) return;
            channels(context);
            // On API 33+ a post without the permission would not be shown, so stop here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
            // SINGLE_TOP with CLEAR_TOP hands the intent to an existing MainActivity instead of
            // stacking a new one.
            Intent intent = new Intent(context, MainActivity.class)
                    .putExtra("notifications", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pending = PendingIntent.getActivity(context, 1803, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notice = new Notification.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("AYNI Gestión")
                    .setContentText("Tienes novedades por revisar. Abre AYNI para consultarlas.")
                    .setContentIntent(pending)
                    .setAutoCancel(true)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .build();
            // Same tag and id on every call, so a new notice replaces the previous one.
            context.getSystemService(NotificationManager.class)
                    .notify(CHANNEL, 1803, notice);
        } catch (Exception ignored) {
        }
    }
}
