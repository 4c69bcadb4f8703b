/*
 * Returns one background task by asking the mapper's session, first creating a session through
 * GenSession when the mapper holds none, then wrapping the result in a Response.
 */
package com.melterio.epics.backgroundTask;

import com.melterio.basic.EpicException;
import com.melterio.basic.FileManagerBackgroundTask;
import com.melterio.basic.GenSession;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.Session;

public class GetBackgroundTaskEpic implements GetBackgroundTask
{
	@Override
	public Response startRequest(Request theRequest, Mapper theMapper) throws EpicException
	{
		Session session = (Session)theMapper.getValueForKey(Session.class);
		if (session == null) {
			GenSession.createSession(theMapper);
			session = (Session)theMapper.getValueForKey(Session.class);
		}
		
		// Whatever the session returns, null included, goes into the response unchanged.
		FileManagerBackgroundTask backgroundTask = session.getBackgroundTask(theRequest.server, theRequest.backgroundTaskId);
		
		Response response = new Response();
    	response.backgroundTask = backgroundTask; 
    	
    	return response;
	}
}
