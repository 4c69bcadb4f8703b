/*
 * Request and response types for checking an invitee on the item at href; the session builds the
 * Response, and the use case then sets invitee from the request.
 */
package com.melterio.UseCases.collaboration;

import com.melterio.UseCases.UseCase;
import com.melterio.UseCases.collaboration.models.Collaborator;
import com.melterio.basic.ItemInfo;

public interface VerifyCollaborator extends UseCase<VerifyCollaborator.Request, VerifyCollaborator.Response> {
    class Request {
        public String href;
        public Collaborator invitee;
    }

    class Response {
        public Collaborator invitee;
        public ItemInfo.DefaultProtectionLevels defaultProtectionLevels;
        public ItemInfo.DefaultProtectionLevels[] protectionLevels;
        public ItemInfo.Permission maxPermission;
    }
}
