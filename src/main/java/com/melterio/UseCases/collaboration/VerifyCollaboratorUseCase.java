package com.melterio.UseCases.collaboration;

import com.melterio.basic.EpicException;
import com.melterio.basic.GenSession;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.Connectivity;
import com.melterio.pluginsInterfaces.Session;

public class VerifyCollaboratorUseCase implements VerifyCollaborator {
    /**
     * start a request and return an object holding the response
     *
     * @param theRequest   object holding the request
     * @param theMapper object holding request dependencies
     * @return object holding the response
     */
    public Response startRequest(Request theRequest, Mapper theMapper) throws EpicException {
        // Offline requests fail with NO_CONNECTIVITY before session setup.
        Connectivity connectivity = (Connectivity) theMapper.getValueForKey(Connectivity.class);
        if (!connectivity.haveInternetConnectivity()) {
            throw new EpicException(EpicException.EpicErrorCode.NO_CONNECTIVITY);
        }

        // The session is created lazily and re-read from the mapper.
        Session session = (Session) theMapper.getValueForKey(Session.class);
        if (session == null) {
            GenSession.createSession(theMapper);
            session = (Session) theMapper.getValueForKey(Session.class);
        }

        // The session builds the response itself; the invitee is then overwritten with the
        // request's own object, so callers get back the same instance they sent.
        Response response = session.verifyCollaborator(theRequest);
        response.invitee = theRequest.invitee;
        return response;
    }

    /**
     * @return use case type
     */
    public UseCaseType getUseCaseType() {
        return UseCaseType.BACKGROUND_USE_CASE_TYPE;
    }
}
