package com.torvalor.contracting;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Robolectric's connectivity set as a phone's: an internet network that can go away and return. */
final class TestNetwork {
    private TestNetwork() {}

    private static ConnectivityManager manager() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Gives the active network internet access, as on a connected phone. */
    static void connect() {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager()).setNetworkCapabilities(manager().getActiveNetwork(), caps);
    }

    /** The network goes away or comes back, and each registered callback is told. */
    static void setOnline(boolean online) {
        ConnectivityManager cm = manager();
        Network network = cm.getActiveNetwork();
        shadowOf(cm).setDefaultNetworkActive(online);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            if (online) callback.onAvailable(cm.getActiveNetwork());
            else callback.onLost(network);
        }
    }
}
