/*
 * Declares a request carrying an original URL and a response carrying the URL it redirects to.
 */
package com.melterio.epics.linkRedirection;

import com.melterio.epics.Epic;

public interface LinkRedirection extends Epic<LinkRedirection.Request, LinkRedirection.Response> {

    class Request{

        //input params
        public String origUrl;

    }

    class Response{

        //return values
        public String redirectedUrl;

    }
}
