/*
 * Request lists the targets to delete as source/destination pairs; the response returns the
 * Session's background task so the caller can follow the deletion.
 */
package com.melterio.epics.delete;

import com.melterio.basic.FileManagerBackgroundTask;
import com.melterio.basic.SourceDestinationParam;
import com.melterio.epics.Epic;

import java.util.List;

public interface DeleteResource  extends Epic<DeleteResource.Request, DeleteResource.Response> {
    class Request {
        public List<SourceDestinationParam> deleteResourcesParam;
    }
    class Response {
        public FileManagerBackgroundTask backgroundTask;
    }
}
