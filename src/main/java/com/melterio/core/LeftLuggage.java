/*
 * Holds objects passed between activities in a map keyed by two class names, or by an href plus a
 * class name; every retrieve removes the entry, so each object can be taken out only once.
 */
package com.melterio.core;

import java.util.HashMap;

public class LeftLuggage {
    private HashMap<String, Object> mMap = new HashMap<String, Object>();
    public void store(MelterioActivity activity, Object storage) {
        String clientStorageKey = activity.getClass().getName()
                + storage.getClass().getName();
        mMap.put(clientStorageKey, storage);
    }
    public Object retrieve(MelterioActivity activity, Class storageClass) {
        String clientStorageKey = activity.getClass().getName()
                + storageClass.getName();
        // A second retrieve with the same key returns null because the entry was removed.
        return mMap.remove(clientStorageKey);
    }

    public String store(String href, Class collectingClass, Object storage) {
        String key = href + collectingClass.getName();
        mMap.put(key, storage);
        return key;
    }
    public Object retrieve(String key) {
        return mMap.remove(key);
    }
}
