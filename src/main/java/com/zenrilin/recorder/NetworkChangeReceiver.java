/*
 * Reacts to connectivity broadcasts by starting a background version check and a cloud sync. It
 * acts only when network permissions are granted and the network is up.
 */
package com.zenrilin.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BBApplication.refreshContext(context);

        if (intent != null && AppUtils.hasNetworkPermissionsGranted()) {
            NetworkInfo ni = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

            // && binds tighter than ||, so this passes when the broadcast's NetworkInfo reports
            // connected, or when AppUtils.isNetworkConnected(-1) is true.
            if (ni != null && ni.isConnected() || AppUtils.isNetworkConnected(-1)) {
                // Check version
                boolean background = true;
                boolean forceCheck = false;
                VersionCheck.startCheck(background, forceCheck);
                CloudService.startSync(false);
            }
        }
    }
}
