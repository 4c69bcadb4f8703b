/*
 * Polls one server-side background task until it stops running. init must run first, on a thread
 * with a Looper, because it creates the Handler that later runs the polls. Each execute sends a
 * GetBackgroundTask request through the EpicRunner in the Mapper. RUNNING reports progress and
 * schedules another execute after the delay, while COMPLETED or FAILED report once and end the
 * cycle.
 */
package com.melterio.background;

import android.os.Handler;
import android.util.Log;

import com.melterio.basic.FileManagerBackgroundTask;
import com.melterio.basic.Mapper;
import com.melterio.epics.backgroundTask.GetBackgroundTask;
import com.melterio.pluginsInterfaces.BackgroundTaskMonitorIfc;
import com.melterio.pluginsInterfaces.BackgroundTaskResultCallback;
import com.melterio.pluginsInterfaces.EpicRunner;

public class BackgroundTaskMonitor implements BackgroundTaskMonitorIfc {
    private Handler mHandler;
    private Mapper mMapper;
    private FileManagerBackgroundTask mBackgroundTask;
    /**
     * Delay before the next poll, passed to Handler.postDelayed in milliseconds.
     */
    private int mMilliseconds;
    private BackgroundTaskResultCallback mCallback;

    public void init(Mapper mapper, FileManagerBackgroundTask backgroundTask, int milliseconds, BackgroundTaskResultCallback backgroundTaskResultCallback)  {
        mHandler = new Handler();
        mMapper = mapper;
        mBackgroundTask = backgroundTask;
        mMilliseconds = milliseconds;
        mCallback = backgroundTaskResultCallback;
    }

    public void execute() {
        // The runner is looked up again on every poll, so it must be in the Mapper before the
        // first execute.
        EpicRunner mEpicRunner = (EpicRunner) mMapper.getValueForKey(EpicRunner.class);

        GetBackgroundTask.Request request = new GetBackgroundTask.Request();
        request.server = mBackgroundTask.getServer();
        request.backgroundTaskId = mBackgroundTask.getId();
        Log.d("DEBUG: ", "handleRequest()");
        mEpicRunner.handleRequest(request, mMapper, new EpicRunner.ResponseHandler<GetBackgroundTask.Response>() {
            @Override
            public void handleResponse(GetBackgroundTask.Response theResponse) {
                // The response replaces the stored task, so the next request uses the server and
                // id it carries.
                mBackgroundTask = theResponse.backgroundTask;
                switch (mBackgroundTask.getStatus()) {
                    case RUNNING:
                        Log.d("DEBUG: ", "onRunning()");
                        mCallback.onRunning(mBackgroundTask);
                        // Only this branch polls again; with 300 ms the next request starts about
                        // 300 ms after this response. Any other status schedules nothing.
                        mHandler.postDelayed(getBackgroundTaskRunnable(), mMilliseconds);
                        break;
                    case COMPLETED:
                        Log.d("DEBUG: ", "onCompleted()");
                        mCallback.onCompleted(mBackgroundTask);
                        break;
                    case FAILED:
                        Log.d("DEBUG: ", "onFailed()");
                        mCallback.onFailed(mBackgroundTask);
                        break;
                }
            }
        });
    }

    /**
     * Builds a new Runnable for each poll, and each one simply calls execute again.
     */
    private Runnable getBackgroundTaskRunnable() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                execute();
            }
        };
        return runnable;
    }
}
