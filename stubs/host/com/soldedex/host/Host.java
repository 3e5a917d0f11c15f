// The host's part of running the app under Robolectric, shared by the start and the tests: the
// keystore and HTTP stand-ins installed and the device network reported as validated.
package com.soldedex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

public final class Host {
    private Host() {}

    public static Application prepare() {
        AndroidKeyStoreProvider.install();
        DeviceHttp.install();
        Application application = RuntimeEnvironment.getApplication();
        network(application, true);
        return application;
    }

    public static void network(Application application, boolean validated) {
        ConnectivityManager manager = application.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }
}
