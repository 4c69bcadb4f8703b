/*
 * Creates an empty file at the requested remote path through the shared Session. It throws
 * NO_CONNECTIVITY when offline, and builds the Session through GenSession when the Mapper has none
 * yet. The path is passed through unchanged.
 */
package com.melterio.epics.createNewFile;

import com.melterio.basic.EpicException;
import com.melterio.basic.GenSession;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.Connectivity;
import com.melterio.pluginsInterfaces.Session;

public class CreateNewFileEpic implements CreateNewFile{
    @Override
    public Response startRequest(Request theRequest, Mapper theMapper) throws EpicException {
        Connectivity connectivityInterface = (Connectivity) theMapper.getValueForKey(Connectivity.class);
        if (!connectivityInterface.haveInternetConnectivity()) {
            throw new EpicException(EpicException.EpicErrorCode.NO_CONNECTIVITY);
        }
        String remotePath = theRequest.dstPath;
        com.melterio.pluginsInterfaces.Session session = (Session) theMapper.getValueForKey(Session.class);
        // Lazy session setup: the second Mapper lookup depends on createSession registering the
        // new Session there.
        if (session == null) {
            GenSession.createSession(theMapper);
            session = (Session) theMapper.getValueForKey(Session.class);
        }
        session.createNewFile(remotePath);

        return new Response();
    }
}
