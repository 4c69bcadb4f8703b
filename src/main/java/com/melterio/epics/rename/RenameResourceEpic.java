/*
 * Renames a resource through the session. It throws NO_CONNECTIVITY when offline and otherwise
 * reuses the Mapper's Session or creates one. The session's renameResource returns a background
 * task, which goes back to the caller inside the response.
 */
package com.melterio.epics.rename;

import com.melterio.basic.EpicException;
import com.melterio.basic.FileManagerBackgroundTask;
import com.melterio.basic.GenSession;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.Connectivity;
import com.melterio.pluginsInterfaces.Session;

public class RenameResourceEpic implements RenameResource {

    @Override
    public RenameResource.Response startRequest(RenameResource.Request theRequest, Mapper theMapper) throws EpicException {
        Connectivity connectivity = ((Connectivity) theMapper.getValueForKey(Connectivity.class));
        if (!connectivity.haveInternetConnectivity()) {
            throw new EpicException(EpicException.EpicErrorCode.NO_CONNECTIVITY);
        }
        Session session = (Session) theMapper.getValueForKey(Session.class);
        if (session == null) {
            // The created session is read back from the Mapper rather than taken from the return
            // value.
            GenSession.createSession(theMapper);
            session = (Session) theMapper.getValueForKey(Session.class);
        }
        // The rename parameter is passed through unchanged, and its source and destination were
        // already built by RenameResourceParam.
        FileManagerBackgroundTask backgroundTask = session.renameResource(theRequest.renameResourceParam);
        RenameResource.Response response = new RenameResource.Response();
        response.backgroundTask = backgroundTask;
        return response;
    }
}
