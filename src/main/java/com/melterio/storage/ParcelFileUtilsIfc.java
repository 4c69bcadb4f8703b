package com.melterio.storage;

import android.os.ParcelFileDescriptor;

import com.melterio.basic.Mapper;

/**
 * Opens descriptors that expose cloud files to other apps; implementations may return null when
 * opening fails.
 */
public interface ParcelFileUtilsIfc
{
    /**
     * Open ParcelFileDescriptor for reading
     * @param relativePath - cloud file path
     * @param mapper - mapper holding the file system manager
     * @return ParcelFileDescriptor object for reading
     */
    public ParcelFileDescriptor getReadParcelFileDescriptor(String relativePath, Mapper mapper);

    /**
     * Open ParcelFileDescriptor for writing
     * @param relativePath - cloud file path
     * @param mapper - mapper holding the file system manager
     * @return ParcelFileDescriptor object for writing
     */
    public ParcelFileDescriptor getWriteParcelFileDescriptor(String relativePath,Mapper mapper);
}
