/*
 * SharedPreferences backed by an in-memory map that is loaded from and saved to one file in a
 * SettingsFileSystem. Reads are served from the map, and edits go through a SecureEditor that
 * receives the current map and this object as its committer. onChangeCommit then replaces the map
 * with a copy of the committed one and writes it to the file. Only string and string-set reads and
 * contains are supported; the other typed getters and listener registration throw
 * UnsupportedOperationException.
 */
package com.melterio.storage;

import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.melterio.basic.EpicException;
import com.melterio.basic.fileSystemManager.SettingsFileSystem;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SecureSharedPreference implements SharedPreferences, SecureEditor.ChangesCommitter
{
    private final String mSettingsFilePath;
    private final SettingsFileSystem mFileSystem;
    /**
     * Not final, because each commit and clearAll swap in a new map.
     */
    private Map<String, Object> mMap;

    public SecureSharedPreference(SettingsFileSystem fileSystem, String fileName)
    {
        mFileSystem = fileSystem;
        mSettingsFilePath = fileName;

        if (fileSystem.exists(mSettingsFilePath))
        {
            mMap = fileSystem.getSettingContent(mSettingsFilePath);
        }

        // A missing file or null content starts from an empty map with capacity 20.
        if (mMap == null)
        {
            mMap = new HashMap<>(20);
        }

    }

    @Override
    public void onChangeCommit(Map<String, Object> changedMap)
    {
        // Copying means the editor's map is not the object that gets saved; it must be a HashMap
        // for the cast passed to setSettingContent.
        mMap = new HashMap<>(changedMap);
        try
        {
            mFileSystem.setSettingContent(mSettingsFilePath, (HashMap<String, Object>) mMap);
        }
        catch (EpicException e)
        {
            // A save failure only prints a stack trace, and the in-memory map keeps the new values
            // either way.
            e.printStackTrace();
        }
    }

    @Override
    public Map<String, ?> getAll()
    {
        // Callers get a copy, so changes to it do not reach the stored map.
        return new HashMap<>(mMap);
    }

    @Override
    @Nullable
    public String getString(String key, String defValue)
    {
        // A value stored under this key that is not a String throws ClassCastException here.
        String value = (String) mMap.get(key);

        if (value != null)
        {
            return value;
        }

        return defValue;
    }

    @Override
    @Nullable
    public Set<String> getStringSet(String key, Set<String> defValues)
    {
        Set<String> setOfValues = (Set<String>) mMap.get(key);

        if (setOfValues != null)
        {
            // The stored set itself is returned, not a copy.
            return setOfValues;
        }

        return defValues;
    }

    @Override
    public int getInt(String key, int defValue)
    {
        throw new UnsupportedOperationException("getInt was not implemented yet");
    }

    @Override
    public long getLong(String key, long defValue)
    {
        throw new UnsupportedOperationException("getLong was not implemented yet");
    }

    @Override
    public float getFloat(String key, float defValue)
    {
        throw new UnsupportedOperationException("getFloat was not implemented yet");
    }

    @Override
    public boolean getBoolean(String key, boolean defValue)
    {
        throw new UnsupportedOperationException("getBoolean was not implemented yet");
    }

    @Override
    public boolean contains(String key)
    {
        return mMap.containsKey(key);
    }

    @Override
    public Editor edit()
    {
        // Nothing is saved until the editor calls back through onChangeCommit.
        return new SecureEditor(mMap, this);
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
    {
        throw new UnsupportedOperationException("registerOnSharedPreferenceChangeListener was not implemented yet");
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
    {
        throw new UnsupportedOperationException("unregisterOnSharedPreferenceChangeListener was not implemented yet");
    }

    public void clearAll()
    {
        // The map is reset before clear is called on the file system.
        mMap = new HashMap<>(20);
        mFileSystem.clear();
    }
}
