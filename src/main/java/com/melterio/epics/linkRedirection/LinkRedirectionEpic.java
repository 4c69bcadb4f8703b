/*
 * Resolves where a URL redirects by asking the Session and returns its answer unchanged as
 * redirectedUrl. The Session comes from the Mapper, or from GenSession when missing.
 */
package com.melterio.epics.linkRedirection;

import com.melterio.basic.EpicException;
import com.melterio.basic.GenSession;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.Session;

public class LinkRedirectionEpic implements LinkRedirection {
    @Override
    public Response startRequest(Request theRequest, Mapper theMapper) throws EpicException {

        Session session = (Session) theMapper.getValueForKey(Session.class);

        if (session == null) {
            GenSession.createSession(theMapper);
            session = (Session) theMapper.getValueForKey(Session.class);
        }

        Response response = new Response();
        response.redirectedUrl = session.getRedirection(theRequest.origUrl);

        return response;
    }
}
