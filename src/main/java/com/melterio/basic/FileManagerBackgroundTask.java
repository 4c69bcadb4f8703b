/*
 * Holds the mutable state of one server-side background task, such as server, id, status, progress
 * and cursor, through plain getters and setters. A task can also be built from a slash-separated
 * reference string.
 */
package com.melterio.basic;

public class FileManagerBackgroundTask {

    private String mServer;
    private int mId;
    private String mName;
    /**
     * BackgroundTaskMonitor decides between polling again, completion and failure from this
     * status.
     */
    private TaskRunningStatus mStatus;
    private int mPercentage;
    private String mProgressMessage;
    private int mFilesProcessed;
    private String mFileInProgress;
    private ResourceActionCursor mCursor;

    public String getServer() {
        return mServer;
    }

    public void setServer(String mServer) {
        this.mServer = mServer;
    }

    public int getId() {
        return mId;
    }

    public void setId(int mId) {
        this.mId = mId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public TaskRunningStatus getStatus() {
        return mStatus;
    }

    public void setStatus(TaskRunningStatus mStatus) {
        this.mStatus = mStatus;
    }

    public int getPercentage() {
        return mPercentage;
    }

    public void setPercentage(int mPercentage) {
        this.mPercentage = mPercentage;
    }

    public String getProgressMessage() {
        return mProgressMessage;
    }

    public void setProgressMessage(String mProgressMessage) {
        this.mProgressMessage = mProgressMessage;
    }

    public int getFilesProcessed() {
        return mFilesProcessed;
    }

    public void setFilesProcessed(int mFilesProcessed) {
        this.mFilesProcessed = mFilesProcessed;
    }

    public ResourceActionCursor getCursor() {
        return mCursor;
    }

    public String getFileInProgress() {
        return mFileInProgress;
    }

    public void setFileInProgress(String mFileInProgress) {
        this.mFileInProgress = mFileInProgress;
    }

    public void setCursor(ResourceActionCursor mCursor) {
        this.mCursor = mCursor;
    }

    /**
     * Splits on "/" and takes element 1 as the server and element 3 as the numeric id. For
     * example, "/srv/tasks/42" splits into "", "srv", "tasks" and "42", giving server "srv" and id
     * 42. Fewer than four parts throws ArrayIndexOutOfBoundsException, and a non-numeric fourth
     * part throws NumberFormatException. All other fields keep their defaults, so status is null.
     */
    public static FileManagerBackgroundTask getBackgroundTask(String backgroundTaskStr) {
        FileManagerBackgroundTask backgroundTask = new FileManagerBackgroundTask();
        String[] array = backgroundTaskStr.split("/");
        backgroundTask.setServer(array[1]);
        backgroundTask.setId(Integer.parseInt(array[3]));
        return backgroundTask;
    }
}
