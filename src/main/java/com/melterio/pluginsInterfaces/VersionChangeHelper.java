/*
 * Returns the current version as a string.
 */
package com.melterio.pluginsInterfaces;

public interface VersionChangeHelper {
    public String getCurrentVersion();
}
