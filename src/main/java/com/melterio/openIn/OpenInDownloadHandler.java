/*
 * Bridges a download request to the bound FileTransferService. startDownloadFile stores the href
 * and the caller's listener, then binds the service. When the binding arrives, onServiceConnected
 * starts the transfer and registers this object as its listener. Each progress, completion or
 * error callback is then passed unchanged to the stored listener, and stopDownloadFile reaches the
 * service only while a binding is live.
 */
package com.melterio.openIn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.melterio.basic.DownloadManager;
import com.melterio.basic.EpicException;
import com.melterio.fileTransfer.FileTransferService;
import com.melterio.pluginsInterfaces.BackgroundDownloadHandler;

import java.util.Date;

public class OpenInDownloadHandler implements DownloadManager.DownloadListener, ServiceConnection, BackgroundDownloadHandler {
    private final Context mContext;
    private DownloadManager.DownloadListener mDownloadListener;
    private FileTransferService mService;
    /**
     * Holds only the latest request: a second startDownloadFile before the first binding connects
     * replaces both href and listener, so the connection callback acts on the newer one.
     */
    private String mHref;

    public OpenInDownloadHandler(Context context) {
        this.mContext = context;
    }

    @Override
    public void onProgress(Long totalBytesToDownload, Long readBytes) {
        mDownloadListener.onProgress(totalBytesToDownload, readBytes);
    }

    @Override
    public void onDownloadEnd(String downloadedFilePath, Date fileModificationDate) {
        mDownloadListener.onDownloadEnd(downloadedFilePath, fileModificationDate);
    }

    @Override
    public void onException(EpicException.EpicErrorCode errorCode, String data) {
        mDownloadListener.onException(errorCode, data);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // The cast assumes the binder is the LocalBinder returned by FileTransferService, so the
        // service must be bound in the same process.
        FileTransferService.LocalBinder binder = (FileTransferService.LocalBinder) service;
        mService = binder.getService();
        mService.startDownloadFile(mHref);
        mService.registerDownloadListener(mHref, this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
    }

    @Override
    public void startDownloadFile(String fileHref, DownloadManager.DownloadListener downloadListener) {
        mHref = fileHref;
        mDownloadListener = downloadListener;
        Intent intent = new Intent(mContext, FileTransferService.class);
        // Binds through the application context, tying the binding to the application rather than
        // to the passed context; BIND_AUTO_CREATE creates the service if it is not already
        // running.
        mContext.getApplicationContext().bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void stopDownloadFile(String fileHref) {
        // Before the binding connects, or after a disconnect clears mService, the stop request is
        // dropped.
        if (mService != null) {
            mService.stopDownloadFile(fileHref);
        }
    }
}
