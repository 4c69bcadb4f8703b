/*
 * Drives the uploads screen. A load asks the use-case runner for a snapshot of active, recent and
 * failed uploads, and passes along a listener that the use case can call later with single
 * changes. The snapshot arrives in handleResponse, which clears the view's lists and the three id
 * sets and refills them section by section. After that, the listener callbacks move single ids
 * between the sets and show or hide section headers and the empty state as each set becomes empty
 * or non-empty. Cancel, retry and clear-failed send requests with no response handler. Services
 * are looked up from the mapper by class each time they are used.
 */
package com.melterio.upload.uploadManager;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;

import com.cloudboxshare.R;
import com.melterio.UseCases.upload.CancelUpload;
import com.melterio.UseCases.upload.ClearAllFailedUploads;
import com.melterio.UseCases.upload.FileUploadModel;
import com.melterio.UseCases.upload.GetUploadsInfo;
import com.melterio.UseCases.upload.RetryFailedUpload;
import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.fileBrowser.FileBrowserIconsPresenter;
import com.melterio.fileBrowser.FileBrowserPresenter;
import com.melterio.pluginsInterfaces.Connectivity;
import com.melterio.pluginsInterfaces.TimeAndDateUtils;
import com.melterio.pluginsInterfaces.UseCaseRunner;
import com.melterio.pluginsInterfaces.UseCaseRunner.ResponseHandler;
import com.melterio.upload.uploadManager.UploadsManagerContract.UserActionsListener;
import com.melterio.upload.uploadManager.UploadsManagerContract.View;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 * Presenter for the uploads screen. It keeps one id set per section (active, recent, failed) so it
 * can tell when a section's header must be shown or hidden, and when the whole list is empty. All
 * three sets start empty and are changed only by the listener callbacks and each load.
 */
public class UploadsManagerPresenter implements UserActionsListener, ResponseHandler<GetUploadsInfo.Response> {

    /**
     * Held weakly so the presenter does not keep a closed screen alive. get() returns null once
     * the view is gone, and then handleResponse and every listener callback return without doing
     * anything.
     */
    private final WeakReference<View> mUploadsManagerView;
    private final Mapper mMapper;
    /**
     * Ids shown in the uploading section. When this set goes from empty to non-empty,
     * showUploading is called, and when it drops back to zero, hideUploading is called.
     */
    private final Set<Integer> mActiveUploadIds;
    private final Set<Integer> mRecentUploadIds;
    /**
     * Ids shown in the failed section. Its emptiness decides showFailedUploads and
     * hideFailedUploads in the same way.
     */
    private final Set<Integer> mFailedUploadIds;
    private final Context mContext;

    public UploadsManagerPresenter(Context context, WeakReference<View> uploadsManagerView, Mapper mapper) {
        mContext = context;
        mUploadsManagerView = uploadsManagerView;
        mMapper = mapper;
        mActiveUploadIds = new HashSet<>();
        mFailedUploadIds = new HashSet<>();
        mRecentUploadIds = new HashSet<>();
    }

    /**
     * Each call builds a new listener, and this presenter is the response handler, so the snapshot
     * comes back through handleResponse.
     */
    @Override public void loadUploadingFiles() {
        UseCaseRunner useCaseRunner = (UseCaseRunner) mMapper.getValueForKey(UseCaseRunner.class);
        GetUploadsInfo.Request getUploadingInfoRequest = new GetUploadsInfo.Request();
        getUploadingInfoRequest.updatesListener = getUploadUpdatesListener();
        useCaseRunner.handleRequest(getUploadingInfoRequest, mMapper, this);
    }

    @Override public void handleResponse(GetUploadsInfo.Response response) {
        View view = mUploadsManagerView.get();
        // Stops only when all three lists are null. A response whose lists are all empty still
        // gets through, so the view's lists are cleared and the screen ends up with no rows.
        if (response == null || isNoResponseData(response) || view == null) {
            return;
        }

        // The empty state is hidden only when at least one list has an item. With three empty
        // lists, whatever the no-uploads view showed before is left as it was.
        if (isActiveUploadExist(response) || isRecentUploadExist(response) || isFailedUploadExist(response)) {
            view.hideNoUploads();
        }

        // The view's lists are cleared before they are refilled. The id sets are cleared with them,
        // so every file in the response is shown again by the handlers below.
        mUploadsManagerView.get().cleanUploadLists();
        mActiveUploadIds.clear();
        mRecentUploadIds.clear();
        mFailedUploadIds.clear();

        // Each handler shows its section header only when its list is non-empty, then adds a row
        // and records the id for each entry. A null list leaves that section untouched.
        handleActiveUploads(response, view);
        handleRecentUploads(response, view);
        handleFailedUploads(response, view);
    }

    @Override public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {

    }

    /**
     * The callbacks share the id sets with handleResponse, so a callback that arrives after a load
     * sees the ids that load recorded. Each callback keeps the sets in step with the view: a
     * header is shown when its set grows from zero, and hidden when it falls back to zero.
     */
    @NonNull private GetUploadsInfo.UploadUpdatesListener getUploadUpdatesListener() {
        return new GetUploadsInfo.UploadUpdatesListener() {
            @Override
            public void onUploadProgress(FileUploadModel.Active activeUploadModel) {
                View view = mUploadsManagerView.get();
                if (view != null) {
                    // The first progress event for an id adds its row, and later events for the
                    // same id only update that row. Example: events for id 7 with progress 0 and
                    // then 40 call showUploadingFile and then updateUploadingFile.
                    if (!mActiveUploadIds.contains(activeUploadModel.uploadId)) {
                        // Checked before the id is added, so the empty state is hidden only when
                        // this is the first upload of any kind the presenter has recorded.
                        if (isNoDataExist()) {
                            view.hideNoUploads();
                        }

                        if (mActiveUploadIds.size() == 0) {
                            view.showUploading();

                        }
                        mActiveUploadIds.add(activeUploadModel.uploadId);
                        view.showUploadingFile(getUploadingViewModel(activeUploadModel));
                    } else {
                        view.updateUploadingFile(getUploadingViewModel(activeUploadModel));
                    }
                }
            }

            @Override
            public void onUploadSucceed(FileUploadModel.Recent recentUploadModel) {
                View view = mUploadsManagerView.get();
                if (view != null) {
                    // Moves the file from uploading to recent: its uploading row is removed by id,
                    // the file is shown in the recent section, and its id moves from the active
                    // set to the recent set.
                    view.removeUploadingFile(recentUploadModel.uploadId);

                    view.showRecentUploadFile(getRecentUploadViewModel(recentUploadModel));
                    view.showRecentUploads();
                    mRecentUploadIds.add(recentUploadModel.uploadId);

                    // Removing an id that is not in the set changes nothing, and the size check
                    // runs either way. Example: with active ids {3, 5}, success for 3 leaves {5},
                    // so the uploading section stays.
                    mActiveUploadIds.remove(recentUploadModel.uploadId);
                    if (mActiveUploadIds.size() <= 0) {
                        view.hideUploading();
                    }
                }
            }

            @Override
            public void onUploadFailed(FileUploadModel.Failed failedUploadModel) {
                View view = mUploadsManagerView.get();
                if (view != null) {
                    // The failed header is shown only when the failed set was empty before this
                    // file arrived.
                    if (mFailedUploadIds.size() == 0) {
                        view.showFailedUploads();
                    }
                    view.showFailedUploadFile(getFailedUploadViewModel(failedUploadModel));
                    mFailedUploadIds.add(failedUploadModel.uploadId);
                    view.removeUploadingFile(failedUploadModel.uploadId);

                    mActiveUploadIds.remove(failedUploadModel.uploadId);
                    if (mActiveUploadIds.size() <= 0) {
                        view.hideUploading();
                    }
                }
            }

            @Override
            public void onUploadCanceled(FileUploadModel.Active fileUploadingData) {
                View view = mUploadsManagerView.get();
                if (view != null) {
                    // The row is removed and a toast names the file. The id then leaves the active
                    // set, and the uploading header is hidden if no active id is left.
                    view.removeUploadingFile(fileUploadingData.uploadId);
                    mUploadsManagerView.get().showUploadCanceledToast(fileUploadingData.name);

                    mActiveUploadIds.remove(fileUploadingData.uploadId);
                    if (mActiveUploadIds.size() <= 0) {
                        view.hideUploading();
                    }

                    // Checked after the removal, so cancelling the last recorded upload shows the
                    // empty state. Example: active {4} with recent and failed empty; cancelling 4
                    // leaves all three sets empty, so showNoUploads is called.
                    if (isNoDataExist()) {
                        view.showNoUploads();
                    }
                }
            }

            @Override
            public void onRetryUpload(FileUploadModel.Active fileUploadingData) {
                View view = mUploadsManagerView.get();
                if (view != null) {
                    // Moves a file back from failed to uploading. The uploading header is shown if
                    // that set was empty, the row is added, the failed row and id are removed, and
                    // the failed header is hidden when no failed id is left.
                    if (mActiveUploadIds.size() == 0) {
                        view.showUploading();
                    }
                    mActiveUploadIds.add(fileUploadingData.uploadId);
                    view.showUploadingFile(getUploadingViewModel(fileUploadingData));
                    view.removeFailedUploadFile(fileUploadingData.uploadId);
                    mFailedUploadIds.remove(fileUploadingData.uploadId);
                    if (mFailedUploadIds.size() <= 0) {
                        view.hideFailedUploads();
                    }
                }
            }

            @Override
            public void clearAllFailedUploads() {
                View view = mUploadsManagerView.get();
                if (view != null) {
                    // Drops all failed ids at once and hides the failed section. The empty state
                    // follows only if the active and recent sets are also empty.
                    mFailedUploadIds.clear();
                    view.hideFailedUploads();
                    if (isNoDataExist()) {
                        view.showNoUploads();
                    }
                }
            }
        };
    }

    /**
     * With a null handler, no response is delivered to this presenter, and nothing in the view is
     * changed here.
     */
    @Override public void cancelUpload(int uploadId) {
        CancelUpload.Request request = new CancelUpload.Request();
        request.uploadId = uploadId;

        UseCaseRunner useCaseRunner = (UseCaseRunner) mMapper.getValueForKey(UseCaseRunner.class);
        useCaseRunner.handleRequest(request, mMapper, null);
    }

    @Override public void clearAllFailedUploads() {
        ClearAllFailedUploads.Request request = new ClearAllFailedUploads.Request();

        UseCaseRunner useCaseRunner = (UseCaseRunner) mMapper.getValueForKey(UseCaseRunner.class);
        useCaseRunner.handleRequest(request, mMapper, null);
    }

    /**
     * When there is no connectivity, no request is sent and nothing is shown to the user.
     */
    @Override public void retryFailedUpload(int uploadId) {
        Connectivity connectivity = (Connectivity) mMapper.getValueForKey(Connectivity.class);
        if (connectivity.haveInternetConnectivity()) {

            RetryFailedUpload.Request request = new RetryFailedUpload.Request();
            request.uploadId = uploadId;

            UseCaseRunner useCaseRunner = (UseCaseRunner) mMapper.getValueForKey(UseCaseRunner.class);
            useCaseRunner.handleRequest(request, mMapper, null);
        }

    }

    /**
     * progress is copied into the model and also decides the status text in fileDetails.
     */
    @NonNull private UploadingViewModel getUploadingViewModel(FileUploadModel.Active activeUploadModel) {
        UploadingViewModel uploadingViewModel = new UploadingViewModel();
        uploadingViewModel.id = activeUploadModel.uploadId;
        uploadingViewModel.fileName = activeUploadModel.name;
        uploadingViewModel.fileDetails = getUploadingFileDetails(activeUploadModel);
        uploadingViewModel.progress = activeUploadModel.progress;
        uploadingViewModel.iconResourceId = getIconForFileName(uploadingViewModel.fileName);
        return uploadingViewModel;
    }

    @NonNull private UploadViewModel getRecentUploadViewModel(FileUploadModel.Recent recentUploadModel) {
        TimeAndDateUtils timeAndDateUtils = (TimeAndDateUtils) mMapper.getValueForKey(TimeAndDateUtils.class);
        UploadViewModel uploadViewModel = new UploadingViewModel();
        uploadViewModel.id = recentUploadModel.uploadId;
        uploadViewModel.fileName = recentUploadModel.name;
        // For a finished upload, the details line is built from its completion time and target
        // path instead of its size.
        uploadViewModel.fileDetails = FileBrowserIconsPresenter.getTimeAndContainingFolderDetails(mContext, timeAndDateUtils, recentUploadModel.targetPath, recentUploadModel.time);
        uploadViewModel.iconResourceId = getIconForFileName(uploadViewModel.fileName);
        return uploadViewModel;
    }

    @NonNull private UploadViewModel getFailedUploadViewModel(FileUploadModel.Failed failedUploadModel) {
        UploadViewModel uploadViewModel = new UploadingViewModel();
        uploadViewModel.id = failedUploadModel.uploadId;
        uploadViewModel.fileName = failedUploadModel.name;
        uploadViewModel.fileDetails = getFailedUploadDetails(failedUploadModel);
        uploadViewModel.iconResourceId = getIconForFileName(uploadViewModel.fileName);
        return uploadViewModel;
    }

    /**
     * Looks for a drawable named exactly like the extension in this app's package. getIdentifier
     * returns 0 when there is no such drawable; that case and a null extension both fall back to
     * no_extention.
     */
    private int getIconForFileName(String fileName) {
        String extension = StringUtils.getFileExtension(fileName);
        int iconResourceId;
        if (extension == null) {
            iconResourceId = R.drawable.no_extention;
        } else {
            Resources resources = mContext.getResources();
            iconResourceId = resources.getIdentifier(extension, "drawable", mContext.getPackageName());
            if (iconResourceId == 0) {
                iconResourceId = R.drawable.no_extention;
            }
        }
        return iconResourceId;
    }

    private String getUploadingFileDetails(FileUploadModel.Active activeUploadModel) {
        String details = FileBrowserPresenter.bytesToTextUnits(activeUploadModel.size);
        String stringInQueue = mContext.getString(R.string.uploadingSateInQueue);
        String stringUploading = mContext.getString(R.string.uploadingSateUploading);
        // A progress of exactly 0 reads as queued, and any other value reads as uploading. The
        // size text comes first, joined to the status by a bullet.
        details += " • " + (activeUploadModel.progress == 0 ? stringInQueue : stringUploading);
        return details;
    }

    @NonNull private String getFailedUploadDetails(FileUploadModel.Failed failedUploadModel) {
        // The failure message is used as it is when present; otherwise a generic failure string is
        // shown.
        return failedUploadModel.message == null ? mContext.getString(R.string.fileUploadedToServerFailed) : failedUploadModel.message;
    }

    /**
     * True only when all three lists are null. An empty list still counts as data here.
     */
    private boolean isNoResponseData(GetUploadsInfo.Response response) {
        return response.listOfActiveUpload == null && response.listOfRecentUploads == null && response.listOfFailedUploads == null;
    }

    /**
     * Reads the presenter's own sets, not a response, so it reflects what the presenter has
     * recorded so far.
     */
    private boolean isNoDataExist() {
        return mActiveUploadIds.size() <= 0 && mRecentUploadIds.size() <= 0 && mFailedUploadIds.size() <= 0;
    }

    private boolean isActiveUploadExist(GetUploadsInfo.Response response) {
        return response.listOfActiveUpload != null && !response.listOfActiveUpload.isEmpty();
    }

    private boolean isRecentUploadExist(GetUploadsInfo.Response response) {
        return response.listOfRecentUploads != null && !response.listOfRecentUploads.isEmpty();
    }

    private boolean isFailedUploadExist(GetUploadsInfo.Response response) {
        return response.listOfFailedUploads != null && !response.listOfFailedUploads.isEmpty();
    }

    /**
     * The header is shown once if the list is non-empty, and then each failed entry gets a row and
     * its id is recorded.
     */
    private void handleFailedUploads(GetUploadsInfo.Response response, View view) {
        if (response.listOfFailedUploads != null) {
            if (response.listOfFailedUploads.size() > 0) {
                view.showFailedUploads();
            }
            for (FileUploadModel.Failed failedUploadModel : response.listOfFailedUploads) {
                // The sets were cleared for this load, so only an id listed twice in the response is
                // skipped.
                if (!mFailedUploadIds.contains(failedUploadModel.uploadId)) {
                    UploadViewModel recentUploadViewModel = getFailedUploadViewModel(failedUploadModel);
                    view.showFailedUploadFile(recentUploadViewModel);
                    mFailedUploadIds.add(failedUploadModel.uploadId);
                }
            }
        }
    }

    /**
     * Shows the recent header when the list is non-empty, then adds a row and records the id for
     * each recent entry.
     */
    private void handleRecentUploads(GetUploadsInfo.Response response, View view) {
        if (response.listOfRecentUploads != null) {
            if (response.listOfRecentUploads.size() > 0) {
                view.showRecentUploads();
            }
            for (FileUploadModel.Recent recentUploadModel : response.listOfRecentUploads) {
                UploadViewModel recentUploadViewModel = getRecentUploadViewModel(recentUploadModel);
                view.showRecentUploadFile(recentUploadViewModel);
                mRecentUploadIds.add(recentUploadModel.uploadId);
            }
        }
    }

    /**
     * Shows the uploading header when the list is non-empty. Progress and queued state for each
     * row come from getUploadingViewModel.
     */
    private void handleActiveUploads(GetUploadsInfo.Response response, View view) {
        if (response.listOfActiveUpload != null) {
            if (response.listOfActiveUpload.size() > 0) {
                view.showUploading();
            }
            for (FileUploadModel.Active activeUploadModel : response.listOfActiveUpload) {
                // The sets were cleared for this load, so only an id listed twice in the response is
                // skipped.
                if (!mActiveUploadIds.contains(activeUploadModel.uploadId)) {
                    UploadingViewModel uploadingViewModel = getUploadingViewModel(activeUploadModel);
                    view.showUploadingFile(uploadingViewModel);
                    mActiveUploadIds.add(activeUploadModel.uploadId);
                }
            }
        }
    }


}
