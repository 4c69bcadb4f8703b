/*
 * Declares a request to load an image or PDF by href and a response with the loaded object, its
 * href and a success flag.
 */
package com.melterio.epics.loadResource;

import com.melterio.epics.Epic;

public interface LoadResource extends Epic<LoadResource.Request, LoadResource.Response> {

    public enum Type{
        IMAGE,
        PDF
    }

    class Request{

        //input params
        public Type type;
        public String resourceHref;

    }

    class Response{

        //return values
        public String loadedResourceHref;
        public Object loadedResource;
        public boolean didLoadProperly;

    }
}
