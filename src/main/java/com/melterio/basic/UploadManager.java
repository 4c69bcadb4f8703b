package com.melterio.basic;

import com.melterio.UseCases.upload.FileUploadModel;
import com.melterio.UseCases.upload.GetUploadsInfo;
import com.melterio.UseCases.upload.RecentUploads;
import com.melterio.basic.fileSystemManager.FileSystem;
import com.melterio.basic.fileSystemManager.FileSystemManager;
import com.melterio.epics.uploadFile.UploadFile;
import com.melterio.pluginsInterfaces.Connectivity;
import com.melterio.pluginsInterfaces.EpicRunner;
import com.melterio.pluginsInterfaces.TimeAndDateUtils;
import com.melterio.pluginsInterfaces.UploadContentParamsRetriever;
import com.melterio.pluginsInterfaces.UploadNotificationManager;
import com.melterio.pluginsInterfaces.UseCaseRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as a connectivity listener so that losing internet fails all running uploads after a short
 * wait.
 */
public class UploadManager implements Connectivity.ConnectivityListener {

    /**
     * Read/write chunk for copyFile, 65536 bytes.
     */
    private static final int BUFFER_SIZE = 64 * 1024;
    /**
     * Milliseconds per minute; turns the retry delay, kept in minutes, into a sleep time.
     */
    private static final int MINUTE = 60 * 1000;
    /**
     * Cap on the retry delay in minutes; doubling stops once it reaches this, giving 1, 2, 4, ...,
     * 64, 128, 128.
     */
    private static final int MAX_RETENTION_MINUTES = 128;

    private final ConcurrentHashMap<Integer, TaskData> mCurrentTasks;
    private final ConcurrentHashMap<Integer, TaskData> mRecentTasks;
    private final ConcurrentHashMap<Integer, TaskData> mFailedTasks;
    /**
     * Current retry delay in minutes per failed upload id; absent means the next failure starts at
     * 1 minute.
     */
    private final ConcurrentHashMap<Integer, Integer> mFailedTasksDelay;
    private final Mapper mMapper ;
    /**
     * Source of upload ids; the first upload gets 0 and each start call takes the next value.
     */
    private int mNextUploadId;
    private GetUploadsInfo.UploadUpdatesListener mUploadUpdatesListener;
    private UploadNotificationManager mNotificationManager;

    public UploadManager(Mapper mapper) {
        mMapper = mapper;
        mCurrentTasks = new ConcurrentHashMap<Integer, TaskData>();
        mRecentTasks = new ConcurrentHashMap<Integer, TaskData>();
        mFailedTasks = new ConcurrentHashMap<Integer, TaskData>();
        mFailedTasksDelay = new ConcurrentHashMap<Integer, Integer>();
        mNextUploadId = 0;
    }

    private String copyContentToLocalFile(String contentPath, String targetPath, TaskData taskData) {

        UploadContentParamsRetriever.Factory uploadContentParamsRetrieverFactory = (UploadContentParamsRetriever.Factory)mMapper.getValueForKey(UploadContentParamsRetriever.Factory.class);
        UploadContentParamsRetriever uploadContentParamsRetriever = uploadContentParamsRetrieverFactory.createNewInstance(contentPath);
        FileSystemManager fileSystemManager = mMapper.getValueForKey(FileSystemManager.class);
        FileSystem clearCopyFileSystem = fileSystemManager.getFileSystemById(FileSystemManager.CLEAR_COPY_FILE_SYSTEM_ID);

        try {

            // Same temp path that deleteLocalCopy computes from targetPath, so both must go
            // through getUploadingTempFilePath.
            String path = getUploadingTempFilePath(targetPath);
            String filename = clearCopyFileSystem.create(path).getAbsolutePath();
            OutputStream os = clearCopyFileSystem.getFileOutputStream(path);
            long bytes = copyFile(uploadContentParamsRetriever.getContentInputStream(), os);
            // copyFile swallows IOExceptions and returns the bytes written so far, so a short
            // count here is the only sign of a failed copy.
            if (bytes != uploadContentParamsRetriever.getContentSize()) {
                Logger.log(Logger.ERROR, "UploadManager", "copyContentToLocalFile failed");
                return contentPath;
            }

            // Set only after a complete copy, so deleteLocalCopy removes only files that this
            // method wrote.
            taskData.needToDeleteLocalCopy = true;
            contentPath = "file://" + filename;

        } catch (EpicException e) {
            return contentPath;
        }

        return contentPath;
    }

    private String getUploadingTempFilePath(String targetPath) {
        return targetPath + ".uploading";
    }

    /**
     * Removes the temporary .uploading copy if one was made, locating it from targetPath rather
     * than from contentPath.
     */
    private void deleteLocalCopy(TaskData taskData) {
        if (taskData.needToDeleteLocalCopy) {
            FileSystemManager fileSystemManager = mMapper.getValueForKey(FileSystemManager.class);
            FileSystem clearCopyFileSystem = fileSystemManager.getFileSystemById(FileSystemManager.CLEAR_COPY_FILE_SYSTEM_ID);
            String deletePath = getUploadingTempFilePath(taskData.targetPath);
            clearCopyFileSystem.delete(deletePath);
        }
    }

    /**
     * Registers a new upload, starts it asynchronously and returns its id at once; the outcome
     * arrives through the listeners.
     */
    public int start(String contentPath, String targetPath) {
        int uploadId = mNextUploadId++;
        TaskData taskData = new TaskData();
        taskData.needToDeleteLocalCopy = false;

        // Content-scheme sources are copied locally first, and the upload then reads the copy when
        // that copy succeeds.
        if (contentPath.startsWith("content://")) {
            contentPath = copyContentToLocalFile(contentPath, targetPath, taskData);
        }

        UploadFile.Request uploadRequest = getUploadRequest(contentPath, targetPath, uploadId);

        taskData.uploadId = uploadId;
        taskData.fileName = uploadRequest.fileName;
        taskData.contentPath = contentPath;
        taskData.targetPath = targetPath;
        taskData.fileSize = uploadRequest.fileSize;

        // Put into the current map before uploadFile, because the progress listener and the
        // response handler look the task up there by id.
        mCurrentTasks.put(uploadId, taskData);
        uploadFile(uploadRequest, taskData);
        return uploadId;
    }

    /**
     * Stops a running upload and removes a failed one so that its pending retry thread sees it
     * gone and gives up. The local copy is deleted in either case, and the notification manager is
     * told even if the id matched nothing.
     */
    public void cancel(int uploadId) {
        TaskData taskData = mCurrentTasks.get(uploadId);
        if (taskData != null) {
            taskData.epicRequestController.cancel();
            deleteLocalCopy(taskData);
        }
        TaskData failedTaskData = mFailedTasks.remove(uploadId);
        if (failedTaskData != null) {
            deleteLocalCopy(failedTaskData);
        }

        if(mNotificationManager!=null){
            mNotificationManager.uploadCanceled(uploadId);
        }

    }

    /**
     * Cancels every running upload and deletes its local copy; the tasks stay in the current map
     * until a cancel error, if any, reaches handleUploadException.
     */
    public void cancelAll() {
        for (Map.Entry<Integer, TaskData> pair : mCurrentTasks.entrySet()) {
            TaskData taskData = pair.getValue();
            taskData.epicRequestController.cancel();
            deleteLocalCopy(taskData);
        }
    }

    /**
     * Moves a failed task back to the current map and re-sends it with a fresh request. readBytes
     * is reset so that progress restarts at 0. An external retry resets the delay to 1 minute, so
     * its next failure waits 2 minutes instead of continuing the old backoff.
     */
    public void retry(int uploadId, boolean external) {
        TaskData taskData = mFailedTasks.remove(uploadId);
        taskData.readBytes = 0;
        mCurrentTasks.put(uploadId, taskData);
        UploadFile.Request uploadRequest = getUploadRequest(taskData.contentPath, taskData.targetPath, uploadId);
        uploadFile(uploadRequest, taskData);
        if (external) {
            mFailedTasksDelay.put(uploadId, 1);
        }
        if (mUploadUpdatesListener != null) {
            mUploadUpdatesListener.onRetryUpload(getActiveUploadModelFromTaskData(taskData));
        }
    }

    /**
     * Retries each failed upload only when connectivity is present. Removing entries inside the
     * loop is allowed because ConcurrentHashMap iterators tolerate concurrent changes.
     */
    public void retryAll() {
        Connectivity connectivity = mMapper.getValueForKey(Connectivity.class);
        if (connectivity.haveInternetConnectivity()) {
            for (Map.Entry<Integer, TaskData> pair : mFailedTasks.entrySet()) {
                retry(pair.getValue().uploadId, true);
            }
        }
    }

    /**
     * Returns null, not an empty list, when no upload is running; the order follows map iteration,
     * not start order.
     */
    public List<FileUploadModel.Active> getActiveUploads() {
        int numberOfUploads = mCurrentTasks.size();

        List<FileUploadModel.Active> listOfActiveUploads;

        if (numberOfUploads <= 0) {
            listOfActiveUploads = null;
        } else {
            listOfActiveUploads = new ArrayList<FileUploadModel.Active>(numberOfUploads);
            for (Map.Entry<Integer, TaskData> uploadInfo : mCurrentTasks.entrySet()) {
                TaskData taskData = uploadInfo.getValue();
                listOfActiveUploads.add(getActiveUploadModelFromTaskData(taskData));
            }
        }
        return listOfActiveUploads;
    }

    /**
     * Like getActiveUploads, this returns null when the recent map is empty.
     */
    public List<FileUploadModel.Recent> getRecentUploads() {
        int numberOfUploads = mRecentTasks.size();

        List<FileUploadModel.Recent> listOfRecentUploads;

        if (numberOfUploads <= 0) {
            listOfRecentUploads = null;
        } else {
            listOfRecentUploads = new ArrayList<FileUploadModel.Recent>(numberOfUploads);

            for (Map.Entry<Integer, TaskData> uploadInfo : mRecentTasks.entrySet()) {
                FileUploadModel.Recent recentUploadData = new FileUploadModel.Recent();

                TaskData taskData = uploadInfo.getValue();

                recentUploadData.uploadId = taskData.uploadId;
                recentUploadData.name = taskData.fileName;
                recentUploadData.time = taskData.uploadTime;
                recentUploadData.targetPath = taskData.targetPath;

                listOfRecentUploads.add(recentUploadData);
            }
        }
        return listOfRecentUploads;
    }

    /**
     * Returns null when nothing has failed; reason and message come from the last failure recorded
     * for each task.
     */
    public List<FileUploadModel.Failed> getFailedUploads() {
        int numberOfUploads = mFailedTasks.size();
        List<FileUploadModel.Failed> listOfFailedUploads;

        if (numberOfUploads <= 0) {
            listOfFailedUploads = null;
        } else {
            listOfFailedUploads = new ArrayList<FileUploadModel.Failed>(numberOfUploads);

            for (Map.Entry<Integer, TaskData> uploadInfo : mFailedTasks.entrySet()) {
                FileUploadModel.Failed failedUploadData = new FileUploadModel.Failed();

                TaskData taskData = uploadInfo.getValue();
                failedUploadData.uploadId = taskData.uploadId;
                failedUploadData.name = taskData.fileName;
                failedUploadData.reason = taskData.failureReason;
                failedUploadData.message = taskData.failureMessage;

                listOfFailedUploads.add(failedUploadData);
            }
        }
        return listOfFailedUploads;
    }


    public void setUploadsListener(GetUploadsInfo.UploadUpdatesListener uploadUpdatesListener) {
        mUploadUpdatesListener = uploadUpdatesListener;
    }

    /**
     * Only the first non-null manager sticks; later calls are ignored once one is set.
     */
    public void setNotificationManager(UploadNotificationManager notificationManager) {

        if (mNotificationManager == null) {
            mNotificationManager = notificationManager;
        }
    }


    /**
     * Pending retry threads check mFailedTasks before retrying, so clearing it also stops their
     * retries.
     */
    public void clearAllFailedUploads() {
        mFailedTasks.clear();
        mFailedTasksDelay.clear();
        if (mUploadUpdatesListener != null) {
            mUploadUpdatesListener.clearAllFailedUploads();
        }
    }


    /**
     * Starts the upload through the EpicRunner and wires success and error back into the maps by
     * uploadId.
     */
    private void uploadFile(UploadFile.Request uploadRequest, TaskData taskData) {


        EpicRunner epicRunner = mMapper.getValueForKey(EpicRunner.class);
        final TimeAndDateUtils timeAndDateUtils = mMapper.getValueForKey(TimeAndDateUtils.class);
        final int uploadId = taskData.uploadId;

        // The returned controller is stored so that cancel, cancelAll and failAllUploads can stop
        // this request.
        taskData.epicRequestController = epicRunner.handleRequest(uploadRequest, mMapper, new EpicRunner.ResponseHandler<UploadFile.Response>() {
                    @Override
                    public void handleResponse(UploadFile.Response theResponse) {

                        TaskData taskData = mCurrentTasks.remove(uploadId);
                        // failAllUploads may already have moved it to failed; it still succeeded.
                        if (taskData == null) {
                            taskData = mFailedTasks.remove(uploadId);
                        }
                        if (taskData == null) {
                            return;
                        }
                        // Drops the backoff state, so a later failure of the same id starts again
                        // at 1 minute.
                        mFailedTasksDelay.remove(uploadId);
                        taskData.uploadTime = timeAndDateUtils.getCurrentTime();
                        mRecentTasks.put(uploadId, taskData);
                        updateRecentUploads(taskData);
                        // Deleted only after recording success, because the upload read from this
                        // copy.
                        deleteLocalCopy(taskData);

                        if (mUploadUpdatesListener != null) {
                            mUploadUpdatesListener.onUploadSucceed(getRecentUploadModelFromTaskData(taskData));
                        }

                        if(mNotificationManager!=null){
                            mNotificationManager.postProgressNotification(mCurrentTasks,mFailedTasks);
                        }
                    }

                    // Hands the finished task to the RecentUploads use case with no response
                    // handler, so its result is not observed here.
                    private void updateRecentUploads(TaskData taskData) {
                        UseCaseRunner useCaseRunner = mMapper.getValueForKey(UseCaseRunner.class);
                        RecentUploads.Request uploadRequest = new RecentUploads.Request();
                        uploadRequest.addRecentUpload = taskData;
                        useCaseRunner.handleRequest(uploadRequest, mMapper, null);
                    }


                    @Override
                    public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {
                        handleUploadException(errorCode, errorData, uploadId);
                    }


                }, true);
    }


    /**
     * handleUploadException runs first and moves each task to failed with a retry scheduled. If
     * cancelling later reports CANCELED, that report finds nothing in the current map and is
     * ignored.
     */
    public void failAllUploads() {
        for (Map.Entry<Integer, TaskData> pair : mCurrentTasks.entrySet()) {
            TaskData taskData = pair.getValue();
            handleUploadException(EpicException.EpicErrorCode.NO_CONNECTIVITY, "No Connectivity", pair.getKey());
            taskData.epicRequestController.cancel();
        }
    }

    /**
     * Acts only if the task is still in the current map, so a second report for the same id does
     * nothing. A cancel is not stored or retried and is only passed to the listener; any other
     * error is timestamped, stored as failed and scheduled for retry.
     */
    private void handleUploadException(EpicException.EpicErrorCode errorCode, String errorData, int uploadId) {

        TimeAndDateUtils timeAndDateUtils = mMapper.getValueForKey(TimeAndDateUtils.class);
        TaskData taskData = mCurrentTasks.remove(uploadId);

        boolean isCanceled = EpicException.EpicErrorCode.CANCELED == errorCode;
        if (taskData != null) {
            if (!isCanceled) {
                taskData.uploadTime = timeAndDateUtils.getCurrentTime();
                taskData.failureReason = errorCode;
                taskData.failureMessage = errorData;

                mFailedTasks.put(uploadId, taskData);
                delayedRetry(uploadId);

                if(mNotificationManager!=null){
                    mNotificationManager.postFailedNotification(mFailedTasks);
                }


            }

            if (mUploadUpdatesListener != null) {
                if (isCanceled) {
                    mUploadUpdatesListener.onUploadCanceled(getActiveUploadModelFromTaskData(taskData));
                } else {
                    mUploadUpdatesListener.onUploadFailed(getFailedUploadModelFromTaskData(taskData, errorCode));
                }
            }
        }
    }

    /**
     * Doubles the stored delay on repeat failures, up to the cap, then starts a thread that
     * retries later. If the task has left the failed map by then, the thread does not retry.
     */
    private void delayedRetry(final int uploadId) {

        // check if already failed
        if (mFailedTasksDelay.containsKey(uploadId)) {

            // update delay time only once
            int currentDelay = mFailedTasksDelay.get(uploadId);
            // A delay of 64 becomes 128, while 128 stays at 128, because 128 is not below the cap.
            if (currentDelay < MAX_RETENTION_MINUTES) { // max 128 minutes
                mFailedTasksDelay.put(uploadId, currentDelay * 2);
            }

        } else {
            mFailedTasksDelay.put(uploadId, 1);
        }

        final Connectivity connectivity = mMapper.getValueForKey(Connectivity.class);
        // For a stored delay of 4 minutes, this gives 240000 ms times a factor in [0.75, 1.0), so
        // between 180000 and 240000 ms; even 128 minutes, 7680000 ms, fits in an int.
        final int delayTime = (int) (mFailedTasksDelay.get(uploadId) * MINUTE * getRandomPercentage()); //75% - 100% of the delayTime

        // Offline, the thread polls each second and retries as soon as connectivity returns or the
        // delay runs out, whichever is first.
        if(!connectivity.haveInternetConnectivity()){
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    long startTime = System.currentTimeMillis();

                    Logger.log(Logger.DEBUG,"UploadManager","Upload Failed. Will try again in "+(delayTime/1000)+" seconds, or when connected");
                    // Wait until connected or timeout
                    while (System.currentTimeMillis() - startTime < delayTime && !connectivity.haveInternetConnectivity()) {
                        try {
                            Thread.sleep(1000); // check every second if there is a connection.
                            // check if cancelled
                            if(!mFailedTasks.containsKey(uploadId)){
                                return;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if(mFailedTasks.containsKey(uploadId)){
                        retry(uploadId, false);
                    }

                }
            });
            th.start();
        } else {
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    Logger.log(Logger.DEBUG,"UploadManager","Upload Failed. Will try again in "+(delayTime/1000)+" seconds.");
                    try {
                        // Online, the thread just sleeps the whole delay; an interrupt cuts the
                        // sleep short and falls through to the retry check.
                        Thread.sleep(delayTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if(mFailedTasks.containsKey(uploadId)){
                        retry(uploadId, false);
                    }
                }
            });
            th.start();
        }
    }

    /**
     * Math.random() is in [0, 1), so the factor lies in [0.75, 1.0).
     */
    private float getRandomPercentage() {
        double random = Math.random() * 25 + 75;
        return (float) random / 100;
    }

    /**
     * Creates a new retriever, and so a new input stream, on every call, which lets a retry read
     * the source again from the start. The file name is derived from the target path.
     */
    private UploadFile.Request getUploadRequest(String contentPath, String targetPath, int uploadId) {
        UploadContentParamsRetriever.Factory uploadContentParamsRetrieverFactory = mMapper.getValueForKey(UploadContentParamsRetriever.Factory.class);
        UploadContentParamsRetriever uploadContentParamsRetriever = uploadContentParamsRetrieverFactory.createNewInstance(contentPath);

        UploadFile.Request uploadRequest = new UploadFile.Request();

        uploadRequest.dstFilePath = targetPath;
        uploadRequest.fileInputStream = uploadContentParamsRetriever.getContentInputStream();
        uploadRequest.fileSize = uploadContentParamsRetriever.getContentSize();
        uploadRequest.fileName = StringUtils.hrefToFileName(targetPath);
        uploadRequest.progressListener = getUploadProgressListener(uploadId);
        return uploadRequest;
    }

    private UploadFile.UploadProgressListener getUploadProgressListener(final int uploadId) {
        return new UploadFile.UploadProgressListener() {

            @Override
            public void onProgress(Long total, Long readBytes) {
                TaskData taskData = mCurrentTasks.get(uploadId);
                if (taskData == null) {
                    return;
                }
                taskData.readBytes = readBytes;
                taskData.totalBytes = total;
                if (mUploadUpdatesListener != null) {
                    mUploadUpdatesListener.onUploadProgress(getActiveUploadModelFromTaskData(taskData));
                }
                // Notifications are posted only when the byte count is a multiple of 20, which
                // limits how often they are sent.
                if(readBytes%20==0 && mNotificationManager!=null){
                    mNotificationManager.postProgressNotification(mCurrentTasks,mFailedTasks);
                }
            }
        };
    }

    /**
     * Truncates to a whole percent, so 1536 of 2048 bytes gives 75; totalBytes is set by the
     * progress listener, and retry resets only readBytes.
     */
    private int getTaskProgress(TaskData taskData) {
        return (int) (taskData.readBytes * 100.0F / taskData.totalBytes);
    }

    private FileUploadModel.Active getActiveUploadModelFromTaskData(TaskData taskData) {

        FileUploadModel.Active activeUploadModel = new FileUploadModel.Active();

        activeUploadModel.uploadId = taskData.uploadId;
        activeUploadModel.name = taskData.fileName;
        activeUploadModel.size = taskData.fileSize;
        activeUploadModel.progress = getTaskProgress(taskData);
        return activeUploadModel;
    }

    private FileUploadModel.Recent getRecentUploadModelFromTaskData(TaskData taskData) {

        FileUploadModel.Recent recentUploadModel = new FileUploadModel.Recent();

        recentUploadModel.uploadId = taskData.uploadId;
        recentUploadModel.name = taskData.fileName;
        recentUploadModel.time = taskData.uploadTime;
        recentUploadModel.targetPath = taskData.targetPath;

        return recentUploadModel;
    }

    /**
     * The reason comes from the argument, while the message comes from the task.
     */
    private FileUploadModel.Failed getFailedUploadModelFromTaskData(TaskData taskData, EpicException.EpicErrorCode errorCode) {

        FileUploadModel.Failed failedUploadModel = new FileUploadModel.Failed();

        failedUploadModel.uploadId = taskData.uploadId;
        failedUploadModel.name = taskData.fileName;
        failedUploadModel.reason = errorCode;
        failedUploadModel.message = taskData.failureMessage;

        return failedUploadModel;
    }


    /**
     * Copies until end of stream and returns the bytes written. An IOException ends the copy
     * silently with a partial count, and both streams are closed either way.
     */
    private long copyFile(InputStream srcStream, OutputStream dstStream) {
        byte[] buf = new byte[BUFFER_SIZE];
        long totalWrittenBytes = 0;

        try {
            while (true) {
                // Read buffer
                int readBytes = srcStream.read(buf);
                if (readBytes < 0)
                    break;

                // Write buffer
                dstStream.write(buf, 0, readBytes);

                totalWrittenBytes += readBytes;
            }
        } catch (IOException e) {
        } finally {
            try {
                srcStream.close();
            } catch (IOException e) {
            }
            try {
                dstStream.flush();
            } catch (IOException e) {
            }
            try {
                dstStream.close();
            } catch (IOException e) {
            }
        }

        return totalWrittenBytes;
    }

    /**
     * Per-upload state that moves between the current, failed and recent maps. fileSize comes from
     * the request, while readBytes and totalBytes come from progress callbacks.
     */
    public static class TaskData {
        public int uploadId;
        public String fileName;
        public long fileSize;
        public String contentPath;
        public String targetPath;
        public long uploadTime;
        public long readBytes;
        public long totalBytes;
        public EpicRunner.RequestController epicRequestController;
        public EpicException.EpicErrorCode failureReason;
        public String failureMessage;
        public boolean needToDeleteLocalCopy;
    }

    /**
     * On losing internet, all running uploads are failed after 2 seconds, each with a
     * NO_CONNECTIVITY error that schedules its retry.
     */
    @Override
    public void onConnectivityChanged() {
        final Connectivity connectivity = mMapper.getValueForKey(Connectivity.class);
        if(!connectivity.haveInternetConnectivity()){
            // Each event creates a new Timer, and the check is not repeated when the task fires.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    failAllUploads();
                }
            }, 2000);
        }
    }

}
