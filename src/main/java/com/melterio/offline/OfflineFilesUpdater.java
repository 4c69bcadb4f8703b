/*
 * Refreshes offline copies of files on a repeating alarm and sets that alarm again after a reboot.
 * scheduleFilesUpdates needs init to have set the context; it sets an elapsed-realtime alarm whose
 * broadcast comes back to this receiver. onReceive then checks connectivity, the cellular setting,
 * the battery level and the update switch. If all pass, it marks each stored item UPDATING, starts
 * a download for it, and records the result in the offline storage as UPDATED, FAILED_DOWNLOAD,
 * FAILED_UPDATE or removal. A static mapper saved during scheduling is shared with receiver
 * instances the system creates; without it the mapper is fetched from the application.
 */
package com.melterio.offline;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.SystemClock;

import com.melterio.basic.DownloadManager;
import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.core.AndroidConnectivity;
import com.melterio.core.application.MelterioApplication;
import com.melterio.openIn.OpenInDownloadHandler;
import com.melterio.pluginsInterfaces.Connectivity;
import com.melterio.pluginsInterfaces.OfflineSettings;
import com.melterio.pluginsInterfaces.OfflineStorage;
import com.melterio.pluginsInterfaces.OfflineUpdater;
import com.melterio.storage.SharedPreferencesOfflineAccessStorage;

import java.util.Date;
import java.util.List;

public class OfflineFilesUpdater extends BroadcastReceiver implements OfflineUpdater {

    /**
     * Set on both the alarm intent and the cancel intent. With the same target class and request
     * code, it makes the two PendingIntents match, so stopUpdater finds the scheduled alarm.
     */
    private static final String SCHEDULE_ACTION_MONITOR = "com.melterio.offline.update";
    /**
     * Static so that receiver instances the system creates for the alarm, in the same process,
     * reuse the mapper saved when scheduling.
     */
    private static Mapper mMapper;
    /**
     * Set by init or by the boot broadcast; scheduleFilesUpdates and stopUpdater use it, so one of
     * these must happen first.
     */
    private Context mContext;

    public void init(Context context) {
        mContext = context;
    }

    @Override
    public void scheduleFilesUpdates(Mapper mapper) {
        SharedPreferencesOfflineAccessStorage offlineStorage = (SharedPreferencesOfflineAccessStorage)
                mapper.getValueForKey(OfflineStorage.class);

        // Nothing is scheduled when there are no stored items, and an alarm that already exists is
        // left as it is.
        if (offlineStorage == null || offlineStorage.getAllItems().size() == 0) {
            return;
        }
        OfflineSettings offlineSettings = (OfflineSettings) mapper.getValueForKey(OfflineSettings.class);
        // With updates off no alarm is set, and mMapper keeps whatever value it had before.
        if (offlineSettings.isUpdateOn()) {
            mMapper = mapper;
            Intent filesUpdateIntent = new Intent(mContext, OfflineFilesUpdater.class);
            filesUpdateIntent.setAction(SCHEDULE_ACTION_MONITOR);
            PendingIntent monitorPIntent =  PendingIntent.getBroadcast(mContext, 0, filesUpdateIntent, 0);
            // Settings hold minutes: 30 gives 30 × 60 × 1000 = 1,800,000 ms. The product is a long
            // because getUpdateInterval returns a long.
            long interval = offlineSettings.getUpdateInterval() * 60 * 1000;
            AlarmManager alarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME does not wake a sleeping device. The first trigger time is now, so
            // an update pass runs right after scheduling.
            alarm.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), interval, monitorPIntent);
        }
    }

    public void stopUpdater() {
        Intent cancelAlarmIntent = new Intent(mContext, OfflineFilesUpdater.class);
        cancelAlarmIntent.setAction(SCHEDULE_ACTION_MONITOR);
        // Rebuilt with the same action, class and request code as the scheduled PendingIntent so
        // that it matches it; FLAG_UPDATE_CURRENT returns a PendingIntent whether or not one
        // already exists.
        PendingIntent monitorPIntent =  PendingIntent.getBroadcast(mContext,
                0, cancelAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        monitorPIntent.cancel();
        AlarmManager alarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(monitorPIntent);
    }

    public void updateInterval(Mapper mapper) {
        // Stopping first lets the new interval take effect; if updates are off or no items are
        // stored, no alarm remains afterwards.
        stopUpdater();
        scheduleFilesUpdates(mapper);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(SCHEDULE_ACTION_MONITOR)) {
            // Every trigger checks all the conditions again, so a trigger that fails them is
            // skipped and the next one tries again.
            if (canUpdateNow(context)) {
                final SharedPreferencesOfflineAccessStorage offlineAccessStorage = (SharedPreferencesOfflineAccessStorage)
                        getMapper(context).getValueForKey(SharedPreferencesOfflineAccessStorage.class);
                if (offlineAccessStorage != null) {
                    // Same key as the lookup just above; both results must be non-null for the
                    // loop to run.
                    final SharedPreferencesOfflineAccessStorage offlineFiles = (SharedPreferencesOfflineAccessStorage) getMapper(context).getValueForKey(SharedPreferencesOfflineAccessStorage.class);
                    if (offlineFiles != null) {

                        List<SharedPreferencesOfflineAccessStorage.OfflineItemInfo> allItems = offlineFiles.getAllItems();
                        for (final SharedPreferencesOfflineAccessStorage.OfflineItemInfo item : allItems) {
                            // A new handler for each item, so each download has its own listener
                            // and its own fileSize.
                            final OpenInDownloadHandler backgroundDownloadHandler = new OpenInDownloadHandler(context);
                            offlineAccessStorage.updateFileStatus(item.itemInfo.href, SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status.UPDATING, -1L);
                            // Read after the UPDATING mark. It picks FAILED_DOWNLOAD over
                            // FAILED_UPDATE on error and is passed along with each progress
                            // report.
                            final SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status currStat = item.status;
                            // The stored href is decoded before it is handed to the download,
                            // while the storage is still addressed by the raw href.
                            backgroundDownloadHandler.startDownloadFile(StringUtils.decodeString(item.itemInfo.href), new DownloadManager.DownloadListener() {

                                private long fileSize;

                                @Override
                                public void onDownloadEnd(String downloadedFilePath, Date dateModified) {
                                    // The item is found by the downloaded file path, while the
                                    // status below is keyed by href.
                                    offlineAccessStorage.getItemInfoForHref(downloadedFilePath).lastModified = dateModified;
                                    // fileSize holds the total from the last onProgress, or 0 if
                                    // no progress arrived.
                                    offlineAccessStorage.updateFileStatus(item.itemInfo.href, SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status.UPDATED, fileSize);
                                }

                                @Override
                                public void onException(EpicException.EpicErrorCode errorCode, String errorData) {
                                    // A file that is not found is removed from offline storage and
                                    // deleted, and listeners are told, instead of being marked as
                                    // failed.
                                    if (errorCode == EpicException.EpicErrorCode.FILE_NOT_FOUND) {
                                        offlineAccessStorage.removeItemInfoAndDelete(item.itemInfo.href);
                                        offlineAccessStorage.notifyFileRemoved(item.itemInfo.href);
                                    } else if (currStat == SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status.DOWNLOADING) {
                                        offlineAccessStorage.updateFileStatus(item.itemInfo.href, SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status.FAILED_DOWNLOAD, -1L);
                                    } else {
                                        offlineAccessStorage.updateFileStatus(item.itemInfo.href, SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status.FAILED_UPDATE, -1L);
                                    }
                                }

                                @Override
                                public void onProgress(Long total, Long readBytes) {
                                    offlineAccessStorage.updateFileDownloadProgress(item.itemInfo.href, total, readBytes, currStat);
                                    // Kept so that onDownloadEnd can record the size.
                                    fileSize = total;
                                }
                            });
                        }
                    }
                }
            }
        } else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            // The system creates this receiver for the boot broadcast without calling init, so the
            // context is taken from this call; Android clears alarms on reboot, so scheduling is
            // repeated here.
            mContext = context;
            scheduleFilesUpdates(getMapper(context));
        }
    }

    private boolean canUpdateNow (Context context) {
            AndroidConnectivity connectivity = (AndroidConnectivity) getMapper(context).getValueForKey(Connectivity.class);
            OfflineSettings offlineSettings = (OfflineSettings) getMapper(context).getValueForKey(OfflineSettings.class);

            // Example: with the battery limit on at 20, a level of 15 gives false. A level of
            // exactly 20 passes, because the test is only "not below the limit".
            return (connectivity.haveInternetConnectivity() &&
                    (offlineSettings.isUseCellularNetwork() || connectivity.isConnectedToWifi()) &&
                    (!offlineSettings.isSetBatteryLimit() || !(getBatteryLevel(context) < offlineSettings.getBatteryLimit())) &&
                    offlineSettings.isUpdateOn());

    }

    private float getBatteryLevel(Context context) {
        // Passing a null receiver returns the current sticky battery broadcast without registering
        // anything.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Scaled to percent: level 45 of scale 100 gives 45.0, and level 9 of scale 10 gives 90.0.
        return ((float)level / (float)scale) * 100.0f;
    }

    /**
     * The mapper fetched from the application is not stored in mMapper. So while mMapper is null,
     * each call runs onAuthorized again, and onReceive calls this several times per broadcast.
     */
    private Mapper getMapper(Context context) {
        Mapper mapper;
        if (mMapper != null) {
            mapper = mMapper;
        } else if (context != null) {
            MelterioApplication melterioApplication = (MelterioApplication) context.getApplicationContext();
            // A process started for this broadcast has only the core mapper; the offline storage
            // comes with the after-authorization setup, as for a resumed activity.
            melterioApplication.onAuthorized();
            mapper = melterioApplication.getMapper();
        } else {
            mapper = null;
        }
        return mapper;
    }
}
