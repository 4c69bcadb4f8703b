package com.melterio.upload.uploadManager;

import android.content.Context;

import com.melterio.basic.Mapper;

import java.lang.ref.WeakReference;

/**
 * A Factory Class creates an instance of the action listeners for UploadsManager
 */
public class UploadsManagerActionsListenerFactory {

    /**
     * Stored to build presenters; the activity passes the application context.
     */
    private final Context mContext;

    public UploadsManagerActionsListenerFactory(Context context) {
        mContext = context;
    }

    /**
     * Return an instance of the action listener
     * @param activityViewReference reference to the view the listener acts on
     * @param mapper mapper passed to the listener
     * @return A new instance of action listener
     */
    public UploadsManagerContract.UserActionsListener createNewInstance(WeakReference<UploadsManagerContract.View> activityViewReference, Mapper mapper) {
        // A new presenter is created on every call; none is cached.
        return new UploadsManagerPresenter(mContext, activityViewReference, mapper);
    }
}
