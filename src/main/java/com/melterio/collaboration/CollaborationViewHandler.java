/*
 * Turns presenter calls from the collaboration screen into UI changes: it refreshes the
 * shared-with and search adapters, switches progress indicators, shows confirmation dialogs and
 * forwards navigation, toasts and server errors to CollaborationActivity. Every change to an
 * adapter's data is followed by notifyDataSetChanged so the list redraws. A single ProgressDialog
 * instance serves both the saving and the resend progress.
 */
package com.melterio.collaboration;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.cloudboxshare.R;
import com.melterio.UseCases.collaboration.models.Collaborator;
import com.melterio.UseCases.collaboration.models.ListSharesResult;
import com.melterio.UseCases.collaboration.models.Share;
import com.melterio.basic.EpicException;
import com.melterio.views.ConfirmExitWithoutSaveDialog;
import com.melterio.views.ConfirmRemoveAllCollaboratorsDialog;
import com.melterio.views.ConfirmRemoveCollaboratorDialog;
import com.melterio.views.ProgressDialog;

import java.util.ArrayList;
import java.util.List;

public class CollaborationViewHandler implements CollaborationContract.ViewHandler{

    private CollaborationActivity mParentActivity;
    private CollaborationAdapter mCollaborationAdapter;
    private SearchCollaboratorsAdapter mSearchAdapter;
    private ProgressDialog mProgressDialog;
    private ProgressBar mProgressBar;
    private String mItemName;

    /**
     * The progress dialog is created once here and reused; each show call replaces its arguments
     * to set the title.
     */
    public CollaborationViewHandler(CollaborationActivity parentActivity, CollaborationAdapter collaborationAdapter, SearchCollaboratorsAdapter searchAdapter, ProgressBar progressBar, String itemName) {
        mParentActivity = parentActivity;
        mCollaborationAdapter = collaborationAdapter;
        mSearchAdapter = searchAdapter;
        mProgressBar = progressBar;
        mProgressDialog = new ProgressDialog();
        mItemName = itemName;
    }

    public void enterSearchMode() {
        mParentActivity.enterSearchMode(false);
    }

    public void exitFromSearchMode() {
        mParentActivity.exitFromSearchMode();
    }

    public void enableTheSendButton() {
        mParentActivity.enableTheSendButton();
    }

    public void showSharedWith(ListSharesResult info) {
        mCollaborationAdapter.setViewModelInfo(info);
        mCollaborationAdapter.notifyDataSetChanged();
    }

    /**
     * The title is passed under "PROGRESS_DIALOG_TITLE", the key the dialog reads back, and the
     * dialog is tagged with its class name.
     */
    public void showSavingProgress() {
        Bundle args = new Bundle();
        args.putString("PROGRESS_DIALOG_TITLE", mParentActivity.getString(R.string.saving_progress));
        mProgressDialog.setArguments(args);
        mProgressDialog.show(mParentActivity.getFragmentManager(), ProgressDialog.class.getName());
    }

    public void showResendProgress() {
        Bundle args = new Bundle();
        args.putString("PROGRESS_DIALOG_TITLE", mParentActivity.getString(R.string.sending_progress));
        mProgressDialog.setArguments(args);
        mProgressDialog.show(mParentActivity.getFragmentManager(), ProgressDialog.class.getName());
    }

    public void hideProgressDialog() {
        mProgressDialog.dismiss();
    }

    public void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * An empty name selects the count message, for example number 3 fills the count string with 3;
     * otherwise the name fills the single-invitee string. A null name throws NullPointerException
     * at isEmpty.
     */
    public void showCompletedToast(int number, String name){
        String toastMsg;

        if (name.isEmpty()) {
            toastMsg = String.format(mParentActivity.getString(R.string.invitationSentToXCollaborators), number);
        } else {
            toastMsg = String.format(mParentActivity.getString(R.string.invitationSentToName), name);
        }

        mParentActivity.showToastMessage(toastMsg);
    }

    public void showErrorToast(String msg)
    {
        mParentActivity.showToastMessage(msg);
    }

    /**
     * Unlike the text overload, a server error code is passed to the activity's
     * handleServerException instead of being shown directly.
     */
    public void showErrorToast(EpicException.EpicErrorCode errorCode, String errorData)
    {
        mParentActivity.handleServerException(errorCode, errorData);
    }

    public void showOurPolicyDontAllowToast() {
        String toastMsg = String.format(mParentActivity.getString(R.string.ourPolicyDoensNotAllow));
        mParentActivity.showToastMessage(toastMsg);
    }

    /**
     * The new share is added to the adapter before the activity switches to the shared-with list,
     * so the list already contains it when shown.
     */
    public void showNewlyAddedCollaborator(Share newShare) {
        mCollaborationAdapter.addNewCollaborator(newShare);
        mCollaborationAdapter.notifyDataSetChanged();
        mParentActivity.showSharedWith();
    }

    public void openCollaborationEdit(Share share, Collaborator owner, boolean newlyAdded) {
        mParentActivity.openCollaborationEdit(share, owner, newlyAdded);
    }

    /**
     * Removes the collaborator from the list, then calls the activity's onBackPressed.
     */
    public void removeCollaborator(Collaborator collaborator) {
        mCollaborationAdapter.removeCollaborator(collaborator);
        mCollaborationAdapter.notifyDataSetChanged();
        mParentActivity.onBackPressed();
    }

    /**
     * Only shows the confirmation dialog; the removal itself happens later through
     * removeCollaborator.
     */
    public void showConfirmRemoveCollaborator(Collaborator collaborator) {
        ConfirmRemoveCollaboratorDialog confirmRemoveDialog = new ConfirmRemoveCollaboratorDialog();
        Bundle dialogArguments = ConfirmRemoveCollaboratorDialog.setParams(mParentActivity, collaborator);
        confirmRemoveDialog.setArguments(dialogArguments);
        confirmRemoveDialog.show(mParentActivity.getFragmentManager(), ConfirmRemoveCollaboratorDialog.class.getName());
    }

    public void showConfirmRemoveAll() {
        ConfirmRemoveAllCollaboratorsDialog confirmRemoveDialog = new ConfirmRemoveAllCollaboratorsDialog();
        Bundle dialogArguments = ConfirmRemoveAllCollaboratorsDialog.setParams(mParentActivity, mItemName);
        confirmRemoveDialog.setArguments(dialogArguments);
        confirmRemoveDialog.show(mParentActivity.getFragmentManager(), ConfirmRemoveAllCollaboratorsDialog.class.getName());
    }

    /**
     * Clears every collaborator from the adapter and redraws the list.
     */
    public void removeAll() {

        mCollaborationAdapter.removeAll();
        mCollaborationAdapter.notifyDataSetChanged();
    }

    public void setSharingOption(int switchId, boolean isChecked) {
        mCollaborationAdapter.onSharingOptionSwitchChanged(switchId, isChecked);
    }

    /**
     * The too-many-results flag is set before the data so the adapter has both when it redraws.
     */
    public void showSearchCollaboratorsResults(List<Collaborator> collaborators, boolean hasMore) {
        mSearchAdapter.setGotTooManyResults(hasMore);
        mSearchAdapter.setViewModelInfo(collaborators);
        mSearchAdapter.notifyDataSetChanged();
        mParentActivity.showSharedWith();
    }

    public void showExitConfirmation() {
        ConfirmExitWithoutSaveDialog confirmRemoveDialog = new ConfirmExitWithoutSaveDialog();
        Bundle dialogArguments = ConfirmExitWithoutSaveDialog.setParams(mParentActivity);
        confirmRemoveDialog.setArguments(dialogArguments);
        confirmRemoveDialog.show(mParentActivity.getFragmentManager(), ConfirmExitWithoutSaveDialog.class.getName());
    }

    public void doExit() {
        mParentActivity.doExit();
    }

    public void showAddExternalByEmail(String email) {
        mParentActivity.showAddByEmail();
    }

    public void showNoMatchSearchResults() {
        mParentActivity.showNoMatch();
    }

    /**
     * Resets the search list to empty and clears the too-many-results flag, so an earlier
     * truncated search leaves no indicator behind.
     */
    public void cleanSearchResults() {
        List<Collaborator> emptyList = new ArrayList<>();
        mSearchAdapter.setGotTooManyResults(false);
        mSearchAdapter.setViewModelInfo(emptyList);
        mSearchAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the same configured remove-confirmation dialog as showConfirmRemoveCollaborator but
     * returns it without showing it.
     */
    private ConfirmRemoveCollaboratorDialog initConfirmRemoveCollaboratorDialog(Collaborator collaborator) {
        ConfirmRemoveCollaboratorDialog confirmDeleteDialog = new ConfirmRemoveCollaboratorDialog();
        Bundle dialogArguments = ConfirmRemoveCollaboratorDialog.setParams(mParentActivity, collaborator);
        confirmDeleteDialog.setArguments(dialogArguments);
        return confirmDeleteDialog;
    }
}
