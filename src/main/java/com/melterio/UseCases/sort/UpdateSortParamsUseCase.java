/*
 * Persists the requested sort method and direction to UserParamsStorage and returns an empty
 * response. The method value is stored as given, without any check.
 */
package com.melterio.UseCases.sort;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.UserParamsStorage;

public class UpdateSortParamsUseCase implements UpdateSortParams {
	@Override
	public Response startRequest(Request request, Mapper mapper) throws EpicException {
		Response response = new Response();
		UserParamsStorage userParamsStorage = (UserParamsStorage) mapper.getValueForKey(UserParamsStorage.class);
		// These are two separate store calls; the second runs only if the first returns without
		// throwing.
		userParamsStorage.storeSortMethod(request.method);
		userParamsStorage.storeIsSortOrderAscending(request.isAscendingOrder);
		return response;
	}

	@Override
	public UseCaseType getUseCaseType() {
		return UseCaseType.FOREGROUND_USE_CASE_TYPE;
	}
}
