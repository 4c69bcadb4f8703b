/*
 * Groups download requests by decoded href so that each remote file has at most one request
 * running at a time. Each entry keeps an ordered list of listeners. Only the first listener gets
 * progress and the final result or error, and the last progress seen is kept so that a listener
 * moved to the front can be caught up. The response or the exception removes the entry, so a later
 * start for the same href begins a new download.
 */
package com.melterio.basic;

import com.melterio.epics.downloadFile.DownloadFile;
import com.melterio.pluginsInterfaces.EpicRunner;
import com.melterio.pluginsInterfaces.ProgressReporter;

import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadManager {
    /**
     * The key is the decoded href, so the encoded and decoded forms of one path share an entry.
     */
    private final ConcurrentHashMap<String,TaskData> mCurrentTasks = new ConcurrentHashMap<>();
    private final Mapper mMapper;

    /**
     * The request controller, the listeners in priority order and the last reported total and read
     * byte counts for one download.
     */
    private static class TaskData {
        EpicRunner.RequestController epicRequestController;
        LinkedList<DownloadListener> downloadListenerList;
        long totalBytes;
        long readBytes;
    }

    public interface DownloadListener extends ProgressReporter {
        void onDownloadEnd(String localFilePath, Date lastModifyDate);
        void onException(EpicException.EpicErrorCode errorCode, String errorData);
    }

    public DownloadManager(Mapper mapper) {
        mMapper = mapper;
    }

    public void start(String href, DownloadListener downloadListener, boolean isTopPriority) {
        // The decoded href is used for every map access, including inside the callbacks below.
        final String localHref = StringUtils.decodeString(href);
        TaskData theTaskData = mCurrentTasks.get(localHref);
        if ( theTaskData != null ) {
            if ( isTopPriority ) {
                theTaskData.downloadListenerList.addFirst(downloadListener);
                // A listener moved to the front gets the last stored progress right away instead
                // of waiting for the next report. Before any report arrives this is 0 of 0.
                downloadListener.onProgress(theTaskData.totalBytes, theTaskData.readBytes);
            }
            else {
                // A low-priority listener is placed behind the others and gets nothing while a
                // listener is ahead of it.
                theTaskData.downloadListenerList.addLast(downloadListener);
            }
        }
        else {
            DownloadFile.Request downloadRequest = new DownloadFile.Request();
            downloadRequest.remoteSrcPath = localHref;
            downloadRequest.downloadReport = new ProgressReporter() {

                @Override
                public void onProgress(Long totalBytes, Long readBytes) {
                    // The entry is looked up again by href, so progress that arrives after the
                    // entry was removed is dropped.
                    TaskData theTaskData = mCurrentTasks.get(localHref);
                    if ( theTaskData != null && !theTaskData.downloadListenerList.isEmpty() ) {
                        theTaskData.downloadListenerList.getFirst().onProgress(totalBytes, readBytes);
                        theTaskData.totalBytes = totalBytes;
                        theTaskData.readBytes = readBytes;
                    }
                }

            };

            final TaskData newTaskData = new TaskData();
            newTaskData.downloadListenerList = new LinkedList<DownloadListener>();
            newTaskData.downloadListenerList.addFirst(downloadListener);

            // The entry is stored before handleRequest is called, so a response arriving before
            // it returns still finds the entry and reaches the listener.
            mCurrentTasks.put(localHref, newTaskData);
            EpicRunner epicRunner = (EpicRunner) mMapper.getValueForKey(EpicRunner.class);
            newTaskData.epicRequestController = epicRunner.handleRequest(downloadRequest, mMapper, new EpicRunner.ResponseHandler<DownloadFile.Response>() {
                @Override
                public void handleResponse(DownloadFile.Response theResponse) {
                    // remove both takes the entry and ends the grouping. Only the listener at the
                    // head is told, and the others are dropped with the entry.
                    TaskData theTaskData = mCurrentTasks.remove(localHref);
                    if ( theTaskData != null && !theTaskData.downloadListenerList.isEmpty() ) {
                        theTaskData.downloadListenerList.getFirst().onDownloadEnd(theResponse.localFilePath,theResponse.dateModified);
                    }
                }

                @Override
                public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {
                    TaskData theTaskData = mCurrentTasks.remove(localHref);
                    if ( theTaskData != null && !theTaskData.downloadListenerList.isEmpty() ) {
                        theTaskData.downloadListenerList.getFirst().onException(errorCode, errorData);
                    }
                }
            }, true);
        }
    }

    /**
     * Unlike cancel, this never cancels the request, even when the list becomes empty. The entry
     * stays until the response arrives.
     */
    public void removeListener(String href, DownloadListener downloadListener) {
        final String localHref = StringUtils.decodeString(href);
        TaskData theTaskData = mCurrentTasks.get(localHref);
        if ( theTaskData != null ) {
            theTaskData.downloadListenerList.remove(downloadListener);
        }
    }

    public void cancel(String href, DownloadListener downloadListener) {
        final String localHref = StringUtils.decodeString(href);
        TaskData theTaskData = mCurrentTasks.get(localHref);
        if ( theTaskData != null ) {
            // The listener is removed first; the whole request is cancelled only when no
            // listener is left waiting.
            theTaskData.downloadListenerList.remove(downloadListener);
            if ( theTaskData.downloadListenerList.isEmpty() ) {
                mCurrentTasks.remove(localHref);
                // The request controller is set from handleRequest's return value, so a cancel
                // made before that call returns would find it unset.
                theTaskData.epicRequestController.cancel();
            } else {
                // The next listener becomes the receiver. For example, with the list [B, A],
                // cancelling B makes A the head, and A gets the stored total and read bytes.
                theTaskData.downloadListenerList.getFirst().onProgress(theTaskData.totalBytes, theTaskData.readBytes);
            }
        }
    }
}
