package com.melterio.pluginsInterfaces;

/**
 * Looks up a string setting by key, waiting at most timeOut milliseconds for it.
 */
public interface ConfigResolver {
    public String getStringConfig(String key, long timeOut);
}
