/*
 * Request and response types for saving an item's sharing. The use case passes the whole Request
 * to the session and takes info from its result. It then copies newlyAddedCount and newlyAddedName
 * back unchanged.
 */
package com.melterio.UseCases.collaboration;

import com.melterio.UseCases.UseCase;
import com.melterio.UseCases.collaboration.models.ListSharesResult;

public interface SaveCollaboration extends UseCase<SaveCollaboration.Request, SaveCollaboration.Response> {
    class Request {
        public String href;
        public ListSharesResult info;
        public int newlyAddedCount;
        public String newlyAddedName;
    }

    class Response {
        public ListSharesResult info;
        public int newlyAddedCount;
        public String newlyAddedName;
    }
}
