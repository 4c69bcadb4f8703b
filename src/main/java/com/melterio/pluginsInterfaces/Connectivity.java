/*
 * Reports whether the internet is reachable and lets callers register or unregister listeners that
 * are told when connectivity changes.
 */
package com.melterio.pluginsInterfaces;

public interface Connectivity {
    interface ConnectivityListener {
        void onConnectivityChanged();
    }

    boolean haveInternetConnectivity();
    void registerConnectivityListener(ConnectivityListener listener);
    void unRegisterConnectivityListener(ConnectivityListener listener);
}
