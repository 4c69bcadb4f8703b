/*
 * Drives the screen for sharing an item with collaborators. It turns view actions into use-case
 * requests sent through a UseCaseRunner looked up in the Mapper, and private inner handler classes
 * apply each asynchronous result back to the view. The view is held through a WeakReference that
 * most methods check for null before use, so setViewHandler must be called before any action
 * method. Two pieces of state tie the flow together: mLastSearchTerm lets the search handler drop
 * responses for outdated queries, and mItemWasChangedAndNotSaved decides whether back needs
 * confirmation and whether a save request is sent at all. The server version, read once at
 * construction, chooses whether a new invitee is verified before its share is built.
 */
package com.melterio.collaboration;

import com.melterio.UseCases.collaboration.ResendCollaboration;
import com.melterio.UseCases.collaboration.SaveCollaboration;
import com.melterio.UseCases.collaboration.SearchCollaborator;
import com.melterio.UseCases.collaboration.ShowSharedWith;
import com.melterio.UseCases.collaboration.VerifyCollaborator;
import com.melterio.UseCases.collaboration.models.CollaborationSearchType;
import com.melterio.UseCases.collaboration.models.Collaborator;
import com.melterio.UseCases.collaboration.models.CollaboratorType;
import com.melterio.UseCases.collaboration.models.FileAccessMode;
import com.melterio.UseCases.collaboration.models.ListSharesResult;
import com.melterio.UseCases.collaboration.models.ProtectionLevel;
import com.melterio.UseCases.collaboration.models.Share;
import com.melterio.basic.EpicException;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.collaboration.ViewHolders.CollaboratorPresenter;
import com.melterio.pluginsInterfaces.UseCaseRunner;
import com.melterio.pluginsInterfaces.UserParamsStorage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CollaborationControl implements CollaborationContract.UserActionListener {
    /**
     * Weak reference, so get() returns null once the view has been collected; every view update
     * made through it is then skipped.
     */
    private WeakReference<CollaborationContract.ViewHandler> mViewHandler;
    private Mapper mMapper;
    /**
     * Latest term typed by the user, including an empty one; the search handler compares it with
     * response.searchTerm to discard results of older queries.
     */
    private String mLastSearchTerm;
    private ItemInfo mItemInfo;
    /**
     * Dirty flag, only ever set to true in this class through setItemWasChanged; read by
     * onBackClicked and onSaveCollaboration.
     */
    private boolean mItemWasChangedAndNotSaved;
    private String mServerVersion;

    public CollaborationControl(Mapper mapper, ItemInfo itemInfo) {
        mMapper = mapper;
        mItemInfo = itemInfo;
        mItemWasChangedAndNotSaved = false;

        // The Mapper is used as a lookup keyed by class, and the cast relies on the value
        // registered under that key having that type.
        UserParamsStorage userParamsStorage = (UserParamsStorage)mMapper.getValueForKey(UserParamsStorage.class);
        mServerVersion = userParamsStorage.getServerVersion();
    }

    @Override
    public void setViewHandler(WeakReference<CollaborationContract.ViewHandler> viewHandler) {
        mViewHandler = viewHandler;
    }

    @Override
    public void onSearchTextChanged(String searchTerm, CollaborationSearchType searchType, String resourceId) {
        mLastSearchTerm = searchTerm;
        // An empty term sends no request and leaves the current results untouched, but
        // mLastSearchTerm has already changed, so any response still pending for an earlier term
        // will fail the equality check and be ignored.
        if (!searchTerm.isEmpty())
        {
            SearchCollaborator.Request searchCollaboratorRequest = new SearchCollaborator.Request();
            // At most 21 results are requested; whether the server has more comes back in
            // response.hasMore.
            searchCollaboratorRequest.param.setCountLimit(21);
            searchCollaboratorRequest.param.setSearchTerm(searchTerm);
            searchCollaboratorRequest.param.setSearchType(searchType);
            searchCollaboratorRequest.param.setResourceUid(resourceId);

            UseCaseRunner useCaseRunner =(UseCaseRunner) mMapper.getValueForKey(UseCaseRunner.class);
            useCaseRunner.handleRequest(searchCollaboratorRequest, mMapper, new searchCollaboratorResponseHandler());

            if (mViewHandler.get() != null) {
                mViewHandler.get().cleanSearchResults();
                mViewHandler.get().showProgressBar();
            }
        }
    }

    @Override
    public void openCollaborationView(String href) {
        ShowSharedWith.Request request = new ShowSharedWith.Request();
        request.href = href;

        UseCaseRunner useCaseRunner = (UseCaseRunner)mMapper.getValueForKey(UseCaseRunner.class);
        // The ShowSharedWith response is handled by openCollaborationViewResponseHandler, which
        // passes its ListSharesResult to showSharedWith and hides the progress bar.
        useCaseRunner.handleRequest(request, mMapper, new openCollaborationViewResponseHandler());
        if (mViewHandler.get() != null) {
            mViewHandler.get().showProgressBar();
        }
    }

    /**
     * Versions are compared numerically, component by component, against "5.5.0".
     */
    @Override
    public void onSearchCollaboratorItemClick(Collaborator collaborator) {
        // older servers cannot verify the invitee, so it is added directly
        if (StringUtils.compareVersions(mServerVersion, "5.5.0") < 0) {
            // A null maxPermission makes createNewShare fall back to the item's own invite
            // defaults; for example a server version of 5.4.2 takes this branch, while 5.10.0
            // compares greater than 5.5.0 and goes through verification.
            addNewCollaborator(collaborator, null);
        } else {
            // Here no share is built yet; verifyCollaboratorHandler adds the invitee only if the
            // response grants more than no permission.
            verifyCollaborator(collaborator);
        }
    }

    @Override
    public void onRemoveAllClick() {
        if (mViewHandler.get() != null) {
            mViewHandler.get().showConfirmRemoveAll();
        }
    }

    @Override
    public void onRemoveAllConfirmed() {
        if (mViewHandler.get() != null) {
            // Marking the item dirty first also enables the send button before the view clears the
            // list.
            setItemWasChanged();
            mViewHandler.get().removeAll();
        }
    }

    @Override
    public void onSharingOptionSwitchChanged(int switchId, boolean isChecked) {
        if (mViewHandler.get() != null) {
            setItemWasChanged();
            mViewHandler.get().setSharingOption(switchId, isChecked);
        }
    }

    /**
     * Only a change to true touches the view, enabling the send button; the flag is stored even
     * when the view is gone.
     */
    private void doSetItemWasChanged(boolean wasChanged) {
        mItemWasChangedAndNotSaved = wasChanged;
        if (wasChanged && mViewHandler.get() != null) {
            mViewHandler.get().enableTheSendButton();
        }
    }

    /**
     * When the view has been collected nothing happens at all: no share is built and the item is
     * not marked dirty.
     */
    private void addNewCollaborator(Collaborator collaborator, VerifyCollaborator.Response maxPermission) {
        if (mViewHandler.get() != null) {
            setItemWasChanged();

            Share newShare = createNewShare(collaborator, maxPermission);
            mViewHandler.get().exitFromSearchMode();
            mViewHandler.get().showNewlyAddedCollaborator(newShare);
        }
    }

    @Override
    public void onEditCollaboratorItemClick(Share share, Collaborator owner, boolean newlyAdded) {
        if (mViewHandler.get() != null) {
            mViewHandler.get().openCollaborationEdit(share, owner, newlyAdded);
        }
    }

    @Override
    public void onRemoveCollaborator(Collaborator collaborator) {
        if (mViewHandler.get() != null) {
            mViewHandler.get().showConfirmRemoveCollaborator(collaborator);
        }
    }

    @Override
    public void onRemoveCollaboratorConfirmed(Collaborator collaborator) {
        if (mViewHandler.get() != null) {
            setItemWasChanged();
            mViewHandler.get().removeCollaborator(collaborator);
        }
    }

    @Override
    public void onBackClicked() {
        // With unsaved changes the view asks for confirmation, and exit only happens later through
        // onExitConfirmed.
        if (mItemWasChangedAndNotSaved) {
            mViewHandler.get().showExitConfirmation();
        } else {
            if (mViewHandler.get() != null) {
                mViewHandler.get().doExit();
            }
        }
    }

    @Override
    public void onExitConfirmed() {
        if (mViewHandler.get() != null) {
            mViewHandler.get().doExit();
        }
    }

    private void verifyCollaborator(Collaborator collaborator) {
        VerifyCollaborator.Request request = new VerifyCollaborator.Request();
        request.invitee = collaborator;
        // The invitee is verified against the item's href, and the response carries the invitee
        // back for addNewCollaborator.
        request.href = mItemInfo.href;
        UseCaseRunner useCaseRunner;
        useCaseRunner = (UseCaseRunner)mMapper.getValueForKey(UseCaseRunner.class);

        useCaseRunner.handleRequest(request, mMapper, new verifyCollaboratorHandler());
        if (mViewHandler.get() != null) {
            mViewHandler.get().showProgressBar();
        }
    }

    @Override
    public void onResendCollaboration(Share share) {
        ResendCollaboration.Request request = new ResendCollaboration.Request();
        request.href = mItemInfo.href;
        // Resending works on an existing share and does not mark the item dirty.
        request.share = share;
        UseCaseRunner useCaseRunner;
        useCaseRunner = (UseCaseRunner)mMapper.getValueForKey(UseCaseRunner.class);

        useCaseRunner.handleRequest(request, mMapper, new resendCollaborationHandler());
        if (mViewHandler.get() != null) {
            mViewHandler.get().showResendProgress();
        }
    }

    @Override
    public void onSaveCollaboration(ListSharesResult listShare, List<Share> newlyAddedCollaboratorShares) {
        // When nothing has changed this call does nothing: no request, no progress and no exit.
        if (mItemWasChangedAndNotSaved) {
            SaveCollaboration.Request request = new SaveCollaboration.Request();
            // New shares are appended through listShare.getShares() and the same listShare is sent
            // as request.info, so the request carries the existing and new shares together.
            listShare.getShares().addAll(newlyAddedCollaboratorShares);
            request.href = mItemInfo.href;
            request.info = listShare;
            request.newlyAddedCount = newlyAddedCollaboratorShares.size();
            // A name is only supplied for a single invitee; saveCollaborationHandler shows an
            // empty name for larger counts.
            if (request.newlyAddedCount == 1) {
                request.newlyAddedName = CollaboratorPresenter.getInviteeName(newlyAddedCollaboratorShares.get(0).getInvitee());
            }
            UseCaseRunner useCaseRunner = (UseCaseRunner)mMapper.getValueForKey(UseCaseRunner.class);

            useCaseRunner.handleRequest(request, mMapper, new saveCollaborationHandler());
            if (mViewHandler.get() != null) {
                mViewHandler.get().showSavingProgress();
            }
        }
    }

    @Override
    public void setItemWasChanged() {
        doSetItemWasChanged(true);
    }

    @Override
    public void onAddByEmailClick(String email) {
        Collaborator newInvitee = new Collaborator();
        // A typed address becomes an EXTERNAL collaborator, which is what makes createNewShare
        // assign it a protection level.
        newInvitee.setType(CollaboratorType.EXTERNAL);
        newInvitee.setEmail(email);
        if (StringUtils.compareVersions(mServerVersion, "5.5.0") < 0) {
            addNewCollaborator(newInvitee, null);
        } else {
            verifyCollaborator(newInvitee);
        }
    }

    @Override
    public void dummySearchClicked() {
        mViewHandler.get().enterSearchMode();
    }

    /**
     * Builds the share for a newly added invitee from the item's invite settings, or from the
     * verification response when one is given.
     */
    private Share createNewShare(Collaborator collaborator, VerifyCollaborator.Response maxPermissions) {
        Share newShare = new Share();
        ItemInfo.InvitationSettings invitationSettings = mItemInfo.actionsAllowed.invitePermissions.invitationSettings;
        // Enum values are converted by their string form through lookupKey. Without verification
        // the item's allowed invite access is used; with it, the lower of the item's own
        // permission and the server's maximum is taken, for example item ReadOnly (2) and maximum
        // READWRITE (3) give READONLY.
        if (maxPermissions == null) {
            newShare.setAccessMode(FileAccessMode.lookupKey(mItemInfo.actionsAllowed.invitePermissions.allowedAccess.toString()));
        }
        else {
            newShare.setAccessMode(getLowestLevel(mItemInfo.permission, FileAccessMode.lookupKey(maxPermissions.maxPermission.toString())));
        }
        // Only external invitees get a protection level; other types keep whatever the new Share
        // holds by default.
        if (collaborator.getType() == CollaboratorType.EXTERNAL) {
            if (maxPermissions == null) {
                newShare.setProtectionLevel(ProtectionLevel.lookupKey(invitationSettings.defaultProtectionLevels.toString()));
            }
            else {
                newShare.setProtectionLevel(ProtectionLevel.lookupKey(maxPermissions.defaultProtectionLevels.toString()));
            }
        }
        // A positive duration sets expiration to now plus that many days, for example 30 gives a
        // date 30 days ahead; zero or less leaves no expiration.
        if (invitationSettings.shareMaxValidityDuration > 0)
        {
            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            c.add(Calendar.DATE, invitationSettings.shareMaxValidityDuration);
            newShare.setExpiration(c.getTime());
        }
        newShare.setInvitee(collaborator);
        newShare.setIsDirectory(mItemInfo.isFolder);

        return newShare;
    }

    /**
     * Both permissions are mapped onto the same 0 to 3 scale; on a tie a's score is converted
     * back, which yields the same mode as b.
     */
    private FileAccessMode getLowestLevel(ItemInfo.Permission a, FileAccessMode b) {
        int aScore = getItemInfoPermissionScore(a);
        int bScore = getFileAccessModeScore(b);

        return aScore <= bScore ? intToFileAccessMode(aScore) : b;
    }

    /**
     * Orders access modes from NONE (0) to READWRITE (3) so they can be compared with ItemInfo
     * permissions; any value not listed scores 0.
     */
    private int getFileAccessModeScore(FileAccessMode accessMode) {
        int ret = 0;
        switch (accessMode) {
            case NONE:
                ret = 0;
                break;
            case PREVIEWONLY:
                ret = 1;
                break;
            case READONLY:
                ret = 2;
                break;
            case READWRITE:
                ret = 3;
                break;
        }

        return ret;
    }

    /**
     * Same scale as getFileAccessModeScore, so an ItemInfo permission and a FileAccessMode with
     * the same meaning score equally.
     */
    private int getItemInfoPermissionScore(ItemInfo.Permission permission) {
        int ret = 0;
        switch (permission) {
            case None:
                ret = 0;
                break;
            case PreviewOnly:
                ret = 1;
                break;
            case ReadOnly:
                ret = 2;
                break;
            case ReadWrite:
                ret = 3;
                break;
        }

        return ret;
    }

    /**
     * Inverse of the scoring methods; a value outside 0 to 3 keeps the READWRITE default.
     */
    private FileAccessMode intToFileAccessMode(int value) {
        FileAccessMode ret = FileAccessMode.READWRITE;
        switch (value) {
            case 0:
                ret = FileAccessMode.NONE;
                break;
            case 1:
                ret = FileAccessMode.PREVIEWONLY;
                break;
            case 2:
                ret = FileAccessMode.READONLY;
                break;
            case 3:
                ret = FileAccessMode.READWRITE;
                break;
        }

        return ret;
    }

    /**
     * On failure only the progress bar is hidden; no error is shown.
     */
    private class openCollaborationViewResponseHandler implements UseCaseRunner.ResponseHandler<ShowSharedWith.Response> {
        @Override
        public void handleResponse(ShowSharedWith.Response response) {
            ListSharesResult info = response.info;
            if (mViewHandler.get() != null) {
                mViewHandler.get().showSharedWith(info);
                mViewHandler.get().hideProgressBar();
            }
        }

        @Override
        public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {
            if (mViewHandler.get() != null) {
                mViewHandler.get().hideProgressBar();
            }
        }
    }

    private class searchCollaboratorResponseHandler implements UseCaseRunner.ResponseHandler<SearchCollaborator.Response> {
        @Override
        public void handleResponse(SearchCollaborator.Response response) {
            // ignore responses for search terms that are no longer current
            if (mLastSearchTerm.equals(response.searchTerm)) {
                if (mViewHandler.get() != null) {
                    // An empty term means only frequently used collaborators are shown, and
                    // hasMore is suppressed for that list.
                    boolean showOnlyRecent = response.searchTerm.isEmpty();
                    List<Collaborator> collaborators;
                    if (showOnlyRecent) {
                        collaborators = new ArrayList<>();
                        for (Collaborator collaborator : response.collaborators) {
                            if (collaborator.isFrequentlyUsed()) {
                                collaborators.add(collaborator);
                            }
                        }
                    }
                    else {
                        collaborators = response.collaborators;
                    }
                    mViewHandler.get().hideProgressBar();
                    if (collaborators.size() > 0) {
                        mViewHandler.get().showSearchCollaboratorsResults(collaborators, response.hasMore && !showOnlyRecent);
                    }
                    else if (isValidEmailAddress(mLastSearchTerm)) {
                        mViewHandler.get().showAddExternalByEmail(mLastSearchTerm);
                    }
                    else {
                        mViewHandler.get().showNoMatchSearchResults();
                    }
                }
            }
        }

        private boolean isValidEmailAddress(String searchTerm) {
            return searchTerm.matches("\\S+@\\S+\\.\\S+");
        }

        @Override
        public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {
            if (mViewHandler.get() != null) {
                mViewHandler.get().hideProgressBar();
            }
        }
    }

    private class saveCollaborationHandler implements UseCaseRunner.ResponseHandler<SaveCollaboration.Response> {
        @Override
        public void handleResponse(SaveCollaboration.Response response) {
            if (mViewHandler.get() != null) {
                // A successful save closes the screen, and a completion toast follows only when
                // the response carries shares and a positive newly added count.
                mViewHandler.get().doExit();
                mViewHandler.get().hideProgressDialog();
                if (response.info != null && response.info.getShares() != null && response.newlyAddedCount > 0) {
                    if (response.newlyAddedCount == 1) {
                        mViewHandler.get().showCompletedToast(response.newlyAddedCount, response.newlyAddedName);
                    }
                    else if (response.newlyAddedCount != 0) {
                        mViewHandler.get().showCompletedToast(response.newlyAddedCount, "");
                    }
                }
            }
        }

        @Override
        public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {
            // A failed save shows the error and still closes the screen, so unsaved edits are not
            // kept.
            if (mViewHandler.get() != null) {
                mViewHandler.get().showErrorToast(errorCode, errorData);
                mViewHandler.get().doExit();
                mViewHandler.get().hideProgressDialog();
            }
        }
    }

    private class resendCollaborationHandler implements UseCaseRunner.ResponseHandler<ResendCollaboration.Response> {
        @Override
        public void handleResponse(ResendCollaboration.Response response) {
            // A successful resend only closes the progress dialog, while a failure closes the
            // screen.
            if (mViewHandler.get() != null) {
                mViewHandler.get().hideProgressDialog();
            }
        }

        @Override
        public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {
            if (mViewHandler.get() != null) {
                mViewHandler.get().doExit();
                mViewHandler.get().hideProgressDialog();
            }
        }
    }

    private class verifyCollaboratorHandler implements UseCaseRunner.ResponseHandler<VerifyCollaborator.Response> {
        @Override
        public void handleResponse(VerifyCollaborator.Response response) {
            if (mViewHandler.get() != null) {
                mViewHandler.get().hideProgressBar();
            }
            // Permission None means policy forbids inviting this person, so a toast is shown
            // instead of adding a share; any other value goes to addNewCollaborator, which caps
            // the access mode by the item's own permission.
            if (ItemInfo.Permission.None == response.maxPermission) {
                if (mViewHandler.get() != null) {
                    mViewHandler.get().showOurPolicyDontAllowToast();
                }
            }
            else {
                addNewCollaborator(response.invitee, response);
            }
        }

        @Override
        public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {
            if (mViewHandler.get() != null) {
                mViewHandler.get().hideProgressBar();
            }
        }
    }
}
