/*
 * Starts moving resources in the background. It first checks internet connectivity and throws
 * NO_CONNECTIVITY when offline. Otherwise it gets or creates the Session, hands it the
 * source/destination pairs and cursor, and returns the resulting task.
 */
package com.melterio.epics.move;

import com.melterio.basic.EpicException;
import com.melterio.basic.FileManagerBackgroundTask;
import com.melterio.basic.GenSession;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.Connectivity;
import com.melterio.pluginsInterfaces.Session;

public class MoveResourceEpic implements MoveResource {
    @Override
    public Response startRequest(Request theRequest, Mapper theMapper) throws EpicException {
        FileManagerBackgroundTask backgroundTask;
        Connectivity connectivity = (Connectivity) theMapper.getValueForKey(Connectivity.class);
        boolean isConnected = connectivity.haveInternetConnectivity();
        // The check comes before any Session lookup, so no Session is created while offline.
        if (!isConnected) {
            throw new EpicException(EpicException.EpicErrorCode.NO_CONNECTIVITY);
        } else {
            Session session = (Session) theMapper.getValueForKey(Session.class);

            if (session == null) {
                GenSession.createSession(theMapper);
                session = (Session) theMapper.getValueForKey(Session.class);
            }

            // The returned task is placed in the response as is.
            backgroundTask = session.moveResources(theRequest.moveResourcesParam, theRequest.cursor);

            Response response = new Response();
            response.backgroundTask = backgroundTask;

            return response;
        }
    }
}
