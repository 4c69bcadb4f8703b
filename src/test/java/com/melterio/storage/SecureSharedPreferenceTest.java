/*
 * Checks that SecureSharedPreference over the app's encrypted settings file system shows only
 * committed edits, and that a second instance opened under the same name reads back the edits
 * applied later.
 */
package com.melterio.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;

import com.melterio.basic.Mapper;
import com.melterio.basic.fileSystemManager.FileSystemManager;
import com.melterio.basic.fileSystemManager.SettingsFileSystem;
import com.melterio.core.application.MelterioApplication;
import com.melterio.pluginsInterfaces.EncryptionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureSharedPreferenceTest {

    /** The app's encrypted settings file system, with the key the app makes on its first start. */
    private static SettingsFileSystem settingsFileSystem() throws Exception {
        Mapper mapper = ((MelterioApplication) RuntimeEnvironment.getApplication()).getMapper();
        ((EncryptionUtils) mapper.getValueForKey(EncryptionUtils.class)).generateSecretKey();
        FileSystemManager fileSystemManager = mapper.getValueForKey(FileSystemManager.class);
        // The settings file system is fetched by its fixed id and cast to SettingsFileSystem.
        return (SettingsFileSystem) fileSystemManager.getFileSystemById(FileSystemManager.SETTINGS_FILE_SYSTEM_ID);
    }

    @Test
    public void committedEditsAreReadBackAndKeptUncommittedOnesAreNot() throws Exception {
        SettingsFileSystem fileSystem = settingsFileSystem();
        SecureSharedPreference preferences = new SecureSharedPreference(fileSystem, "userSettings");

        preferences.edit().putString("server", "127.0.0.1:8443").putString("user", "ann").commit();
        // The edits are held in this editor; until it is applied, reads still return the committed
        // values.
        SharedPreferences.Editor pending = preferences.edit().putString("user", "bob").remove("server");

        assertEquals("ann", preferences.getString("user", null));
        assertEquals("127.0.0.1:8443", preferences.getString("server", null));

        pending.apply();
        // The same name opens the same stored settings: after apply, user is "bob" and server is
        // gone.
        SecureSharedPreference reopened = new SecureSharedPreference(fileSystem, "userSettings");
        assertEquals("bob", reopened.getString("user", null));
        assertNull(reopened.getString("server", null));
    }
}
