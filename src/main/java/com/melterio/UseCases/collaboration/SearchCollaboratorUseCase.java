/*
 * Runs a collaborator search. It fails with NO_CONNECTIVITY when the mapper's Connectivity reports
 * no internet. Otherwise it takes the mapper's Session, creating one through GenSession when none
 * is stored. It then combines the session's results with the request's start time and search term
 * into a new Response.
 */
package com.melterio.UseCases.collaboration;

import com.melterio.UseCases.collaboration.models.CollaborationSearchResults;
import com.melterio.basic.EpicException;
import com.melterio.basic.GenSession;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.Connectivity;
import com.melterio.pluginsInterfaces.Session;

public class SearchCollaboratorUseCase implements SearchCollaborator {
    /**
     * start a request and return an object holding the response
     *
     * @param theRequest   object holding the request
     * @param theMapper object holding request dependencies
     * @return object holding the response
     */
    @Override
    public Response startRequest(Request theRequest, Mapper theMapper) throws EpicException {
        Connectivity connectivity = (Connectivity) theMapper.getValueForKey(Connectivity.class);
        if (!connectivity.haveInternetConnectivity()) {
            throw new EpicException(EpicException.EpicErrorCode.NO_CONNECTIVITY);
        }

        Session session = (Session) theMapper.getValueForKey(Session.class);
        if (session == null) {
            // The session is read back from the same mapper afterwards, so this call must store it
            // there.
            GenSession.createSession(theMapper);
            session = (Session) theMapper.getValueForKey(Session.class);
        }

        CollaborationSearchResults searchResults = session.searchCollaborators(theRequest.param);
        Response response = new Response();
        // Taken from the request, not the results, so the caller gets back exactly what it sent.
        response.searchStartTime = theRequest.searchStartTime;
        response.searchTerm = theRequest.param.getSearchTerm();
        response.collaborators = searchResults.collaborators;
        response.hasMore = searchResults.hasMore;
        return response;
    }

    @Override
    public UseCaseType getUseCaseType() {
        return null;
    }
}
