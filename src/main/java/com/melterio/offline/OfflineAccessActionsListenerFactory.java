/*
 * Builds the offline-files presenter from a context held here plus a view reference and mapper
 * given per call; each call returns a new OfflineAccessPresenter.
 */
package com.melterio.offline;

import android.content.Context;

import com.melterio.basic.Mapper;

import java.lang.ref.WeakReference;

public class OfflineAccessActionsListenerFactory
{

    private final Context mContext;


    public OfflineAccessActionsListenerFactory(Context context)
    {
        mContext = context;
    }

    public AvailableOfflineContract.UserActionsListener createNewInstance(WeakReference<AvailableOfflineContract.View> viewReference, Mapper mapper)
    {
        return new OfflineAccessPresenter(mContext, viewReference, mapper);
    }


}
