package com.melterio.UseCases.collaboration;

import com.melterio.UseCases.collaboration.models.ListSharesResult;
import com.melterio.basic.EpicException;
import com.melterio.basic.GenSession;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.Connectivity;
import com.melterio.pluginsInterfaces.Session;

public class FetchCollaborationShareInfoImpl implements FetchCollaborationShareInfo {
    /**
     * start a request and return an object holding the response
     *
     * @param theRequest   object holding the request
     * @param theMapper object holding request dependencies
     * @return object holding the response
     */
    public Response startRequest(Request theRequest, Mapper theMapper) throws EpicException {
        // Connectivity is checked first so no session is created while offline; the lookup assumes
        // the mapper always holds a Connectivity.
        Connectivity connectivity = (Connectivity) theMapper.getValueForKey(Connectivity.class);
        if (!connectivity.haveInternetConnectivity()) {
            throw new EpicException(EpicException.EpicErrorCode.NO_CONNECTIVITY);
        }

        // A missing session is created on demand, then read back from the mapper, which
        // createSession is expected to fill.
        Session session = (Session) theMapper.getValueForKey(Session.class);
        if (session == null) {
            GenSession.createSession(theMapper);
            session = (Session) theMapper.getValueForKey(Session.class);
        }

        // The listing is passed through unchanged.
        ListSharesResult info = session.listShares(theRequest.href);
        Response response = new Response();
        response.info = info;
        return response;
    }
}
