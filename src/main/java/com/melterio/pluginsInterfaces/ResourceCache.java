/*
 * Caches objects of any type under a string tag; clear empties the cache.
 */
package com.melterio.pluginsInterfaces;

public interface ResourceCache {
    public Object getFromCache(String tag);
    public void addToCache(String tag, Object data);

    public void clear();
}
