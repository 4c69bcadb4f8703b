/*
 * Turns a chosen sort field and direction into an UpdateSortParams request and runs it through the
 * UseCaseRunner looked up in the Mapper. It then forwards the same values to the listener set by
 * setUserActionListener.
 */
package com.melterio.sort;

import com.melterio.UseCases.sort.UpdateSortParams;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.UseCaseRunner;

/**
 * MVP presenter
 */
public class SortPresenter implements SortContract.UserActionsListener {
    private final Mapper mMapper;
    private SortContract.UserActionsListener mSortUserActionsListener;

    public SortPresenter(Mapper mapper) {
        mMapper = mapper;
    }

    public void setUserActionListener(SortContract.UserActionsListener sortUserActionsListener) {
        mSortUserActionsListener = sortUserActionsListener;
    }

    @Override
    public void onSortParams(int method, boolean isAscending) {
        // With no listener set, nothing happens at all: the request is neither built nor run.
        if (mSortUserActionsListener != null) {

            UpdateSortParams.Request updateSortParamsRequest = new UpdateSortParams.Request();
            updateSortParamsRequest.method = method;
            updateSortParamsRequest.isAscendingOrder = isAscending;

            // The runner is fetched on every call rather than stored, and handleRequest gets null
            // as its third argument.
            UseCaseRunner useCaseRunner = (UseCaseRunner) mMapper.getValueForKey(UseCaseRunner.class);
            useCaseRunner.handleRequest(updateSortParamsRequest, mMapper, null);
            mSortUserActionsListener.onSortParams(method, isAscending);
        }
    }
}
