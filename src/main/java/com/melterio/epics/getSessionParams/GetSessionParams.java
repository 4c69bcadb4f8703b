/*
 * Declares an empty request and a response carrying the user's name, email, avatar bytes, quota,
 * folder size and invitation limits.
 */
package com.melterio.epics.getSessionParams;

import com.melterio.epics.Epic;

public interface GetSessionParams extends Epic<GetSessionParams.Request, GetSessionParams.Response> {

    class Request{

    }

    class Response{

        //return values
        public String userFirstName;
        public String userLastName;
        public String userEmail;
        public byte[] avatarRawData;
        /**
         * Left null, and the ints below left zero, when the session returns no info.
         */
        public Long calculatedQuota;
        public Long foldersSize;
        public int inviteLifetime;
        public int invitationMaxValidityDuration;

    }
}
