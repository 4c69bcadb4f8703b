/*
 * Request carries the destination path for a new file; the empty response means success is
 * signalled only by the absence of an exception.
 */
package com.melterio.epics.createNewFile;

import com.melterio.epics.Epic;

public interface CreateNewFile extends Epic<CreateNewFile.Request, CreateNewFile.Response> {
    class Request {
        public String dstPath;
    }

    class Response {

    }
}
