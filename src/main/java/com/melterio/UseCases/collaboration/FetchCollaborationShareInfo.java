/*
 * Request and response types for reading an item's sharing; the implementation passes href to the
 * session's listShares and returns the result in info.
 */
package com.melterio.UseCases.collaboration;

import com.melterio.UseCases.collaboration.models.ListSharesResult;
import com.melterio.epics.Epic;

public interface FetchCollaborationShareInfo extends Epic<FetchCollaborationShareInfo.Request, FetchCollaborationShareInfo.Response> {
    class Request {
        public String href;

    }

    class Response {

        public ListSharesResult info;
    }
}
