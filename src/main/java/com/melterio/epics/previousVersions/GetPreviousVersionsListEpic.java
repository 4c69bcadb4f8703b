/*
 * Lists previous versions of a file or folder. It fails with NO_CONNECTIVITY when offline and
 * otherwise reuses or creates the Mapper's Session. It then asks the session for folder or file
 * versions, depending on the request flag, and echoes the href and flag back with the list.
 */
package com.melterio.epics.previousVersions;

import com.melterio.basic.EpicException;
import com.melterio.basic.GenSession;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.Connectivity;
import com.melterio.pluginsInterfaces.Session;

import java.util.ArrayList;

public class GetPreviousVersionsListEpic implements GetPreviousVersionsList {

	@Override
	public Response startRequest(Request theRequest, Mapper theMapper) throws EpicException {

        Connectivity connectivity = ((Connectivity) theMapper.getValueForKey(Connectivity.class));
        if (!connectivity.haveInternetConnectivity()){
            throw new EpicException(EpicException.EpicErrorCode.NO_CONNECTIVITY);
        }

        Session session = ((Session) theMapper.getValueForKey(Session.class));
		if (session == null) {
			// The new session is taken from the Mapper, not from createSession's return value.
			GenSession.createSession(theMapper);
			session = (Session) theMapper.getValueForKey(Session.class);
		}

        ArrayList<FileVersion> info;
        // The flag alone picks the call; the href is passed unchanged to either one.
        if (theRequest.isFolder) {
            info = session.getFolderVersions(theRequest.fileHref);
        } else {
            info = session.getFileVersions(theRequest.fileHref);
        }
		// The list is stored as returned by the session, including a null result.
		Response response = new Response();
		response.fileHref = theRequest.fileHref;
		response.versions = info;
        response.isFolder = theRequest.isFolder;

		return response;
	}

}
