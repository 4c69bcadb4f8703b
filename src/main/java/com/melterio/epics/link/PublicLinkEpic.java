/*
 * Creates or edits a public link through the Session and returns the resulting link string with
 * the request's name echoed back. The Session comes from the Mapper, or from GenSession when
 * absent.
 */
package com.melterio.epics.link;

import com.melterio.basic.EpicException;
import com.melterio.basic.GenSession;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.Session;

public class PublicLinkEpic implements PublicLink {
    @Override
    public Response startRequest(Request theRequest, Mapper theMapper) throws EpicException {

        Session session = (Session) theMapper.getValueForKey(Session.class);

        if (session == null) {
            GenSession.createSession(theMapper);
            session = (Session) theMapper.getValueForKey(Session.class);
        }

        String publicLink;
        // Edit mode passes only publicLinkData. Create mode passes the href, the access mode, and
        // the expiry flag with its date.
        if (theRequest.edit)
            publicLink = session.modifyPublicLink(theRequest.publicLinkData);
        else
            publicLink = session.createPublicLink(theRequest.href, theRequest.accessMode, theRequest.hasExpiration, theRequest.expiration);

        Response response = new Response();
        response.name = theRequest.name;
        response.publicLink = publicLink;
        return response;
    }
}
