/*
 * Declares a request naming a resource href and a response holding the public links found for it.
 */
package com.melterio.epics.link;

import com.melterio.epics.Epic;

import java.util.List;

public interface GetPublicLinks extends Epic<GetPublicLinks.Request, GetPublicLinks.Response> {

    class Request{
        public String href;
    }

    class Response{
        public List<PublicLinkData> publicLinks;
    }
}
