/*
 * Lists the public links of one resource. It takes the Session from the Mapper, creating it
 * through GenSession if absent, and returns the list the Session gives for the href.
 */
package com.melterio.epics.link;

import com.melterio.basic.EpicException;
import com.melterio.basic.GenSession;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.Session;

import java.util.ArrayList;

public class GetPublicLinksEpic implements GetPublicLinks {
    @Override
    public Response startRequest(Request theRequest, Mapper theMapper) throws EpicException {

        Session session = (Session) theMapper.getValueForKey(Session.class);

        if (session == null) {
            GenSession.createSession(theMapper);
            session = (Session) theMapper.getValueForKey(Session.class);
        }

        ArrayList<PublicLinkData> publicLinks = session.getPublicLinks(theRequest.href);

        Response response = new Response();
        // The Session's list object itself is placed in the response.
        response.publicLinks = publicLinks;

        return response;
    }
}
