/*
 * Dispatches a typed request with Mapper parameters to a ResponseHandler and returns a
 * RequestController that can cancel it.
 */
package com.melterio.pluginsInterfaces;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;

public interface UseCaseRunner {
    interface RequestController {
        void cancel();
    }

    /**
     * Unlike EpicRunner's handler, both methods are abstract, so every handler must supply its own
     * error handling.
     */
    interface ResponseHandler<ResponseType> {
        void handleResponse(ResponseType responseType);
        void handleException(EpicException.EpicErrorCode errorCode, String errorData);
    }

    <RequestType> RequestController handleRequest(
            RequestType requestType, Mapper params, ResponseHandler responseHandler);
}
