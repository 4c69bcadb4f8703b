package com.melterio.UseCases.collaboration;

import com.melterio.basic.EpicException;
import com.melterio.basic.GenSession;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.Connectivity;
import com.melterio.pluginsInterfaces.Session;

public class SaveCollaborationUseCase implements SaveCollaboration {
    /**
     * start a request and return an object holding the response
     *
     * @param request        object holding the request
     * @param dependencies object holding request dependencies
     * @return object holding the response
     */
    public Response startRequest(Request request, Mapper dependencies)
            throws EpicException {
        // Offline calls fail with NO_CONNECTIVITY before a session is touched.
        Connectivity connectivity = (Connectivity) dependencies.getValueForKey(Connectivity.class);
        if (!connectivity.haveInternetConnectivity()) {
            throw new EpicException(EpicException.EpicErrorCode.NO_CONNECTIVITY);
        }

        // The session is created on demand and re-read from the mapper.
        Session session = (Session) dependencies.getValueForKey(Session.class);
        if (session == null) {
            GenSession.createSession(dependencies);
            session = (Session) dependencies.getValueForKey(Session.class);
        }

        Response response = new Response();
        response.info = session.saveCollaboration(request);

        // Copied from the request, so callers get back exactly what they sent, for example 2 and
        // its name, whatever the save returned.
        response.newlyAddedCount = request.newlyAddedCount;
        response.newlyAddedName = request.newlyAddedName;
        return response;
    }


    /**
     * @return use case type
     */
    public UseCaseType getUseCaseType() {
        return UseCaseType.BACKGROUND_USE_CASE_TYPE;
    }
}
