/*
 * Loads an image or PDF through the ResourceLoader registered in the Mapper. Any non-null result
 * is cached in the ResourceCache under its href, and success is reported by whether something was
 * loaded.
 */
package com.melterio.epics.loadResource;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.ResourceCache;
import com.melterio.pluginsInterfaces.ResourceLoader;

public class LoadResourceEpic implements LoadResource {
    @Override
    public Response startRequest(Request theRequest, Mapper theMapper) throws EpicException {

        Response response = new Response();
        ResourceLoader resourceLoader = (ResourceLoader) theMapper.getValueForKey(ResourceLoader.class);

        // A type other than IMAGE or PDF, including null, loads nothing, so the response reports
        // failure.
        if(theRequest.type == Type.IMAGE) {
            response.loadedResource = resourceLoader.loadBitmap(theRequest.resourceHref);
        }

        else if(theRequest.type == Type.PDF) {
            response.loadedResource = resourceLoader.loadPdf(theRequest.resourceHref);
        }

        // The href is echoed whether or not loading succeeded.
        response.loadedResourceHref = theRequest.resourceHref;

        if(response.loadedResource != null) {
            ResourceCache resourceCache = (ResourceCache) theMapper.getValueForKey(ResourceCache.class);
            // Only successful loads reach the cache; a null result never does.
            resourceCache.addToCache(theRequest.resourceHref, response.loadedResource);
            response.didLoadProperly = true;
        }

        else {
            response.didLoadProperly = false;
        }

        return response;
    }
}
