/*
 * Request names the folder and the path it goes under; the response has no fields, so the call
 * either returns normally or throws.
 */
package com.melterio.epics.createNewFolder;

import com.melterio.epics.Epic;

public interface CreateNewFolder extends Epic<CreateNewFolder.Request, CreateNewFolder.Response> {
    class Request {
        public String folderName;
        public String dstPath;
    }

    class Response {

    }
}
