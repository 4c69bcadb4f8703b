/*
 * Request carrying the sort method code and the sort direction to persist; the response is empty.
 */
package com.melterio.UseCases.sort;

import com.melterio.UseCases.UseCase;

public interface UpdateSortParams extends UseCase<UpdateSortParams.Request, UpdateSortParams.Response> {
	public static class Response {
	}

	public static class Request {
		public int method;
		public boolean isAscendingOrder;
	}
}
