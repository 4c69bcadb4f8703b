/*
 * Request and response types for removing collaborators; the implementation forwards href,
 * shouldSync and teamProject to the session.
 */
package com.melterio.UseCases.collaboration;

import com.melterio.epics.Epic;

public interface RemoveCollaborators extends Epic<RemoveCollaborators.Request, RemoveCollaborators.Response> {
    class Request {
        public String href;
        public boolean shouldSync;
        public boolean teamProject;
    }

    /**
     * Empty: the caller learns of success only because no EpicException was thrown.
     */
    class Response {
    }
}
