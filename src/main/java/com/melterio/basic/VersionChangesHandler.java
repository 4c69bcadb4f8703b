/*
 * Resets local data when no last-run version has been recorded. In that case it wipes every file
 * system, generates a new secret key, clears the user params storage, and then stores the current
 * version. Only a null stored version starts the reset; a stored version that differs from the
 * current one does not.
 */
package com.melterio.basic;

import com.melterio.basic.fileSystemManager.FileSystemManager;
import com.melterio.pluginsInterfaces.EncryptionUtils;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.melterio.pluginsInterfaces.VersionChangeHelper;

public class VersionChangesHandler
{
    private final Mapper mMapper;
    private final VersionChangeHelper mVersionChangeHelper;

    public VersionChangesHandler(Mapper mapper, VersionChangeHelper versionChangeHelper)
    {
        mMapper = mapper;
        mVersionChangeHelper = versionChangeHelper;
    }

    public void checkAndHandleVersionChange()
    {
        String currentVersion = mVersionChangeHelper.getCurrentVersion();
        String lastVersion = getLastVersion();

        // A non-null stored version of any value skips the reset entirely.
        if (lastVersion == null)
        {
            handleVersionChange(currentVersion);
        }
    }

    private String getLastVersion()
    {
        UserParamsStorage userParamsStorage = mMapper.getValueForKey(UserParamsStorage.class);
        return userParamsStorage.getLastVersion();
    }

    private void handleVersionChange(String currentVersion)
    {
        FileSystemManager fileSystemManager = mMapper.getValueForKey(FileSystemManager.class);
        // The order is: files are wiped first, then the key is generated. Storage is cleared and
        // the version recorded only after key generation succeeds.
        fileSystemManager.clearAllFileSystems();

        EncryptionUtils encryptionUtils = mMapper.getValueForKey(EncryptionUtils.class);

        try
        {
            encryptionUtils.generateSecretKey();
        }
        catch(EpicException e)
        {
            // A key generation failure leaves the version unrecorded, so the reset repeats on the
            // next check.
            e.printStackTrace();
            return;
        }

        UserParamsStorage userParamsStorage = mMapper.getValueForKey(UserParamsStorage.class);

        userParamsStorage.clearStorage();
        // The version is written after clearStorage, so the cleared storage ends up holding the
        // current version.
        userParamsStorage.storeLastVersion(currentVersion);
    }
}
