package com.melterio.basic.fileSystemManager;

import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.FileHelper;
import com.melterio.pluginsInterfaces.FileInterface;
import com.melterio.pluginsInterfaces.JavaFileInterface;

public class ExternalFileSystem extends ClearCopyFileSystem
{
    private final FileHelper mFileHelper;

    public ExternalFileSystem(FileHelper fileHelper, Mapper mapper)
    {
        super(fileHelper, mapper);
        mFileHelper = fileHelper;

        // Replaces the interface the base constructor took from the Mapper. This must come after
        // super, so every later operation uses the Java file interface.
        mFileInterface = (FileInterface) mapper.getValueForKey(JavaFileInterface.class);
    }

    @Override
    protected String getActualPath(String path)
    {
        final String filePrefix = "file://";

        if (path.startsWith(filePrefix))
        {
            return path.substring(filePrefix.length());
        }
        else
        {
            return mFileHelper.externalPath(path);
        }
    }
}
