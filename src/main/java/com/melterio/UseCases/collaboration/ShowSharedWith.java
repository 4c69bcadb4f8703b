/*
 * Request and response types for showing who an item is shared with; the use case fills info from
 * the session's share listing for href.
 */
package com.melterio.UseCases.collaboration;

import com.melterio.UseCases.UseCase;
import com.melterio.UseCases.collaboration.models.ListSharesResult;

public interface ShowSharedWith extends UseCase<ShowSharedWith.Request, ShowSharedWith.Response> {
    class Request {
        public String href;
    }

    class Response {
        public ListSharesResult info;
    }
}
