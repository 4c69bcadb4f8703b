package com.melterio.UseCases;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;

/**
 * Contract for a request/response operation run against dependencies looked up in a Mapper; the
 * type tells callers which execution mode the use case expects.
 */
public interface UseCase<RequestType, ResponseType> {
    /**
     * The use case type
     */
    public enum UseCaseType {
        /**
         * type for user　usages
         */
        FOREGROUND_USE_CASE_TYPE,
        /**
         * use case run in the background
         */
        BACKGROUND_USE_CASE_TYPE,
        /**
         * use case run in long background mode.
         */
        LONG_BACKGROUND_USE_CASE_TYPE,
    }

    /**
     * @return use case type
     */
    public UseCaseType getUseCaseType();

    /**
     * start a request and return an object holding the response
     *
     * @param request       object holding the request
     * @param dependencies  object holding request dependencies
     * @return object holding the response
     */
    ResponseType startRequest(RequestType request, Mapper dependencies) throws EpicException;
}
