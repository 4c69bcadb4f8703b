/*
 * Answers a file-dates request by taking the shared Session from the Mapper, creating one through
 * GenSession when none is registered, and asking it for the dates of the requested files.
 */
package com.melterio.epics.getFilesDates;

import com.melterio.basic.EpicException;
import com.melterio.basic.GenSession;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.Session;
import com.melterio.pluginsInterfaces.UserParamsStorage;

public class GetFilesDatesEpic implements GetFilesDates {
    @Override
    public Response startRequest(Request theRequest, Mapper theMapper) throws EpicException {

        Session session = (Session) theMapper.getValueForKey(Session.class);

        // The Session is read back from the Mapper after creation, so createSession must register
        // it there.
        if (session == null) {
            GenSession.createSession(theMapper);
            session = (Session) theMapper.getValueForKey(Session.class);
        }

        Response response = new Response();

        UserParamsStorage userParamsStorage = (UserParamsStorage) theMapper.getValueForKey(UserParamsStorage.class);
        // The stored user reference is passed to the Session as the users folder path.
        String usersFolderPath = userParamsStorage.getUserRef();

        response.filesDates = session.getFilesDates(theRequest.files, usersFolderPath);

        return response;
    }
}
