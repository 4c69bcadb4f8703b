/*
 * Generic request-to-response operation; dependencies come from the shared mapper, failures
 * surface as EpicException.
 */
package com.melterio.epics;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;

public interface Epic<RequestType, ResponseType>
{
	ResponseType startRequest(RequestType theRequest, Mapper theMapper) throws EpicException;
}
