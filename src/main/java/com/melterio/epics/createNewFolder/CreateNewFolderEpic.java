/*
 * Creates a folder named folderName under dstPath by delegating to the Session held in the Mapper.
 * If no Session is registered yet, one is created through GenSession first.
 */
package com.melterio.epics.createNewFolder;

import com.melterio.basic.EpicException;
import com.melterio.basic.GenSession;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.Session;

public class CreateNewFolderEpic implements CreateNewFolder{
    @Override
    public Response startRequest(Request theRequest, Mapper theMapper) throws EpicException {
        String path = theRequest.dstPath;
        String folderName = theRequest.folderName;
        com.melterio.pluginsInterfaces.Session session = (Session) theMapper.getValueForKey(Session.class);
        if (session == null) {
            GenSession.createSession(theMapper);
            session = (Session) theMapper.getValueForKey(Session.class);
        }
        session.createNewFolder(path, folderName);

        return new Response();

    }
}
