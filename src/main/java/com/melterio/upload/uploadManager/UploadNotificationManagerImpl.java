/*
 * Keeps one system notification, under a fixed id, in step with the upload queue, and turns taps
 * on its Cancel and Retry buttons back into upload manager calls. The upload side calls
 * postProgressNotification with the current and failed task maps, postFailedNotification when
 * tasks fail, and uploadCanceled for each cancelled upload. Each post replaces the notification
 * shown before. Three pieces of state carry across calls: the last single file name, the set of
 * upload ids seen while uploading, and a counter of them. The finished view reads the counter to
 * choose single or multiple text, then resets it. A broadcast receiver registered in the
 * constructor handles the button intents.
 */
package com.melterio.upload.uploadManager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.cloudboxshare.R;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.basic.UploadManager;
import com.melterio.basic.UploadManager.TaskData;
import com.melterio.pluginsInterfaces.UploadNotificationManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class UploadNotificationManagerImpl implements UploadNotificationManager {

    private static final String NOTIFICATION_ACTION = "notification_action";
    private static final String ACTION_CANCEL_ALL = "cancel_all_uploads";
    private static final String ACTION_RETRY_ALL = "retry_all_downloads";
    /**
     * The random suffix makes the broadcast action unique to this instance, so the receiver
     * registered in the constructor only matches intents built by getActionIntent of the same
     * instance.
     */
    private final String mNotificationAction = NOTIFICATION_ACTION + "." + UUID.randomUUID().toString();
    private Context mContext;
    /**
     * Every notify and cancel uses this id, so each new notification replaces the one shown
     * before.
     */
    private static final int NOTIFICATION_ID = 232; //Identifier of the notification
    private Mapper mMapper;
    private NotificationManager mNotifyManager;
    /**
     * Name of the last task seen alone in a map; it changes only when a map holds exactly one task
     * and otherwise keeps the earlier value.
     */
    private String uploadName = "";
    /**
     * Ids of uploads seen in progress since the last finished notification: filled by
     * getTotalBytes, shrunk by postFailedNotification and uploadCanceled, and cleared when the
     * finished notification is built.
     */
    private HashSet<Integer> uploadsIds = new HashSet<Integer>();
    private static final long MIN_TIME_BETWEEN_NOTIFS = 1200;
    private long mLastNotificationTime; //Don't display progress notification more often than every 1.2 sec
    /**
     * Size of uploadsIds as of the last progress post; the finished branch shows one file name
     * when it is 1 and a count otherwise.
     */
    private int mUploadsCounter;

    public UploadNotificationManagerImpl(Context context, Mapper mapper) {
        mContext = context;
        mMapper = mapper;
        mNotifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Registered here so the notification buttons work from the first post on.
        registerReceiver();
    }

    @Override
    public void postProgressNotification(ConcurrentHashMap<Integer, TaskData> currentTasks, ConcurrentHashMap<Integer, TaskData> failedTasks) {

        updateSingleUploadName(currentTasks); //If single file, show it in notification content text instead of "x items"

        // Title and text are built for the progress case; the finished branch below overwrites
        // both.
        NotificationCompat.Builder builder = getBaseBuilder(getNotificationTitle(currentTasks), getNotificationContent(currentTasks, failedTasks)); //Initialize the builder

        if(currentTasks.size() > 0 ) //on-Going uploads
        {
            // getTotalBytes also records the task ids and updates mUploadsCounter, so it has to
            // run on every progress post. The bar stays indeterminate until some bytes are read.
            // Example: tasks of 400 and 600 bytes with 250 read give a maximum of 1000 and
            // progress 250.
            builder.setProgress((int)getTotalBytes(currentTasks), (int)getReadBytes(currentTasks), (getReadBytes(currentTasks) == 0)).
                    addAction(R.drawable.cancel_notification, mContext.getString(android.R.string.cancel), getActionIntent(ACTION_CANCEL_ALL)).
                    setLargeIcon(null).
                    setSmallIcon(R.drawable.upload_notification_animation);
            // Ongoing keeps the user from swiping the notification away while uploads run.
            builder.setOngoing(true);
        }
        else
        { //No on-Going uploads, just Failed  or just Completed uploads
            builder.setContentTitle(mContext.getResources().getString(R.string.notifUploadComplete));

            // The counter still holds the id count from the last progress post, so a batch of 3
            // uploads takes the multiple-files branch and formats 3 into the text.
            if(mUploadsCounter==1){
                String singleFileAddedText = mContext.getResources().getString(R.string.notifSingleFileAdded);
                String fileName = StringUtils.naiveEllipsize(uploadName,30,10);
                builder.setContentText(String.format(singleFileAddedText, fileName));
            }
            else
            { //Multiple files case
                String text = "";
                if(mUploadsCounter>0) {
                    // Some files Completed
                    String completedtText = mContext.getResources().getString(R.string.notifMultipleFilesAdded);
                    text = String.format(completedtText, mUploadsCounter);
                }
                else {
                    //No files Completed
                    text = mContext.getResources().getString(R.string.oneItem);
                 }
                // The failed count is appended to whichever completed text was chosen above.
                if (failedTasks.size() > 0) {
                    String failedText = mContext.getResources().getString(R.string.notifMultipleFilesFailed);
                    text += String.format(failedText, failedTasks.size());
                }
                builder.setContentText(text);
            }
            // Reset so that the next batch of uploads counts from zero.
            mUploadsCounter = 0;
            uploadsIds.clear();
            builder.setAutoCancel(true).
                    setOngoing(false);
        }


        // Only the progress branch adds an action, so a non-empty action list marks a progress
        // notification. Example: after a post at time t, an update at t+1000 ms is dropped and one
        // at t+1300 ms is shown.
        if(builder.mActions.size()>0){
            //This is a progress notification, don't post it on every update, show only in a specific time interval
            if ((System.currentTimeMillis() - mLastNotificationTime) > MIN_TIME_BETWEEN_NOTIFS) {
                mNotifyManager.notify(NOTIFICATION_ID, builder.build());
                // The timer only moves when a post goes out; starting from 0, the first progress
                // post always passes the check.
                mLastNotificationTime = System.currentTimeMillis();
            }
        }
        else{
            // This is a "progress done" notification, It should be posted right away
            mNotifyManager.notify(NOTIFICATION_ID, builder.build());
        }
    }

    /**
     * Drops the failed ids from uploadsIds and shows a failure notification with a Retry button.
     */
    @Override
    public void postFailedNotification(ConcurrentHashMap<Integer, TaskData> failedTasks) {
        // Sets uploadName when exactly one task failed, which the single-file text below relies
        // on.
        updateSingleUploadName(failedTasks);

        Iterator it = failedTasks.entrySet().iterator();
        while (it.hasNext()) {
            java.util.Map.Entry pair = (java.util.Map.Entry)it.next();
            uploadsIds.remove(((TaskData)pair.getValue()).uploadId);
        }

        String failedContentString;
        String failed = mContext.getResources().getString(R.string.notifFailedToUpload);
        if(failedTasks.size()==1) {
            failedContentString = String.format(failed, uploadName); } //Show single file
        else{
            // Example: 3 failed tasks give "3" joined to the notifFiles string as the format
            // argument.
            failedContentString = String.format(failed, failedTasks.size() + mContext.getResources().getString(R.string.notifFiles)); //Show number of files
        }

        NotificationCompat.Builder builder = getBaseBuilder(mContext.getResources().getString(R.string.notifUploadFailed), failedContentString);
        builder.addAction(R.drawable.refresh, mContext.getResources().getString(R.string.notifUploadingRetry),getActionIntent(ACTION_RETRY_ALL));
        mNotifyManager.notify(NOTIFICATION_ID, builder.build());
    }

    @Override
    public void uploadCanceled(int uploadId) {
        // Once the last tracked id is removed the notification is cleared; while others remain it
        // stays until the next post updates it.
        uploadsIds.remove(uploadId);

        if(uploadsIds.size() == 0) {
            mNotifyManager.cancel(NOTIFICATION_ID); //No more uploads in progress, remove the notification
        }
    }

    public void registerReceiver(){
        BroadcastReceiver uploadProgressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The upload manager is looked up when the button is tapped, not when the receiver
                // is built.
                UploadManager uploadManager = (UploadManager) mMapper.getValueForKey(UploadManager.class);
                // getActionIntent sets one boolean extra per action, so checking the extras tells
                // which button was tapped.
                if(intent.getBooleanExtra(ACTION_CANCEL_ALL, false)){
                    uploadManager.cancelAll();
                    // The canceled notification takes the same id and so replaces the progress
                    // one.
                    postCanceledNotification();
                    mUploadsCounter = 0;
                } else if (intent.getBooleanExtra(ACTION_RETRY_ALL, false)) {
                    uploadManager.retryAll();
                }
            }
        };

        mContext.registerReceiver(uploadProgressReceiver, new IntentFilter(mNotificationAction));
    }

    private void postCanceledNotification(){
        // Empty text; autoCancel from the base builder and no ongoing flag leave it dismissable.
        NotificationCompat.Builder builder = getBaseBuilder(mContext.getResources().getString(R.string.notifUploadCanceled), "");
        builder.setSmallIcon(R.drawable.status_icon);
        mNotifyManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Only a map with exactly one task changes the name, so the single-file texts have a name to
     * show.
     */
    private void updateSingleUploadName(ConcurrentHashMap<Integer, TaskData> currentTasks){
        if(currentTasks.size()==1) {
            uploadName = getOnlyTask(currentTasks).fileName;
        }
    }

    private PendingIntent getActionIntent(String actionID){
        Intent actionIntent = new Intent(mNotificationAction);
        // Setting the package limits delivery of the broadcast to this app.
        actionIntent.setPackage(mContext.getPackageName());
        actionIntent.putExtra(actionID, true);
        // A separate request code per action keeps the cancel and retry PendingIntents apart. The
        // system matches intents without their extras, so with one shared code FLAG_UPDATE_CURRENT
        // would give both buttons the extras of the last one created.
        return PendingIntent.getBroadcast(mContext, actionID.hashCode(), actionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

    }

    private PendingIntent getIntent(){
        Intent intent = new Intent(mContext, UploadsManagerActivity.class);
        // Tapping the body opens the uploads manager screen; FLAG_ONE_SHOT lets this PendingIntent
        // be sent only once.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        return contentIntent;
    }

    /**
     * One task gives the uploading prefix plus its file name. Any other count gives the prefix
     * plus the formatted count, and then the failed count when there are failures.
     */
    private String getNotificationContent(ConcurrentHashMap<Integer, TaskData> currentTasks, ConcurrentHashMap<Integer, TaskData> failedTasks){
        String toReturn = mContext.getResources().getString(R.string.notifUploading);
        if(currentTasks.size()==1)
            toReturn+=getOnlyTask(currentTasks).fileName;
        else {
            String uploading = mContext.getResources().getString(R.string.notifUploadingSomeFiles);
            toReturn += String.format(uploading, currentTasks.size());
            if(failedTasks.size()>0)
            { //If uploading & failed both exist, add also the number of failed files
                String failedUpload = mContext.getResources().getString(R.string.notifFailedSomeFiles);
                toReturn += String.format(failedUpload, failedTasks.size());
            }
        }
        return toReturn;
    }

    private String getNotificationTitle(ConcurrentHashMap<Integer, TaskData> currentTasks){
        String toReturn = "";
        // The title stays empty when no task is running; the finished branch then sets its own
        // title.
        if(currentTasks.size()>1)
            toReturn=mContext.getResources().getString(R.string.notifUploadingFiles);
        if(currentTasks.size()==1){
            String uploadingTo = mContext.getResources().getString(R.string.notifUploadingTo);
            toReturn=String.format(uploadingTo, StringUtils.getParentFolder(getOnlyTask(currentTasks).targetPath));
        }
        return toReturn;
    }

    /**
     * Returns the value of the last entry visited, or null for an empty map; callers use it only
     * on maps with exactly one entry.
     */
    private TaskData getOnlyTask(ConcurrentHashMap<Integer, TaskData> tasks){
        TaskData toReturn = null;
        Iterator it = tasks.entrySet().iterator();
        while (it.hasNext()) {
            java.util.Map.Entry pair = (java.util.Map.Entry)it.next();
            toReturn = (TaskData)pair.getValue();
        }
        return toReturn;
    }
    /**
     * Sums totalBytes and, as a side effect, adds each task's id to uploadsIds and sets
     * mUploadsCounter to the set's size, so ids add up across posts without duplicates.
     */
    private long getTotalBytes(ConcurrentHashMap<Integer, TaskData> currentTasks){
        long totalSize = 0;
        Iterator it = currentTasks.entrySet().iterator();
        while (it.hasNext()) {
            java.util.Map.Entry pair = (java.util.Map.Entry)it.next();
            totalSize = totalSize + ((TaskData)pair.getValue()).totalBytes;
            uploadsIds.add(((TaskData)pair.getValue()).uploadId);
        }
        mUploadsCounter = uploadsIds.size();
        return totalSize;
    }

    private long getReadBytes(ConcurrentHashMap<Integer, TaskData> currentTasks){
        long readSize = 0;
        Iterator it = currentTasks.entrySet().iterator();
        while (it.hasNext()) {
            java.util.Map.Entry pair = (java.util.Map.Entry)it.next();
            readSize = readSize + ((TaskData)pair.getValue()).readBytes;
        }
        return readSize;
    }

    /**
     * Shared base for every notification: app icon, status icon, a tap that opens the uploads
     * screen, and auto-cancel. The progress branch clears the large icon and swaps the small icon
     * afterwards.
     */
    private NotificationCompat.Builder getBaseBuilder(String title, String text){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        builder.setContentTitle(title)
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.app_icon))
                .setSmallIcon(R.drawable.status_icon)
                .setContentText(text)
                .setContentIntent(getIntent())
                .setAutoCancel(true);
        return builder;
    }
}
