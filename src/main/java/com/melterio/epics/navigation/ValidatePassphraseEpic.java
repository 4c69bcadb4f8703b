/*
 * Validates a passphrase online. It throws NO_CONNECTIVITY when offline, otherwise reuses the
 * Mapper's Session or creates one, and returns that session's verdict unchanged.
 */
package com.melterio.epics.navigation;

import com.melterio.basic.EpicException;
import com.melterio.basic.GenSession;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.Connectivity;
import com.melterio.pluginsInterfaces.Session;

public class ValidatePassphraseEpic implements ValidatePassphrase {

	@Override
	public Response startRequest(Request theRequest, Mapper theMapper) throws EpicException {

        Connectivity connectivity = ((Connectivity) theMapper.getValueForKey(Connectivity.class));
        if (!connectivity.haveInternetConnectivity()){
            throw new EpicException(EpicException.EpicErrorCode.NO_CONNECTIVITY);
        }

		Response response = new Response();
		Session session = ((Session) theMapper.getValueForKey(Session.class));
		if (session == null) {
			// The return value is ignored and the session is read back from the Mapper, so this
			// relies on createSession registering it there.
			GenSession.createSession(theMapper);
			session = (Session) theMapper.getValueForKey(Session.class);
		}
		response.isValid = session.validatePassword(theRequest.passphrase, theRequest.uid);
		return response;
	}
}
