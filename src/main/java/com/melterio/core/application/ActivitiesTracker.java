package com.melterio.core.application;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

import com.melterio.basic.securityUtils.AndroidBackgroundListener;

import java.util.ArrayList;

/**
 * Tracks how many activities are alive and turns memory-trim and resume callbacks into background
 * and foreground events for the registered listeners.
 */
public class ActivitiesTracker implements Application.ActivityLifecycleCallbacks, android.content.ComponentCallbacks2 {
    /**
     * Static, so the background flag is shared by every tracker instance in the process, while the
     * counter and listeners belong to each instance.
     */
    private static boolean isInBackground = false;
    private ArrayList<AndroidBackgroundListener> mListeners = new ArrayList<>();
    private int mNumberOfLiveActivities = 0;
    private int mNumberOfStartedActivities = 0;
    /**
     * Set once, when the first activity is created. Nothing here ever clears it, so it stays true
     * after that.
     */
    private boolean mIsBecomeActive = false;
    private final ActivitiesStateChangeListener mActivitiesStateChangeListener;

    /**
     * Constructor.
     *
     * @param activitiesStateChangeListener An object who should be notified on different
     *                                      activities life cycle events.
     */
    public ActivitiesTracker(ActivitiesStateChangeListener activitiesStateChangeListener) {
        mActivitiesStateChangeListener = activitiesStateChangeListener;
    }

    /**
     * Manage registration for any caller who want to be notified of the application
     * coming-foreground/moving-background events.
     *
     * @param listener Object who wants to get the notifications.
     */
    public void registerBackgroundListener(AndroidBackgroundListener listener) {
        mListeners.add(listener);
    }

    /**
     * Increase the number of live activities and check if this activity is the one that
     * make the app comming from background to foreground.
     *
     * @param activity           Activity used.
     * @param savedInstanceState The current state of the activity.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The count goes up on create and down on destroy, not on start and stop. An activity that
        // is only stopped still counts as alive.
        if (mNumberOfLiveActivities == 0) {
            mIsBecomeActive = true;
        }
        mNumberOfLiveActivities++;
    }

    public boolean isBecomeActive() {
        return mIsBecomeActive;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mNumberOfStartedActivities++;
    }

    /**
     * Update the listeners on application coming-foreground event.
     *
     * @param activity Activity used.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        // Only a resume that follows a UI-hidden trim notifies listeners. A resume that moves
        // between activities inside the app sends nothing.
        if (isInBackground) {
            notifyListeners(true);

            isInBackground = false;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    /**
     * Handle on last activity stopped event only,
     * and call to it's listener as a result.
     *
     * @param activity The Activity to be stopped.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        mNumberOfStartedActivities--;
        if (null != mActivitiesStateChangeListener) {
            // Fires when no started activity remains. Stopping one while another is still
            // started does not notify.
            if (0 == mNumberOfStartedActivities) {
                mActivitiesStateChangeListener.onLastActiveActivityStopped();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    /**
     * Decrease the number of live activities.
     *
     * @param activity The Activity to be destroyed.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        mNumberOfLiveActivities--;
    }

    /**
     * Update the listeners on application moving-background event.
     *
     * @param level The context of the trim, giving a hint of the amount of trimming the application
     *              may like to perform.
     */
    @Override
    public void onTrimMemory(int level) {
        // TRIM_MEMORY_UI_HIDDEN is the level that signals the app's UI is no longer visible. Other
        // trim levels are ignored.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            notifyListeners(false);

            // Set after the listeners run, so they see the old state during the callback. The next
            // resume then sends the foreground event.
            isInBackground = true;
        }
    }

    /**
     * Update the listeners on application moving-background or coming-foreground event.
     *
     * @param isToNotifyForegroundState Indicate the device state to listeners, i.e. come-foreground or moving-background.
     */
    private void notifyListeners(boolean isToNotifyForegroundState) {
        // A null entry added through registration is skipped rather than called.
        for (AndroidBackgroundListener l : mListeners) {
            if (l != null) {
                if (isToNotifyForegroundState) {
                    l.onComingForeground();
                } else {
                    l.onMovingBackground();
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {

    }

    @Override
    public void onLowMemory() {

    }

    /**
     * Listener for last activity stopped events.
     */
    public interface ActivitiesStateChangeListener {
        void onLastActiveActivityStopped();
    }
}
