/*
 * Lets the UI decide, through a boolean result, how SSL errors and SSL public key errors are
 * handled.
 */
package com.melterio.pluginsInterfaces;

public interface UILoginActionsHandler {
    boolean handleSslError();
    boolean handleSslPublicKeyError();
}
