/*
 * Deletes a batch of resources by handing the request's list to the Session. The Session returns a
 * background task, which goes back in the response. It refuses to run offline and creates the
 * Session through GenSession on first use.
 */
package com.melterio.epics.delete;

import com.melterio.basic.EpicException;
import com.melterio.basic.GenSession;
import com.melterio.basic.Mapper;
import com.melterio.basic.SourceDestinationParam;
import com.melterio.pluginsInterfaces.Connectivity;
import com.melterio.pluginsInterfaces.Session;

import java.util.List;

public class DeleteResourceEpic implements DeleteResource {
	
	@Override
	public DeleteResource.Response startRequest(DeleteResource.Request theRequest,Mapper theMapper) throws EpicException{
        Connectivity connectivityInterface = (Connectivity) theMapper.getValueForKey(Connectivity.class);
        // Checked before anything else, so no Session is created and no task started when there is
        // no connection.
        if (!connectivityInterface.haveInternetConnectivity()) {
            throw new EpicException(EpicException.EpicErrorCode.NO_CONNECTIVITY);
        }
		List<SourceDestinationParam> resourcesParam = theRequest.deleteResourcesParam;
		com.melterio.pluginsInterfaces.Session session = (Session) theMapper.getValueForKey(Session.class);
        // The task comes from whichever Session is in the Mapper after this block, which relies on
        // createSession storing one under Session.class.
        if (session == null) {
            GenSession.createSession(theMapper);
            session = (Session) theMapper.getValueForKey(Session.class);
        }
		com.melterio.basic.FileManagerBackgroundTask backgroundTask = session.deleteResources(resourcesParam);
		DeleteResource.Response response = new DeleteResource.Response();
		response.backgroundTask=backgroundTask;
		return response;
	}
}
