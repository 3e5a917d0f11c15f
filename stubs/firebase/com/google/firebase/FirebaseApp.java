// Stand-in for Firebase (firebase-messaging is not served here): apps initialised in this process.
// An app belongs to the Application that initialised it, so a new Application (a new process)
// starts with none.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseApp {
    private static final List<FirebaseApp> apps = new ArrayList<>();
    final Context context;
    final FirebaseOptions options;

    private FirebaseApp(Context context, FirebaseOptions options) { this.context = context; this.options = options; }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        List<FirebaseApp> result = new ArrayList<>();
        // The library returns every app of the process; this keeps only the given Application's.
        for (FirebaseApp app : apps) if (app.context == context.getApplicationContext()) result.add(app);
        return result;
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (!getApps(context).isEmpty()) throw new IllegalStateException("FirebaseApp name [DEFAULT] already exists!");
        FirebaseApp app = new FirebaseApp(context.getApplicationContext(), options);
        apps.add(app);
        return app;
    }

    /** The default app of the newest process, or an error while none is initialised. */
    public static synchronized FirebaseApp getInstance() {
        if (apps.isEmpty()) throw new IllegalStateException("Default FirebaseApp is not initialized in this process. Make sure to call FirebaseApp.initializeApp(Context) first.");
        // The library returns the app named DEFAULT, not the newest.
        return apps.get(apps.size() - 1);
    }

    public Context getApplicationContext() { return context; }
}
