/*
 * Reports network state from Android's ConnectivityManager and relays connectivity broadcasts to
 * registered listeners. The constructor registers a receiver for CONNECTIVITY_ACTION; each
 * broadcast clears a checked flag and calls every listener. didConnectivityChange reads and sets
 * that flag, so callers learn whether a broadcast arrived since they last asked.
 */
package com.melterio.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import com.melterio.pluginsInterfaces.Connectivity;

import java.util.ArrayList;

public class AndroidConnectivity implements Connectivity {

    private final Context mContext;
    private InternetReceiver mInternetReceiver;
    private ArrayList<ConnectivityListener> mConnectivityListeners = new ArrayList<>();
    /**
     * False after construction and after every broadcast; set to true by didConnectivityChange.
     */
    private boolean connectivityWasChecked;

    public AndroidConnectivity(Context context) {
        mContext = context;
        registerInternetReceiver();
    }

    @Override
    public boolean haveInternetConnectivity() {
        ConnectivityManager connectivityMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != connectivityMgr) {
            // From API 21 networks are enumerated as Network handles; older releases list
            // NetworkInfo directly. Either way the first network in the CONNECTED state returns
            // true, and no manager or no connected network gives false.
            if (Build.VERSION.SDK_INT >= 21) {
                Network[] allNetworks = connectivityMgr.getAllNetworks();
                for (Network network : allNetworks) {
                    NetworkInfo networkInfo = connectivityMgr.getNetworkInfo(network);
                    if (networkInfo != null && (networkInfo.getState() == NetworkInfo.State.CONNECTED)) {
                        return true;
                    }
                }
            } else {
                for (NetworkInfo netInfo : connectivityMgr.getAllNetworkInfo()) {
                    if (netInfo.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public synchronized boolean didConnectivityChange() {
        // The first call after construction or after a broadcast returns true, and later calls
        // return false until the next broadcast; synchronized keeps two callers of this method
        // from both seeing true.
        boolean didChange = !connectivityWasChecked;

        connectivityWasChecked = true;
        return didChange;
    }

    public boolean isConnectedToWifi() {
        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi.isConnected();
    }

    @Override
    public void registerConnectivityListener(ConnectivityListener connectivityListener) {
        // Duplicates are allowed and are called once per registration; remove drops only the first
        // matching entry.
        mConnectivityListeners.add(connectivityListener);
    }

    @Override
    public void unRegisterConnectivityListener(ConnectivityListener connectivityListener) {
        mConnectivityListeners.remove(connectivityListener);
    }

    private void registerInternetReceiver() {
        mInternetReceiver = new InternetReceiver();
        mContext.registerReceiver(mInternetReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private class InternetReceiver extends BroadcastReceiver{


        @Override
        public void onReceive(Context context, Intent intent) {
            connectivityWasChecked = false;
            for (ConnectivityListener connectivityListener : mConnectivityListeners) {
                connectivityListener.onConnectivityChanged();
            }
        }
    }
}
