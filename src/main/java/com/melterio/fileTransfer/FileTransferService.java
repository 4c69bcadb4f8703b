/*
 * Android service that runs file transfers through a FileTransferFlows object created in onCreate.
 * Upload commands arrive as start intents built by the static helpers and are dispatched in
 * onStartCommand. Downloads are driven by a bound client through LocalBinder and the public
 * download methods. The flows object calls stopService once no tracked download remains, and the
 * service then stops itself. Everything else relies on onCreate having set up the backend, the
 * mapper and the flows object.
 */
package com.melterio.fileTransfer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.cloudboxshare.R;
import com.melterio.basic.DownloadManager;
import com.melterio.basic.Mapper;
import com.melterio.core.application.MelterioApplication;

public class FileTransferService extends Service implements  FileTransferFlows.ServiceActionHandler  {

    /**
     * Values for the DIRECTION extra; UNKNOWN_DIRECTION is what a missing extra reads as, and it
     * is ignored.
     */
    private static final int UNKNOWN_DIRECTION = 0;
    private static final int DOWNLOAD_DIRECTION = 1;
    private static final int UPLOAD_DIRECTION = 2;
    /**
     * Values for the ACTION extra on an intent about an existing upload; a missing extra reads as
     * -1 and matches neither.
     */
    private static final int CANCEL_UPLOAD_ACTION = 0;
    private static final int RETRY_UPLOAD_ACTION = 1;
    private static final String CONTENT_PATH = "href";
    private static final String TARGET_PATH = "targetPath";
    private static final String DIRECTION = "direction";
    private static final String UPLOAD_ID = "uploadId";
    private static final String ACTION = "action";
    private IBinder mBinder;
    private Mapper mMapper;
    private FileTransferFlows mFileTransferFlows;
    private long mLastToastTime = -1;


    /**
     * onStartCommand takes no action for the download direction, so a download runs only through
     * startDownloadFile on the bound service.
     */
    public static Intent buildDownloadIntent(Context context, String contentPath) {
        Intent in = new Intent(context, FileTransferService.class);
        in.putExtra(CONTENT_PATH, contentPath);
        in.putExtra(DIRECTION, DOWNLOAD_DIRECTION);
        return in;
    }

    /**
     * The non-null href extra is what makes handleUploadCommand start a new upload from this
     * intent.
     */
    public static Intent buildUploadIntent(Context context, String contentPath, String targetPath) {
        Intent in = new Intent(context, FileTransferService.class);
        in.putExtra(CONTENT_PATH, contentPath);
        in.putExtra(TARGET_PATH, targetPath);
        in.putExtra(DIRECTION, UPLOAD_DIRECTION);
        return in;
    }

    public static Intent buildCancelUploadIntent(Context context, int requestId) {
        return getExistUploadActionIntent(context, requestId, CANCEL_UPLOAD_ACTION);
    }

    @NonNull
    private static Intent getExistUploadActionIntent(Context context, int uploadId, int action) {
        Intent in = new Intent(context, FileTransferService.class);
        in.putExtra(UPLOAD_ID, uploadId);
        in.putExtra(DIRECTION, UPLOAD_DIRECTION);
        in.putExtra(ACTION, action);
        return in;
    }

    public static Intent buildRetryUploadIntent(Context context, int requestId) {
        return getExistUploadActionIntent(context,requestId,RETRY_UPLOAD_ACTION);
    }

    /**
     * Returns the running service instance itself, for clients bound in the same process.
     */
    public class LocalBinder extends Binder {
        public FileTransferService getService() {
            return FileTransferService.this;
        }
    }

    public FileTransferService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBinder = new LocalBinder();
        MelterioApplication melterioApplication = (MelterioApplication) getApplication();
        // initBackend runs before getMapper so that the mapper is read from an initialised
        // backend.
        melterioApplication.initBackend();
        mMapper = melterioApplication.getMapper();
        mFileTransferFlows = new FileTransferFlows(mMapper, this, melterioApplication.getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String contentPath = intent.getStringExtra(CONTENT_PATH);
            int direction = intent.getIntExtra(DIRECTION,UNKNOWN_DIRECTION);
            switch (direction) {
                // Download intents are accepted but do nothing here.
                case DOWNLOAD_DIRECTION :
                   break;
                case UPLOAD_DIRECTION:
                    handleUploadCommand(intent, contentPath);
                    break;
                default:
                    break;
            }
        }
        // With START_NOT_STICKY the system does not recreate the service after it is killed; the
        // null check above still guards the intent.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void stopService() {
        // Called by the flows object when its last tracked download is removed.
        stopSelf();
    }

    /**
     * Keeps the service and the flows object on the same mapper; the flows object looks up its
     * managers again from it.
     */
    public void updateMapper(Mapper mapper) {
        mMapper = mapper;
        mFileTransferFlows.updateMapper(mapper);
    }

    public void startDownloadFile(String sourceHref) {
        mFileTransferFlows.startDownloadFile(sourceHref);
    }

    public void registerDownloadListener(String sourceHref, DownloadManager.DownloadListener listener) {
        mFileTransferFlows.registerDownloadListener(sourceHref,listener);
    }

    public void stopDownloadFile(String sourceHref) {
        mFileTransferFlows.stopDownloadFile(sourceHref);
    }

    private void handleUploadCommand(Intent intent, String sourceHref) {
        // A non-null href means a new upload; intents from the id-based builders carry none.
        if (sourceHref != null) {
            String uploadHasStartMsg = getResources().getString(R.string.uploadWasStartedMessage);
            // Show the toast at most once every 3 seconds
            if (mLastToastTime < 0 || (System.currentTimeMillis() - mLastToastTime > 3000L)) {
                Toast.makeText(getApplicationContext(), uploadHasStartMsg, Toast.LENGTH_LONG).show();
                mLastToastTime = System.currentTimeMillis();
            }
            String targetPath = intent.getStringExtra(TARGET_PATH);
            mFileTransferFlows.startUploadFile(sourceHref, targetPath);
        } else {
            // Missing extras read as -1. An action of -1 matches neither branch, so the intent is
            // ignored; a missing id is passed on as -1.
            int uploadId = intent.getIntExtra(UPLOAD_ID, -1);
            int action = intent.getIntExtra(ACTION, -1);
            if (action == CANCEL_UPLOAD_ACTION) {
                mFileTransferFlows.stopUploadFile(uploadId);
            } else if (RETRY_UPLOAD_ACTION == action) {
                mFileTransferFlows.retryUploadFile(uploadId);
            }
        }
    }
}
