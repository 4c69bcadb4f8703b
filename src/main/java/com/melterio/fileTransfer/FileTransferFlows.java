/*
 * Coordinates file transfers for the hosting service. Downloads are started on the download
 * manager and tracked per source href, while uploads, cancels and retries go to the upload manager
 * or a use-case runner and are not tracked. Each tracked download gets a listener owned here,
 * which forwards events to an optional client listener registered later under the same href. When
 * a tracked download ends, fails or is stopped, its entry is removed, and once none remain the
 * handler is asked to stop the service. Both managers are looked up from the mapper and are looked
 * up again when the mapper is replaced.
 */
package com.melterio.fileTransfer;

import android.content.Context;
import android.support.annotation.NonNull;

import com.melterio.UseCases.upload.UploadFile;
import com.melterio.basic.DownloadManager;
import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.basic.UploadManager;
import com.melterio.pluginsInterfaces.UseCaseRunner;
import com.melterio.upload.uploadManager.UploadNotificationManagerImpl;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public class FileTransferFlows {

    private Mapper mMapper;
    private DownloadManager mDownloadManager;
    private UploadManager mUploadManager;
    private final ServiceActionHandler mServiceActionHandler;
    /**
     * Keyed by source href. An entry exists from startDownloadFile until that download ends, fails
     * or is stopped, and an empty map is what triggers stopService.
     */
    private final ConcurrentHashMap<String, DownloadData> mDownloadData = new ConcurrentHashMap<>();
    private Context mContext;

    /**
     * serviceListener is the one passed to the download manager and is needed again to cancel;
     * clientListener is optional and is only set by registerDownloadListener.
     */
    private static class DownloadData {
        DownloadManager.DownloadListener serviceListener;
        DownloadManager.DownloadListener clientListener;
    }

    public interface ServiceActionHandler {
        void stopService();
    }

    public FileTransferFlows(Mapper mapper, ServiceActionHandler serviceActionHandler, Context context) {
        mMapper = mapper;
        mDownloadManager = (DownloadManager) mapper.getValueForKey(DownloadManager.class);
        mUploadManager = (UploadManager) mapper.getValueForKey(UploadManager.class);
        // Without a context no notification manager is installed and mContext stays null, so the
        // upload methods below also skip installing one.
        if (context != null) {
            mUploadManager.setNotificationManager(new UploadNotificationManagerImpl(context,mapper));
            mContext = context;
        }
        mServiceActionHandler = serviceActionHandler;
    }

    public void startDownloadFile(String sourceHref) {
        DownloadManager.DownloadListener serviceDownloadListener = getDownloadListener(sourceHref);
        DownloadData downloadData = new DownloadData();
        downloadData.serviceListener = serviceDownloadListener;
        // The entry is stored before start so that any callback from the manager finds it.
        // Starting the same href again replaces the entry and drops its client listener.
        mDownloadData.put(sourceHref,downloadData);
        mDownloadManager.start(sourceHref, serviceDownloadListener, true);
    }

    public void stopDownloadFile(String sourceHref) {
        DownloadData downloadData = mDownloadData.get(sourceHref);
        // Removing the entry first may stop the service before cancel runs. The entry is read
        // beforehand because it is gone afterwards. An href that is not tracked is ignored here.
        if (downloadData == null) {
            return;
        }
        handleDownloadStopped(sourceHref);
        mDownloadManager.cancel(sourceHref,downloadData.serviceListener);
    }

    public void registerDownloadListener(String sourceHref, DownloadManager.DownloadListener listener) {
        DownloadData downloadData = mDownloadData.get(sourceHref);
        // A listener for an href with no tracked download is dropped, so clients must register
        // after startDownloadFile; a second call replaces the earlier listener.
        if (downloadData != null) {
            downloadData.clientListener = listener;
        }
    }

    public void startUploadFile(String sourceHref, String targetPath) {
        // A fresh notification manager is installed on every upload call while a context exists,
        // which also covers an upload manager swapped in by updateMapper.
        if (mContext != null) {
            mUploadManager.setNotificationManager(new UploadNotificationManagerImpl(mContext,mMapper));
        }
        UseCaseRunner useCaseRunner = (UseCaseRunner) mMapper.getValueForKey(UseCaseRunner.class);
        UploadFile.Request request = new UploadFile.Request();
        request.sourcePath = sourceHref;
        request.destinationHref = targetPath;
        // The runner's third argument is null here. The upload is not added to mDownloadData, so
        // uploads play no part in the stopService decision.
        useCaseRunner.handleRequest(request, mMapper, null);
    }

    public void stopUploadFile(int uploadId) {
        if (mContext != null) {
            mUploadManager.setNotificationManager(new UploadNotificationManagerImpl(mContext,mMapper));
        }
        mUploadManager.cancel(uploadId);
    }

    public void retryUploadFile(int uploadId) {
        if (mContext != null) {
            mUploadManager.setNotificationManager(new UploadNotificationManagerImpl(mContext, mMapper));
        }
        mUploadManager.retry(uploadId,true);
    }

    /**
     * Example: with downloads A and B tracked, A ending leaves size 1 and nothing else happens; B
     * ending then leaves 0 and stopService runs. Removing an href that is not present still runs
     * the size check.
     */
    private void handleDownloadStopped(String sourceHref) {
        mDownloadData.remove(sourceHref);
        if (mDownloadData.size() == 0) {
            mServiceActionHandler.stopService();
        }
    }

    @NonNull
    private DownloadManager.DownloadListener getDownloadListener(final String sourceHref) {
        // Each callback looks up the entry by the captured href when it fires, so a client
        // listener registered after the start is still reached. End and exception forward to the
        // client first and then drop the entry; progress only forwards.
        return new DownloadManager.DownloadListener() {
            @Override
            public void onDownloadEnd(String targetFilePath, Date lastModifiedDate) {
                DownloadData downloadData = mDownloadData.get(sourceHref);
                if (downloadData.clientListener != null) {
                    downloadData.clientListener.onDownloadEnd(targetFilePath,lastModifiedDate);
                }
                handleDownloadStopped(sourceHref);
            }

            @Override
            public void onException(EpicException.EpicErrorCode errorCode, String errorData) {
                DownloadData downloadData = mDownloadData.get(sourceHref);
                if (downloadData.clientListener != null) {
                    downloadData.clientListener.onException(errorCode,errorData);
                }
                handleDownloadStopped(sourceHref);
            }

            @Override
            public void onProgress(Long total, Long read) {
                DownloadData downloadData = mDownloadData.get(sourceHref);
                if (downloadData.clientListener != null) {
                    downloadData.clientListener.onProgress(total,read);
                }
            }
        };
    }

    /**
     * Only the manager references change. Tracked downloads keep their entries and listeners, and
     * the new upload manager gets a notification manager only when an upload method next runs.
     */
    public void updateMapper(Mapper mapper) {
        mMapper = mapper;
        mDownloadManager = (DownloadManager) mapper.getValueForKey(DownloadManager.class);
        mUploadManager = (UploadManager) mapper.getValueForKey(UploadManager.class);
    }
}
