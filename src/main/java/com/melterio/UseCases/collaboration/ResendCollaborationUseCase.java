package com.melterio.UseCases.collaboration;

import com.melterio.basic.EpicException;
import com.melterio.basic.GenSession;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.Connectivity;
import com.melterio.pluginsInterfaces.Session;

public class ResendCollaborationUseCase implements ResendCollaboration {
    /**
     * start a request and return an object holding the response
     *
     * @param request        object holding the request
     * @param dependencies object holding request dependencies
     * @return object holding the response
     */
    public Response startRequest(Request request, Mapper dependencies)
            throws EpicException {
        // The connectivity check runs before session setup so offline calls do not create a
        // session.
        Connectivity connectivity = (Connectivity) dependencies.getValueForKey(Connectivity.class);
        if (!connectivity.haveInternetConnectivity()) {
            throw new EpicException(EpicException.EpicErrorCode.NO_CONNECTIVITY);
        }

        // When no session exists, one is created and then fetched again from the same mapper.
        Session session = (Session) dependencies.getValueForKey(Session.class);
        if (session == null) {
            GenSession.createSession(dependencies);
            session = (Session) dependencies.getValueForKey(Session.class);
        }

        // The response stays empty; only the exception from resendCollaboration reports failure.
        Response response = new Response();
        session.resendCollaboration(request);
        return response;
    }

    /**
     * @return use case type
     */
    @Override
    public UseCaseType getUseCaseType() {
        // Runs in the background mode.
        return UseCaseType.BACKGROUND_USE_CASE_TYPE;
    }
}
