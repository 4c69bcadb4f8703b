/*
 * Handles a copy, move or restore request by passing its mode, pairs and cursor to the shared
 * Session and returning the background task the Session produces. It first requires connectivity,
 * then lazily creates the Session through the Mapper.
 */
package com.melterio.epics.copy;

import com.melterio.basic.EpicException;
import com.melterio.basic.GenSession;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.Connectivity;
import com.melterio.pluginsInterfaces.Session;

public class CopyResourceEpic implements CopyResource{

	@Override
	public Response startRequest(Request theRequest, Mapper theMapper) throws EpicException{
        Connectivity connectivityInterface = (Connectivity) theMapper.getValueForKey(Connectivity.class);
        // The connectivity check runs before any Session lookup or creation, so an offline call
        // fails with NO_CONNECTIVITY and starts nothing.
        if (!connectivityInterface.haveInternetConnectivity()) {
            throw new EpicException(EpicException.EpicErrorCode.NO_CONNECTIVITY);
        }
		com.melterio.pluginsInterfaces.Session session = (Session) theMapper.getValueForKey(Session.class);
        // The Session is re-read from the Mapper after GenSession.createSession, so the copy call
        // relies on createSession having stored one under Session.class.
        if (session == null) {
            GenSession.createSession(theMapper);
            session = (Session) theMapper.getValueForKey(Session.class);
        }
        com.melterio.basic.FileManagerBackgroundTask backgroundTask = session
                .copyMoveResources(theRequest.copyMoveType, theRequest.copyResourcesParam, theRequest.cursor);
		CopyResource.Response response = new CopyResource.Response();
        response.backgroundTask = backgroundTask;
		return response;
	}

}
