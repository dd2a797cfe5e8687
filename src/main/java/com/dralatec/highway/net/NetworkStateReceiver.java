package com.dralatec.highway.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dralatec.DralatecApp;
import com.dralatec.highway.GrowHighway;
import com.dralatec.highway.core.HighwayBusProvider;
import com.dralatec.highway.events.HighwayNetworkDisconnectedEvent;

/**
 * Hears connectivity changes: a lost connection is posted on the Highway bus, and a regained one
 * sends the events kept while it was down.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // This runs on every connectivity broadcast, so each one seen while connected resends the
        // cached events again.
        if (isNetworkAvailable()) {
            GrowHighway.getInstance().sendCachedEvents();
        } else {
            HighwayBusProvider.getInstance().post(new HighwayNetworkDisconnectedEvent());
        }
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) DralatecApp.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, and a network still connecting is not yet connected; both
        // count as unavailable.
        return info != null && info.isConnected();
    }
}
