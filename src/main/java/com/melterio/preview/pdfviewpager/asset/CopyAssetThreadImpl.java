/*
 * Copies an asset on a new background thread with FileUtil.copyAsset and posts the result to the
 * listener through the given Handler. Without a listener, results go to a no-op NullListener. With
 * a null Handler, results are dropped. Each copy call starts its own thread.
 */
package com.melterio.preview.pdfviewpager.asset;

import android.content.Context;
import android.os.Handler;

import com.melterio.preview.pdfviewpager.util.FileUtil;

import java.io.IOException;

public class CopyAssetThreadImpl implements CopyAsset {
    Handler uiThread;
    /**
     * Defaults to a no-op listener, so the field is never null, and the three-argument constructor
     * keeps this default when given null.
     */
    CopyAsset.Listener listener = new NullListener();
    Context context;

    public CopyAssetThreadImpl(Context context, Handler uiThread) {
        this.context = context;
        this.uiThread = uiThread;
    }

    public CopyAssetThreadImpl(Context context, Handler uiThread, Listener listener) {
        this.context = context;
        this.uiThread = uiThread;
        if (listener != null) {
            this.listener = listener;
        }
    }

    @Override
    public void copy(String assetName, String destinationPath) {
        // Starts a fresh thread for each call. Only IOException is caught and reported, so any
        // other exception ends the thread without notifying the listener.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FileUtil.copyAsset(context, assetName, destinationPath);
                    notifySuccess(assetName, destinationPath);
                } catch (IOException e) {
                    notifyError(e);
                }
            }
        }).start();
    }

    private void notifySuccess(final String assetName, final String destinationPath) {
        // Posting through the Handler delivers the callback on that Handler's thread, and nothing
        // is delivered without one.
        if (uiThread != null) {
            uiThread.post(new Runnable() {
                @Override
                public void run() {
                    listener.success(assetName, destinationPath);
                }
            });
        }
    }

    private void notifyError(final IOException e) {
        if (uiThread != null) {
            uiThread.post(new Runnable() {
                @Override
                public void run() {
                    listener.failure(e);
                }
            });
        }
    }

    /**
     * Listener whose two methods do nothing, used when no listener is supplied.
     */
    protected class NullListener implements CopyAsset.Listener {
        @Override
        public void success(String assetName, String destinationPath) {
        }

        @Override
        public void failure(Exception exception) {
        }
    }
}
