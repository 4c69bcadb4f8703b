/*
 * Declares the inputs for creating a link and for editing one.
 */
package com.melterio.epics.link;

import com.melterio.UseCases.collaboration.models.FileAccessMode;
import com.melterio.epics.Epic;

import java.util.Date;

// Creates a public link or modifies an existing one
public interface PublicLink extends Epic<PublicLink.Request, PublicLink.Response> {

    class Request{

        //input params
        public String href;
        public Date expiration;
        public boolean hasExpiration;
        /**
         * When true, only publicLinkData is used. Otherwise href, accessMode, hasExpiration and
         * expiration are used.
         */
        public boolean edit;
        public boolean allowEdit;
        public PublicLinkData publicLinkData;
        public FileAccessMode accessMode;
        public String name;
    }

    class Response{

        //return values
        public String publicLink;
        /**
         * Echoes the request's name unchanged.
         */
        public String name;

    }
}
