/*
 * Restores deleted items through the mapper's session after a connectivity check. It creates a
 * session via GenSession when none is mapped, then returns the session's answer along with the
 * request's folder flag and item count.
 */
package com.melterio.epics.restoreDeleted;

import com.melterio.basic.EpicException;
import com.melterio.basic.GenSession;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.Connectivity;
import com.melterio.pluginsInterfaces.Session;

public class RestoreDeletedEpic implements RestoreDeleted {

	@Override
	public Response startRequest(RestoreDeleted.Request theRequest, Mapper theMapper) throws EpicException {

		Connectivity connectivity = (Connectivity)theMapper.getValueForKey(Connectivity.class);	
		if (!connectivity.haveInternetConnectivity()) {
			throw new EpicException(EpicException.EpicErrorCode.NO_CONNECTIVITY);
		}

		Session session = (Session)theMapper.getValueForKey(Session.class);
		if (session == null) {
			GenSession.createSession(theMapper);
			session = (Session)theMapper.getValueForKey(Session.class);
		}

		String info = session.restoreDeletedItem(theRequest.items);

		Response response = new RestoreDeleted.Response();
		response.answer = info;
		response.isFolder = theRequest.isFolder;
		// The items array must be non-null; for example, two items give numOfItems 2.
		response.numOfItems = theRequest.items.length;
		return response;
	}

}
