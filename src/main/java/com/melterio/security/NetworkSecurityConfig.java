package com.melterio.security;

import android.content.Context;

import com.melterio.basic.dataTypes.networkSecConfig.PinSet;

/**
 * The public keys the app pins its server connections to. The app ships no pins, so the set is
 * empty and the platform trust store (with the user-accepted thumbprint) decides.
 */
public class NetworkSecurityConfig {
    /**
     * Returns the same shared empty set on every call; the context is not read.
     */
    public PinSet getTrustedPublicKeys(Context context) {
        return PinSet.EMPTY_PINSET;
    }
}
