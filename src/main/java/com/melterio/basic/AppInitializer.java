/*
 * Builds the shared Mapper registry holding the item browser, the download and upload managers and
 * the default copy-thread factory.
 */
package com.melterio.basic;

import com.melterio.pluginsInterfaces.CopyThread;

public class AppInitializer {
    public AppInitializer() {

    }

    public Mapper initCommon() {
        Mapper mapper = new Mapper();

        mapper.addValueForKey(ItemsBrowser.class, new ItemsBrowser());
        // DownloadManager only looks up EpicRunner in this mapper when a download starts, so the
        // runner may be registered later.
        mapper.addValueForKey(DownloadManager.class, new DownloadManager(mapper));
        mapper.addValueForKey(UploadManager.class, new UploadManager(mapper));
        mapper.addValueForKey(CopyThread.Factory.class, new DefaultCopyThread.Factory());
        
        return mapper;
    }
}
