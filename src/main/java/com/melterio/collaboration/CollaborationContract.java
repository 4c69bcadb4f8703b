/*
 * Declares the two halves of the collaboration screen's split between presenter and view.
 * UserActionListener takes user events, such as saving, removing, searching and switching options,
 * and ViewHandler takes display commands back: progress, toasts, confirmations, search results and
 * list updates. The listener reaches the view through a WeakReference set with setViewHandler.
 */
package com.melterio.collaboration;

import com.melterio.UseCases.collaboration.models.CollaborationSearchType;
import com.melterio.UseCases.collaboration.models.Collaborator;
import com.melterio.UseCases.collaboration.models.ListSharesResult;
import com.melterio.UseCases.collaboration.models.Share;
import com.melterio.basic.EpicException;

import java.lang.ref.WeakReference;
import java.util.List;

public class CollaborationContract{


    public interface UserActionListener {

        /**
         * Holding the view weakly lets it be garbage-collected while the listener lives on, so
         * every call through it has to cope with a cleared reference.
         */
        void setViewHandler(WeakReference<ViewHandler> viewHandler);
        void openCollaborationView(String path);
        /**
         * Receives the saved listing and the newly added shares as two separate arguments,
         * matching the adapter's two lists.
         */
        void onSaveCollaboration(ListSharesResult listSharesResult, List<Share> mNewlyAddedCollaboratorShares);
        void onRemoveAllClick();
        void onEditCollaboratorItemClick(Share share, Collaborator owner, boolean isNewlyAdded);
        void onAddByEmailClick(String email);
        void setItemWasChanged();
        void onRemoveCollaborator(Collaborator removedCollaborator);
        void onRemoveAllConfirmed();
        void onRemoveCollaboratorConfirmed(Collaborator removedCollaborator);
        void onResendCollaboration(Share newShare);
        void onSearchCollaboratorItemClick(Collaborator collaborator);
        /**
         * The id is one of the adapter's ITEM_TYPE_*_OPTION constants, the same values the
         * adapter's own onSharingOptionSwitchChanged switches on.
         */
        void onSharingOptionSwitchChanged(int sharingOptionSwitchId , boolean status);
        void onBackClicked();
        void onExitConfirmed();
        void onSearchTextChanged(String text, CollaborationSearchType searchType, String callbackTag);
        void dummySearchClicked();
    }


    public interface ViewHandler {

        void showProgressBar();
        void hideProgressBar();
        void hideProgressDialog();
        void showErrorToast(EpicException.EpicErrorCode epicErrorCode, final String toastText);
        void showErrorToast(final String toastText);
        void showCompletedToast(final int toastText, String emailAddress);
        void showSharedWith(ListSharesResult listSharesResult);

        void removeAll();

        void showExitConfirmation();

        /**
         * Uses the same option ids as the listener's onSharingOptionSwitchChanged.
         */
        void setSharingOption(int sharingOptionSwitchId , boolean status);

        void doExit();

        void showConfirmRemoveAll();

        void showConfirmRemoveCollaborator(Collaborator removedCollaborator);

        void showResendProgress();

        void removeCollaborator(Collaborator removedCollaborator);

        void enterSearchMode();

        /**
         * The isDummy flag lets the view tell the placeholder search row's results apart from a
         * real search.
         */
        void showSearchCollaboratorsResults(List<Collaborator> results, boolean isDummy);

        void showNoMatchSearchResults();

        void exitFromSearchMode();

        void showAddExternalByEmail(String email);

        void cleanSearchResults();

        void enableTheSendButton();

        void showSavingProgress();

        void showOurPolicyDontAllowToast();

        void openCollaborationEdit(Share existShare, Collaborator owner, boolean isNewlyAdded);

        void showNewlyAddedCollaborator(Share newShare);
    }



}
