/*
 * Creates the notification channel at process start and initializes Firebase from options cached
 * by Push.register, if any. A malformed cache is ignored.
 */
package com.soldedex.gestion;

import android.app.Application;

import org.json.JSONObject;

public final class PushApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Push.channels(this);
        try {
            String config = getSharedPreferences("push", MODE_PRIVATE)
                    .getString("firebase", "");
            if (!config.isEmpty()) Push.initialize(this, new JSONObject(config));
        } catch (Exception ignored) {
        }
    }
}
