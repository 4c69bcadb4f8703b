package com.melterio.pluginsInterfaces;

/**
 * Looks up a string setting by key, with a numeric tag as a second lookup input.
 */
public interface ConfigResolver {
    public String getStringConfig(String key, long tag);
}
