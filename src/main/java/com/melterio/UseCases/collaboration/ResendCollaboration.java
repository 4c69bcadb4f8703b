/*
 * Request and response types for resending a collaboration; the use case hands the whole Request
 * to the session and returns a Response whose two fields it does not set.
 */
package com.melterio.UseCases.collaboration;

import com.melterio.UseCases.UseCase;
import com.melterio.UseCases.collaboration.models.ListSharesResult;
import com.melterio.UseCases.collaboration.models.Share;

public interface ResendCollaboration extends UseCase<ResendCollaboration.Request, ResendCollaboration.Response> {
    class Request {
        public String href;
        public Share share;
    }

    class Response {
        public ListSharesResult info;
        public String newlyAddedName;
    }
}
