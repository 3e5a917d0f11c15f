/*
 * Firebase messaging service. Every incoming message only calls `Push.show`, and its payload is
 * ignored. A refreshed token is passed to `Push.register` on a background thread, only when the
 * stored session has a non-empty token and is not locked. Errors there are swallowed, so nothing
 * retries the registration here.
 */
package com.soldedex.gestion;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public final class AyniMessagingService extends FirebaseMessagingService {
    @Override public void onMessageReceived(RemoteMessage message) {
        Push.show(this);
    }

    @Override public void onNewToken(String value) {
        new Thread(() -> {
            try {
                JSONObject session = new Store(this).read();
                if (!session.optString("token").isEmpty() && !session.optBoolean("locked")) Push.register(this, session.optString("token"));
            } catch (Exception ignored) {}
        }, "AYNI-new-token").start();
    }
}
