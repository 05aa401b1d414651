/*
 * Keeps one static receiver for connectivity changes. It is registered on the application context
 * when the first listener arrives and removed when the last one leaves. Every broadcast and every
 * new registration runs notifyListener, which reads the active network and reduces it to two
 * flags.
 */
package com.garnelio.colorin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.belribex.pixelstar.PixelStarApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Connectivity receiver on the application context. Listeners hear (Wi-Fi connected, other
 * network connected) on every change, and once right after they register, as a sticky broadcast would
 * deliver it.
 */
public final class NetworkHelper extends BroadcastReceiver {

    private static final List<NetworkListener> listeners = new ArrayList<>();
    private static NetworkHelper receiver;

    public static void register(final NetworkListener listener) {
        final Context context = PixelStarApplication.instance;
        if (receiver == null) {
            receiver = new NetworkHelper();
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // Registering the same listener twice adds it twice, and each unregister call removes one
        // copy.
        listeners.add(listener);
        // The first report is posted to the main looper rather than called inline, so it arrives
        // after register returns. The contains check drops it if the listener was unregistered
        // before the post ran.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) {
                    notifyListener(context, listener);
                }
            }
        });
    }

    public static void unregister(NetworkListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty() && receiver != null) {
            PixelStarApplication.instance.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Iterates over a copy, so a listener may unregister itself inside its callback without
        // breaking the loop.
        for (NetworkListener listener : new ArrayList<>(listeners)) {
            notifyListener(context, listener);
        }
    }

    private static void notifyListener(Context context, NetworkListener listener) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        // With no active network, or one that is not connected, both flags are false. A connected
        // mobile network gives (false, true) and Wi-Fi gives (true, false), so the two are never
        // both true.
        listener.onNetworkChanged(connected && info.getType() == ConnectivityManager.TYPE_WIFI,
                connected && info.getType() != ConnectivityManager.TYPE_WIFI);
    }

    public interface NetworkListener {
        /**
         * @param wifi   connected through Wi-Fi
         * @param mobile connected through mobile data (or any network other than Wi-Fi)
         */
        void onNetworkChanged(boolean wifi, boolean mobile);
    }
}
