/*
 * Request and response for renaming a resource; the response hands back the background task that
 * carries out the rename.
 */
package com.melterio.epics.rename;

import com.melterio.basic.FileManagerBackgroundTask;
import com.melterio.epics.Epic;

public interface RenameResource extends Epic<RenameResource.Request, RenameResource.Response> {

    public static class Request {
        public RenameResourceParam renameResourceParam;
    }

    public static class Response {
        public FileManagerBackgroundTask backgroundTask;
    }
}
