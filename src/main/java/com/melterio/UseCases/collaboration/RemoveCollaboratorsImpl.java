package com.melterio.UseCases.collaboration;

import com.melterio.basic.EpicException;
import com.melterio.basic.GenSession;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.Connectivity;
import com.melterio.pluginsInterfaces.Session;

public class RemoveCollaboratorsImpl implements RemoveCollaborators {
    /**
     * start a request and return an object holding the response
     *
     * @param theRequest   object holding the request
     * @param theMapper object holding request dependencies
     * @return object holding the response
     */
    @Override
    public Response startRequest(Request theRequest, Mapper theMapper) throws EpicException {
        // Offline requests fail with NO_CONNECTIVITY before any session work starts.
        Connectivity connectivity = (Connectivity) theMapper.getValueForKey(Connectivity.class);
        if (!connectivity.haveInternetConnectivity()) {
            throw new EpicException(EpicException.EpicErrorCode.NO_CONNECTIVITY);
        }

        // The session is created lazily and re-read from the mapper, so later use cases reuse it.
        Session session = (Session) theMapper.getValueForKey(Session.class);
        if (session == null) {
            GenSession.createSession(theMapper);
            session = (Session) theMapper.getValueForKey(Session.class);
        }

        // Both flags are forwarded as given; the empty response signals success, and failure
        // surfaces only as an exception.
        session.removeCollaborators(theRequest.href, theRequest.shouldSync, theRequest.teamProject);

        Response response = new Response();
        return response;
    }
}
