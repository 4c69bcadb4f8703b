/*
 * Request and response types for searching collaborators; the use case runs the search with param
 * and echoes searchStartTime and the search term beside the matches.
 */
package com.melterio.UseCases.collaboration;

import com.melterio.UseCases.UseCase;
import com.melterio.UseCases.collaboration.models.Collaborator;
import com.melterio.UseCases.collaboration.models.SearchCollaborationMembersParam;

import java.util.List;

public interface SearchCollaborator extends UseCase<SearchCollaborator.Request, SearchCollaborator.Response> {

    class Request  {
        /**
         * Returned unchanged in the Response to pair a result with its search.
         */
        public long searchStartTime;
        /**
         * Set on construction, so it is non-null unless a caller replaces it.
         */
        public SearchCollaborationMembersParam param = new SearchCollaborationMembersParam();
    }

    class Response {
        public long searchStartTime;
        public String searchTerm;
        public List<Collaborator> collaborators;
        public boolean hasMore;
    }
}
