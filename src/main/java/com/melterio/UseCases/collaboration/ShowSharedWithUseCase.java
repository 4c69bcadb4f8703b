package com.melterio.UseCases.collaboration;

import com.melterio.UseCases.collaboration.models.ListSharesResult;
import com.melterio.basic.EpicException;
import com.melterio.basic.GenSession;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.Connectivity;
import com.melterio.pluginsInterfaces.Session;

public class ShowSharedWithUseCase implements ShowSharedWith {
    /**
     * start a request and return an object holding the response
     *
     * @param theRequest   object holding the request
     * @param theMapper object holding request dependencies
     * @return object holding the response
     */
    public Response startRequest(Request theRequest, Mapper theMapper) throws EpicException {
        // Offline requests fail with NO_CONNECTIVITY before a session is created.
        Connectivity connectivity = (Connectivity) theMapper.getValueForKey(Connectivity.class);
        if (!connectivity.haveInternetConnectivity()) {
            throw new EpicException(EpicException.EpicErrorCode.NO_CONNECTIVITY);
        }

        // The session is created on demand, then fetched again from the mapper.
        Session session = (Session) theMapper.getValueForKey(Session.class);
        if (session == null) {
            GenSession.createSession(theMapper);
            session = (Session) theMapper.getValueForKey(Session.class);
        }

        // Same listShares call as FetchCollaborationShareInfoImpl, but exposed as a background
        // UseCase.
        ListSharesResult info = session.listShares(theRequest.href);
        Response response = new Response();
        response.info = info;
        return response;
    }


    /**
     * @return use case type
     */
    public UseCaseType getUseCaseType() {
        return UseCaseType.BACKGROUND_USE_CASE_TYPE;
    }
}
