package com.melterio.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.SharedPreferences;

import com.melterio.basic.Mapper;
import com.melterio.core.AndroidDevice;
import com.melterio.basic.fileSystemManager.FileSystemManager;
import com.melterio.basic.fileSystemManager.SettingsFileSystem;
import com.melterio.basic.securityUtils.MelterioEncryptionKeyStore;
import com.melterio.basic.securityUtils.MelterioEncryptionUtils;
import com.melterio.fileSystem.FileImpl;
import com.melterio.fileSystem.JavaFileImpl;
import com.melterio.pluginsInterfaces.Device;
import com.melterio.pluginsInterfaces.EncryptionKeyStore;
import com.melterio.pluginsInterfaces.FileInterface;
import com.melterio.pluginsInterfaces.JavaFileInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SecureSharedPreferenceTest {

    /** The encrypted settings file system, built as the app's storage start-up builds it. */
    private static SettingsFileSystem settingsFileSystem() throws Exception {
        Mapper mapper = new Mapper();
        mapper.addValueForKey(JavaFileInterface.class, new JavaFileImpl());
        mapper.addValueForKey(FileInterface.class, new FileImpl());
        mapper.addValueForKey(Device.class, new AndroidDevice(RuntimeEnvironment.getApplication()));
        EncryptionKeyStore keyStore = new MelterioEncryptionKeyStore(mapper);
        MelterioEncryptionUtils encryptionUtils = new MelterioEncryptionUtils(keyStore);
        FileSystemManager fileSystemManager = new FileSystemManager(new AndroidFileHelper(RuntimeEnvironment.getApplication()), mapper);
        mapper.addValueForKey(FileSystemManager.class, fileSystemManager);
        fileSystemManager.init(encryptionUtils);
        encryptionUtils.generateSecretKey();
        return (SettingsFileSystem) fileSystemManager.getFileSystemById(FileSystemManager.SETTINGS_FILE_SYSTEM_ID);
    }

    @Test
    public void committedEditsAreReadBackAndKeptUncommittedOnesAreNot() throws Exception {
        SettingsFileSystem fileSystem = settingsFileSystem();
        SecureSharedPreference preferences = new SecureSharedPreference(fileSystem, "userSettings");

        preferences.edit().putString("server", "127.0.0.1:8443").putString("user", "ann").commit();
        SharedPreferences.Editor pending = preferences.edit().putString("user", "bob").remove("server");

        assertEquals("ann", preferences.getString("user", null));
        assertEquals("127.0.0.1:8443", preferences.getString("server", null));

        pending.apply();
        SecureSharedPreference reopened = new SecureSharedPreference(fileSystem, "userSettings");
        assertEquals("bob", reopened.getString("user", null));
        assertNull(reopened.getString("server", null));
    }
}
