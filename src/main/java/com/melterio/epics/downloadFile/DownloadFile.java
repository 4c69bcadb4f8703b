/*
 * Request gives the remote path and a progress reporter; the response returns the local path and
 * the cloud modification date used.
 */
package com.melterio.epics.downloadFile;

import com.melterio.epics.Epic;
import com.melterio.pluginsInterfaces.ProgressReporter;

import java.util.Date;

public interface DownloadFile extends Epic<DownloadFile.Request, DownloadFile.Response>{
    class Request {
        public String remoteSrcPath;
        public ProgressReporter downloadReport;
    }
    class Response {
        public String localFilePath;
        public Date dateModified;
    }
}
