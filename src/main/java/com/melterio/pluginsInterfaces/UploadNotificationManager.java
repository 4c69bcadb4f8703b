/*
 * Posts upload notifications from ConcurrentHashMaps keyed by integer item id: progress uses both
 * the uploading and the failed tasks, failure uses only the failed ones, and uploadCanceled
 * reports one cancelled item. Because the maps are concurrent, they may change while they are
 * being read.
 */
package com.melterio.pluginsInterfaces;

import com.melterio.basic.UploadManager;

import java.util.concurrent.ConcurrentHashMap;

public interface UploadNotificationManager {
    void postProgressNotification(ConcurrentHashMap<Integer, UploadManager.TaskData> uploadingFiles,
                                  ConcurrentHashMap<Integer, UploadManager.TaskData> failedTasks);

    void postFailedNotification(ConcurrentHashMap<Integer, UploadManager.TaskData> failedTasks);

    void uploadCanceled(int itemId);
}
