/*
 * Builds the six storage areas and keeps them in a list in which each one's index equals its ID
 * constant. init hands the same EncryptionUtils to each in ID order; getFileSystemById looks them
 * up; clearAllFileSystems wipes them all.
 */
package com.melterio.basic.fileSystemManager;

import com.melterio.basic.EpicException;
import com.melterio.basic.Logger;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.EncryptionUtils;
import com.melterio.pluginsInterfaces.FileHelper;

import java.util.ArrayList;
import java.util.List;

public class FileSystemManager
{
    /**
     * Must match the number of areas added below. The bounds check in getFileSystemById relies on
     * it.
     */
    public static final int NUMBER_OF_FILE_SYSTEMS = 6;

    public static final int CLOUD_FILE_SYSTEM_ID = 0;
    public static final int SECURITY_FILE_SYSTEM_ID = 1;
    public static final int SETTINGS_FILE_SYSTEM_ID = 2;
    public static final int CLEAR_COPY_FILE_SYSTEM_ID = 3;
    public static final int EXTERNAL_FILE_SYSTEM_ID = 4;
    public static final int GOODMDM_FILE_SYSTEM_ID = 5;

    private List<FileSystem> mFileSystems;

    public FileSystemManager(FileHelper fileHelper, Mapper mapper)
    {
        mFileSystems = new ArrayList<FileSystem>(NUMBER_OF_FILE_SYSTEMS);

        CloudFileSystem cloudFileSystem = new CloudFileSystem(fileHelper, mapper);
        // Adds must come in ID order 0 to 5, because List.add(index, ...) needs the index to be no
        // greater than the current size.
        mFileSystems.add(CLOUD_FILE_SYSTEM_ID, cloudFileSystem);

        SecurityFileSystem securityFileSystem = new SecurityFileSystem(fileHelper, mapper);
        mFileSystems.add(SECURITY_FILE_SYSTEM_ID, securityFileSystem);

        SettingsFileSystem settingsFileSystem = new SettingsFileSystem(fileHelper, mapper);
        mFileSystems.add(SETTINGS_FILE_SYSTEM_ID, settingsFileSystem);

        ClearCopyFileSystem clearCopyFileSystem = new ClearCopyFileSystem(fileHelper, mapper);
        mFileSystems.add(CLEAR_COPY_FILE_SYSTEM_ID, clearCopyFileSystem);

        ExternalFileSystem externalFileSystem = new ExternalFileSystem(fileHelper, mapper);
        mFileSystems.add(EXTERNAL_FILE_SYSTEM_ID, externalFileSystem);

        GoodMDMFileSystem commonFlatFileSystem = new GoodMDMFileSystem(fileHelper, mapper);
        mFileSystems.add(GOODMDM_FILE_SYSTEM_ID, commonFlatFileSystem);
    }

    public void init(EncryptionUtils encryptionUtils)
    {
        try
        {
            // The try surrounds the loop, so the first failure stops initialization. Later file
            // systems are left without EncryptionUtils, and the error is only logged.
            for (FileSystem fs : mFileSystems)
            {
                fs.init(encryptionUtils);
            }
        }
        catch (EpicException e)
        {
            Logger.log(Logger.ERROR,"FileSystemManager", "Failed init file system: " + e.toString());
        }
    }

    public FileSystem getFileSystemById(int id)
    {
        // For example, an id of -1 or 6 returns null instead of throwing.
        if (id >= 0 && id < NUMBER_OF_FILE_SYSTEMS)
        {
            return mFileSystems.get(id);
        }
        else
        {
            return null;
        }
    }

    public void clearAllFileSystems()
    {
        for (FileSystem fileSystem : mFileSystems)
        {
            // Each clear deletes that file system's root folder and everything under it.
            fileSystem.clear();
        }
    }

}
