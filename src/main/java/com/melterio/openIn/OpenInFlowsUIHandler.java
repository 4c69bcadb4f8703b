/*
 * UI side of the open-in flow, one instance per flow. startDownloadFile registers the instance in
 * a static map keyed by href, then posts a delayed main-looper task that shows an
 * OpenInProgressDialog. That dialog finds this handler by href, attaches itself and receives
 * progress through updateProgress. closeProgressDialog cancels a pending show, dismisses an
 * attached dialog, unregisters the href and sets mShouldCloseDialog, so a dialog attaching later
 * dismisses itself. Checking for and opening external apps is delegated to the ExternalAppResolver
 * from the Mapper, and the activity is held weakly.
 */
package com.melterio.openIn;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.cloudboxshare.R;
import com.melterio.basic.Constants;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.core.MelterioActivity;
import com.melterio.views.MelterioAlertDialog;
import com.melterio.views.CustomToast;
import com.melterio.views.NoConnectivityDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class OpenInFlowsUIHandler implements OpenInFlows.UIHandler {

    /**
     * A file name longer than 251 characters triggers the name-too-long toast when a download
     * fails.
     */
    public static final int FILENAME_MAX_LENGTH = 251;
    /**
     * Static so an OpenInProgressDialog, which receives only the href through its arguments, can
     * locate its handler. Entries are removed in closeProgressDialog.
     */
    private static HashMap<String, OpenInFlowsUIHandler> sOpenInFlowsUIHandlerMap = new HashMap<>();
    /**
     * Weak so this handler does not keep a dialog fragment alive; it stays null until the dialog
     * is shown or attaches itself.
     */
    private WeakReference<OpenInProgressDialog> mOpenInProgressDialog;
    /**
     * Once set by closeProgressDialog it stays true for this instance, and any dialog that
     * attaches afterwards is dismissed.
     */
    private boolean mShouldCloseDialog;
    /**
     * Set only by the delayed show task; downloadEnd uses it to tell a download that never showed
     * a dialog from one whose dialog has since gone.
     */
    private boolean mDidShowDialog;
    private Handler mShowProgressDialogHandler;
    private OpenInCancelHandler mOpenInCancelHandler;
    private Mapper mMapper;
    private WeakReference<Activity> mActivityWeakReference;

    public static OpenInFlowsUIHandler getByHref(String fileHref) {
        return sOpenInFlowsUIHandlerMap.get(fileHref);
    }

    public OpenInFlowsUIHandler(Activity activity, Mapper mapper) {
        mActivityWeakReference = new WeakReference<>(activity);
        mShouldCloseDialog = false;
        mDidShowDialog = false;
        mMapper = mapper;
    }

    @Override
    public void alertNoAppCanOpenThisFile(String fileHref) {
        Activity activity = mActivityWeakReference.get();
        if (activity != null) {
            String completeMessage;
            String extension = StringUtils.getFileExtension(fileHref);
            StringBuilder builder = new StringBuilder();
            builder.append(activity.getString(R.string.openInNoAppMessagePart1));
            // The message is part one, then the extension in parentheses followed by ". ", then
            // part two.
            builder.append(" (").append(extension).append("). ");
            builder.append(activity.getString(R.string.openInNoAppMessagePart2));
            completeMessage = builder.toString();
            String incompatibleExternalAppFileTypeMessage = completeMessage;
            String closeText = activity.getString(R.string.openInNoAppCloseDialog);
            MelterioAlertDialog incompatibleExternalAppFileTypeDialog = MelterioAlertDialog.newInstance(null, incompatibleExternalAppFileTypeMessage, closeText, null);
            incompatibleExternalAppFileTypeDialog.show(mActivityWeakReference.get().getFragmentManager(), incompatibleExternalAppFileTypeDialog.getClass().getSimpleName());
        }
    }

    @Override
    public void alertDownloadFileFailed(String fileHref) {
        // The progress UI is always closed first. The toast appears only for an over-long name;
        // otherwise nothing is shown here.
        closeProgressDialog(fileHref);
        String fileName = StringUtils.hrefToFileName(fileHref);
        if (fileName.length() > FILENAME_MAX_LENGTH) {
            CustomToast toast = new CustomToast(mActivityWeakReference.get(), mActivityWeakReference.get().getString(R.string.fileNameTooLong), Toast.LENGTH_LONG);
            ((MelterioActivity) mActivityWeakReference.get()).showToastMessage(toast);
        }
    }

    @Override
    public boolean downloadEnd(String fileHref) {
        closeProgressDialog(fileHref);
        // Cases: no dialog ever shown (download ended before the delay) returns true; dialog shown
        // and still referenced returns true; dialog shown but its weak reference cleared (for
        // example by onStop) returns false. The dismiss just above does not clear the reference
        // itself.
        return !mDidShowDialog || (mOpenInProgressDialog != null && mOpenInProgressDialog.get() != null);
    }

    @Override
    public void startDownloadFile(final String fileHref, OpenInCancelHandler cancelHandler) {
        if (mActivityWeakReference.get() != null) {
            mOpenInCancelHandler = cancelHandler;
            // Registered before the delayed task runs, so the dialog's lookup in onActivityCreated
            // finds this handler. A later call with the same href replaces the entry.
            sOpenInFlowsUIHandlerMap.put(fileHref, this);
            mShowProgressDialogHandler = new Handler(Looper.getMainLooper());
            // The dialog appears only after START_SHOW_PROGRESS_DELAY; if closeProgressDialog runs
            // first, the task is removed and no dialog is shown.
            mShowProgressDialogHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Activity activity = mActivityWeakReference.get();
                    if (activity == null) {
                        return;
                    }
                    OpenInProgressDialog openInProgressDialog = OpenInProgressDialog.newInstance(fileHref);
                    openInProgressDialog.show(activity.
                            getFragmentManager(), OpenInProgressDialog.class.getSimpleName());
                    // Also recorded by setOpenInProgressDialog when the dialog starts.
                    mOpenInProgressDialog = new WeakReference<>(openInProgressDialog);
                    mDidShowDialog = true;
                }
            }, Constants.START_SHOW_PROGRESS_DELAY);
        }
    }

    @Override
    public void updateProgress(Long totalBytesToDownload, Long readBytes) {
        // Updates that arrive before the dialog exists, or after its reference clears, are
        // dropped.
        if (mOpenInProgressDialog != null && mOpenInProgressDialog.get() != null) {
            mOpenInProgressDialog.get().onProgress(totalBytesToDownload, readBytes);
        }
    }

    @Override
    public boolean canOpenWithOtherApp(File file) {
        boolean canOpenWithOtherApp;
        // With no live activity the answer is false, which sends openInFile to the no-app alert;
        // that alert also does nothing without an activity.
        if (mActivityWeakReference.get() == null) {
            canOpenWithOtherApp = false;
        } else {
            OpenInFlows.ExternalAppResolver externalAppResolver = (OpenInFlows.ExternalAppResolver) mMapper.getValueForKey(OpenInFlows.ExternalAppResolver.class);
            canOpenWithOtherApp = externalAppResolver.canOpenWithOtherApp(mActivityWeakReference.get(), file);
        }
        return canOpenWithOtherApp;
    }

    @Override
    public void openAppChooser(File file) {
        if (mActivityWeakReference.get() != null) {
            OpenInFlows.ExternalAppResolver externalAppResolver = (OpenInFlows.ExternalAppResolver) mMapper.getValueForKey(OpenInFlows.ExternalAppResolver.class);
            externalAppResolver.openAppChooser(mActivityWeakReference.get(), file);
        }
    }

    @Override
    public void openOfflineFilesDialog() {
        NoConnectivityDialog noConnectivityDialog = initNoConnectivityDialog();
        noConnectivityDialog.show(mActivityWeakReference.get().getFragmentManager(), NoConnectivityDialog.class.getName());
    }

    private NoConnectivityDialog initNoConnectivityDialog() {
        NoConnectivityDialog noConnectivityDialog = new NoConnectivityDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("layoutId", R.layout.alert_dialog_with_header);
        bundle.putBoolean("cacnelOnRightButton", true);
        noConnectivityDialog.setArguments(bundle);
        return noConnectivityDialog;
    }

    public void setOpenInProgressDialog(OpenInProgressDialog openInProgressDialog) {
        if (mShouldCloseDialog) {
            // A dialog that starts after the flow was closed is dismissed instead of attached.
            openInProgressDialog.dismiss();
        } else {
            mOpenInProgressDialog = new WeakReference<>(openInProgressDialog);
        }
    }

    public void removeOpenInProgressDialog() {
        // Clears the referent but keeps the WeakReference object, so downloadEnd then returns
        // false. Expects a dialog reference to have been recorded earlier.
        mOpenInProgressDialog.clear();
    }

    public void stopDownloadFile(String fileHref) {
        // The dialog is closed and the href unregistered before the background download is stopped
        // through the cancel handler saved in startDownloadFile.
        closeProgressDialog(fileHref);
        mOpenInCancelHandler.cancelOpenIn(fileHref);
    }


    @Override
    public void closeProgressDialog(String fileHref) {
        // A null token removes every pending callback on this handler, including the delayed show.
        // Requires startDownloadFile to have created the handler.
        mShowProgressDialogHandler.removeCallbacksAndMessages(null);
        if (mOpenInProgressDialog != null && mOpenInProgressDialog.get() != null) {
            mOpenInProgressDialog.get().dismiss();
        }
        sOpenInFlowsUIHandlerMap.remove(fileHref);
        mShouldCloseDialog = true;
    }

    /**
     * Supplied by OpenInFlows; it stops the background download for the given href.
     */
    public interface OpenInCancelHandler {
        void cancelOpenIn(String fileHref);
    }



}
