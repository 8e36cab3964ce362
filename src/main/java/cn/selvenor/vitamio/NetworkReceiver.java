/*
 * Registers itself for connectivity broadcasts as soon as it is built and, on each one, asks the
 * connectivity service for the active network and reports a code: -1 when none is connected, 1 for
 * Wi-Fi, 0 for mobile, otherwise the raw network type. The owner calls unregister when done, which
 * uses the same context that registered it.
 */
package cn.selvenor.vitamio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * 网络状态广播：registers itself on construction and tells the listener the connected network's
 * type on every connectivity change (0 mobile data, 1 Wi-Fi, -1 not connected).
 */
public class NetworkReceiver extends BroadcastReceiver {

    public interface NetworkStateListener {
        void onNetworkStateChanged(int type);
    }

    private final Context context;
    private final NetworkStateListener listener;

    public NetworkReceiver(Context context, NetworkStateListener listener) {
        this.context = context;
        this.listener = listener;
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The overload taking an export flag exists from API 33 on.
        if (Build.VERSION.SDK_INT >= 33) {
            // A system broadcast, so it still arrives at a receiver that is not exported.
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    public void unregister() {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener == null) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service is treated like no network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            listener.onNetworkStateChanged(-1);
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            listener.onNetworkStateChanged(1);
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            listener.onNetworkStateChanged(0);
        } else {
            // Other network types report their own ConnectivityManager constant; the 0 and 1 above
            // match TYPE_MOBILE and TYPE_WIFI.
            listener.onNetworkStateChanged(info.getType());
        }
    }
}
