/*
 * Dispatches a typed request with Mapper parameters, delivers the result to a ResponseHandler, and
 * returns a RequestController that can cancel the request.
 */
package com.melterio.pluginsInterfaces;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;

public interface EpicRunner {
    public static abstract class ResponseHandler<ResponseType> {
        public abstract void handleResponse(ResponseType responseType);
        /**
         * The default body does nothing, so a handler that doesn't override this method drops
         * errors silently.
         */
        public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {}
    }

    interface RequestController {
        void cancel();
    }

    <RequestType> RequestController handleRequest(
            RequestType requestType, Mapper params, ResponseHandler responseHandler);
    <RequestType> RequestController handleRequest(
            RequestType requestType, Mapper params, ResponseHandler responseHandler, boolean ignoreErrorThreshold);
}
