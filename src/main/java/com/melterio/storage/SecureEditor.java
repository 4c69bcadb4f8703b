/*
 * Implements SharedPreferences.Editor over a private HashMap, so edits stay out of the source map
 * until commit. commit and apply both pass the whole resulting map, not only the changed keys, to
 * ChangesCommitter.onChangeCommit, and they do so at once on the calling thread.
 */
package com.melterio.storage;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Edits a copy of the preferences' map; commit and apply hand the edited map to the committer.
 */
public class SecureEditor implements SharedPreferences.Editor {

    /**
     * Receives the full map after the edits. The same mMap instance is passed on every commit, so
     * later edits through this editor change what a kept reference sees.
     */
    public interface ChangesCommitter {
        void onChangeCommit(Map<String, Object> changedMap);
    }

    private final Map<String, Object> mMap;
    private final ChangesCommitter mCommitter;

    public SecureEditor(Map<String, Object> map, ChangesCommitter committer) {
        // A shallow copy: values are shared with the source map until they are replaced.
        mMap = new HashMap<>(map);
        mCommitter = committer;
    }

    @Override
    public SharedPreferences.Editor putString(String key, String value) {
        return put(key, value);
    }

    @Override
    public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
        // Copies the set, so later changes to the caller's set do not reach the map.
        return put(key, values == null ? null : new HashSet<>(values));
    }

    @Override
    public SharedPreferences.Editor putInt(String key, int value) {
        return put(key, value);
    }

    @Override
    public SharedPreferences.Editor putLong(String key, long value) {
        return put(key, value);
    }

    @Override
    public SharedPreferences.Editor putFloat(String key, float value) {
        return put(key, value);
    }

    @Override
    public SharedPreferences.Editor putBoolean(String key, boolean value) {
        return put(key, value);
    }

    @Override
    public SharedPreferences.Editor remove(String key) {
        mMap.remove(key);
        return this;
    }

    @Override
    public SharedPreferences.Editor clear() {
        // Empties the copy at once, so puts made earlier in the same edit are dropped as well.
        mMap.clear();
        return this;
    }

    @Override
    public boolean commit() {
        mCommitter.onChangeCommit(mMap);
        // Always true; a failure in the committer can only show up as an exception.
        return true;
    }

    @Override
    public void apply() {
        // Takes the same synchronous path as commit, and nothing is deferred.
        commit();
    }

    private SharedPreferences.Editor put(String key, Object value) {
        // A null value removes the key, as SharedPreferences does.
        if (value == null) {
            mMap.remove(key);
        } else {
            mMap.put(key, value);
        }
        return this;
    }
}
