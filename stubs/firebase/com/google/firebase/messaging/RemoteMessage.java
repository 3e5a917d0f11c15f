// Stand-in for Firebase Cloud Messaging (not served here): one received push.
package com.google.firebase.messaging;

import android.os.Bundle;

/**
 * No getData or other readers, unlike the library's RemoteMessage.
 */
public final class RemoteMessage {
    final Bundle bundle;

    public RemoteMessage(Bundle bundle) { this.bundle = bundle; }
}
