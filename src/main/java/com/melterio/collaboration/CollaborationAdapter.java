/*
 * Turns one item's share listing, plus shares the user has added locally but not yet saved, into a
 * flat list of typed rows for a RecyclerView. Every change (setViewModelInfo, addNewCollaborator,
 * removeCollaborator, removeAll) rebuilds the whole row list through updateCollaborationViewsList;
 * getItemViewType reads each row's type, onCreateViewHolder picks the layout and holder for it,
 * and onBindViewHolder casts the row's payload to the type that row carries. setViewModelInfo has
 * to run before rows are created or changed, since those paths read the stored ListSharesResult.
 * The rebuild never notifies the RecyclerView, so a caller that changes the data has to refresh
 * the view afterwards.
 */
package com.melterio.collaboration;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cloudboxshare.R;
import com.melterio.UseCases.collaboration.models.Collaborator;
import com.melterio.UseCases.collaboration.models.ListSharesResult;
import com.melterio.UseCases.collaboration.models.Share;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.Mapper;
import com.melterio.collaboration.ViewHolders.CollaborationExtraDetailsViewHolder;
import com.melterio.collaboration.ViewHolders.CollaborationRemoveAllViewHolder;
import com.melterio.collaboration.ViewHolders.CollaborationSharingOptionViewHolder;
import com.melterio.collaboration.ViewHolders.CollaboratorViewHolder;
import com.melterio.collaboration.ViewHolders.CollaboratorsListHeaderViewHolder;
import com.melterio.collaboration.ViewHolders.OwnerViewHolder;
import com.melterio.pluginsInterfaces.Session;
import com.melterio.pluginsInterfaces.UserParamsStorage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CollaborationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{


    /**
     * View type ids, 0 to 12, all distinct. The sharing-option ids are passed to
     * CollaborationSharingOptionViewHolder as its viewType, and onSharingOptionSwitchChanged
     * switches on the same values to tell which setting changed.
     */
    public static final int ITEM_TYPE_DUMMY_SEARCH                      = 12;
    private static final int ITEM_TYPE_HEADER                           = 0;
    private static final int ITEM_TYPE_OWNER                            = 1;
    private static final int ITEM_TYPE_COLLABORATOR                     = 2;
    private static final int ITEM_TYPE_NEWLY_ADDED_HEADER               = 3;
    private static final int ITEM_TYPE_NEWLY_ADDED_COLLABORATOR         = 4;
    private static final int ITEM_TYPE_REMOVE_ALL_BUTTON                = 5;
    public static final int ITEM_TYPE_TEAM_PROJECT_OPTION               = 6;
    public static final int ITEM_TYPE_ALLOW_RESHARE_OPTION              = 7;
    public static final int ITEM_TYPE_ALLOW_SYNC_OPTION                 = 8;
    public static final int ITEM_TYPE_NO_SYNC_OPTION                    = 9;
    public static final int ITEM_TYPE_WIN_ACL_OPTION                    = 10;
    public static final int ITEM_TYPE_WIN_ACL_DETAILS_OPTION            = 11;


    private Mapper mMapper;
    /**
     * Adapter position equals index in this list; each rebuild replaces it with a new list instead
     * of editing it in place.
     */
    private List<CollaborationViewItem> mCollaborationViewsList = new ArrayList<>();
    private CollaborationContract.UserActionListener mCollaborationControl;
    private Context mContext;
    /**
     * Null until setViewModelInfo is called; the rebuild and holder creation dereference it
     * without checks.
     */
    private ListSharesResult mListSharesResult;
    /**
     * Kept apart from the listing's own shares so they get their own section, and so the save
     * callback can receive them separately.
     */
    private List<Share> mNewlyAddedCollaboratorShares;
    private ItemInfo mItemInfo;


    CollaborationAdapter(Mapper mapper, CollaborationContract.UserActionListener collaborationControl, Context context,
                         ItemInfo itemInfo){
        mMapper = mapper;
        mCollaborationViewsList = new ArrayList<>();
        mContext = context;
        mNewlyAddedCollaboratorShares = new ArrayList<>();
        mCollaborationControl = collaborationControl;
        mItemInfo = itemInfo;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Stays null for a view type that no case handles.
        RecyclerView.ViewHolder holder = null;
        View row;
        switch (viewType){
            case ITEM_TYPE_HEADER:
            case ITEM_TYPE_NEWLY_ADDED_HEADER:
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.collaboration_list_heder_row, parent, false);
                holder = new CollaboratorsListHeaderViewHolder(parent.getContext(),row);
                break;
            case ITEM_TYPE_OWNER:
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.collaborator_row, parent, false);
                holder = new OwnerViewHolder(parent.getContext(), row);
                break;
            case ITEM_TYPE_COLLABORATOR:
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.collaborator_row, parent, false);
                // The trailing boolean marks the holder as existing (false) or newly added (true);
                // the owner is passed along for the edit callback.
                holder = new CollaboratorViewHolder(parent.getContext(), row, mCollaborationControl,
                        mListSharesResult.getOwner(), mMapper, false, isAdmin());
                break;
            case ITEM_TYPE_NEWLY_ADDED_COLLABORATOR:
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.collaborator_row, parent, false);
                holder = new CollaboratorViewHolder(parent.getContext(), row, mCollaborationControl,
                        mListSharesResult.getOwner(), mMapper, true, isAdmin());
                break;
            case ITEM_TYPE_REMOVE_ALL_BUTTON:
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.collaboration_remove_all, parent, false);
                holder = new CollaborationRemoveAllViewHolder(row, mCollaborationControl);
                break;
            case ITEM_TYPE_TEAM_PROJECT_OPTION:
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.collaboration_sharing_option_row, parent, false);
                // The switch's starting state is read from mListSharesResult when the holder is
                // created, not on bind.
                holder = new CollaborationSharingOptionViewHolder(parent.getContext(), row,
                        mCollaborationControl, mListSharesResult.isTeamProject(),
                        mItemInfo, viewType, isAdmin());
                break;
            case ITEM_TYPE_ALLOW_RESHARE_OPTION:
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.collaboration_sharing_option_row, parent, false);
                holder = new CollaborationSharingOptionViewHolder(parent.getContext(), row,
                        mCollaborationControl, mListSharesResult.isAllowReshare(),
                        mItemInfo, viewType, isAdmin());
                break;
            case ITEM_TYPE_ALLOW_SYNC_OPTION:
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.collaboration_sharing_option_row, parent, false);
                holder = new CollaborationSharingOptionViewHolder(parent.getContext(), row,
                        mCollaborationControl, mListSharesResult.isShouldSync(),
                        mItemInfo, viewType, isAdmin());
                break;
            case ITEM_TYPE_NO_SYNC_OPTION:
                // Static detail rows get no data in onBindViewHolder; their text depends only on
                // viewType.
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.collaboration_sharing_option_extra_details, parent, false);
                holder = new CollaborationExtraDetailsViewHolder(parent.getContext(), row, viewType);
                break;
            case ITEM_TYPE_WIN_ACL_OPTION:
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.collaboration_sharing_option_header_row, parent, false);
                holder = new CollaborationSharingOptionViewHolder(parent.getContext(), row,
                        mCollaborationControl, mListSharesResult.isEnableSyncWinNtExtendedAttributes(),
                        mItemInfo, viewType, isAdmin());
                break;
            case ITEM_TYPE_WIN_ACL_DETAILS_OPTION:
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.collaboration_sharing_option_extra_details, parent, false);
                holder = new CollaborationExtraDetailsViewHolder(parent.getContext(), row, viewType);
                break;
            case ITEM_TYPE_DUMMY_SEARCH:
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.collaboration_list_search_row, parent, false);
                // The search row reuses the header holder; a tap on its text field goes to the
                // listener's dummySearchClicked instead of accepting input here.
                CollaboratorsListHeaderViewHolder dummySearch = new CollaboratorsListHeaderViewHolder(parent.getContext(),row);
                setSearchClickListener(dummySearch);
                holder = dummySearch;
                break;
        }

        return holder;
    }



    private void setSearchClickListener(CollaboratorsListHeaderViewHolder dummySearch) {
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCollaborationControl.dummySearchClicked();
            }
        };
        dummySearch.setEditTextListener(listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only owner, collaborator and header rows get per-position data; option, detail, search
        // and remove-all rows are complete once created.
        switch (getItemViewType(position)){
            case ITEM_TYPE_OWNER:
                ((OwnerViewHolder)holder).setOwner((Collaborator)mCollaborationViewsList.get(position).mObject);
                break;
            case ITEM_TYPE_COLLABORATOR:
            case ITEM_TYPE_NEWLY_ADDED_COLLABORATOR:
                Share itemShare = (Share)mCollaborationViewsList.get(position).mObject;
                ((CollaboratorViewHolder)holder).setCollaborator(itemShare);
                break;
            case ITEM_TYPE_HEADER:
            case ITEM_TYPE_NEWLY_ADDED_HEADER:
                ((CollaboratorsListHeaderViewHolder)holder).setHeader((String)mCollaborationViewsList.get(position).mObject);
                break;
        }
    }



    @Override
    public int getItemCount() {
        return mCollaborationViewsList.size();
    }



    /**
     * Stores the listing and rebuilds the rows; locally added shares survive, so a reload keeps
     * them in their own section.
     */
    void setViewModelInfo(ListSharesResult listSharesResult) {
        mListSharesResult = listSharesResult;
        updateCollaborationViewsList();
    }


    /**
     * Builds rows in a fixed order: search row, newly-added header and shares, "shared with"
     * header, owner, existing shares, options header and options, remove-all. For example, with
     * one added share, two existing shares, only the team-project option enabled and the current
     * user as owner, that gives 10 rows: search, header, new, header, owner, share, share, header,
     * team option, remove-all.
     */
    private void updateCollaborationViewsList() {

        // A null list and an empty list both count as having nothing.
        boolean haveNewlyAdded = mNewlyAddedCollaboratorShares != null && mNewlyAddedCollaboratorShares.size() > 0;
        boolean haveSharedWith = mListSharesResult != null && mListSharesResult.getShares() != null
                && mListSharesResult.getShares().size() > 0;

        // Must stay in step with the per-option conditions below, or an empty options header
        // appears.
        boolean haveSharingOptions =
                mListSharesResult.isCanModifyTeamProject() ||
                        mListSharesResult.isShowAllowReshare() ||
                        mListSharesResult.isCanModifyShouldSync() ||
                        mItemInfo.isFolder ||
                        mListSharesResult.getCanModifyWinAcl() ||
                        (mListSharesResult.isEnableSyncWinNtExtendedAttributes() && !isAdmin());

        // One shared placeholder payload for rows that carry no data; binding never reads it.
        Object dummyObject = new Object();

        mCollaborationViewsList = new ArrayList<>();
        mCollaborationViewsList.add(new CollaborationViewItem(ITEM_TYPE_DUMMY_SEARCH, mContext.getString(R.string.newly_added)));

        if (haveNewlyAdded){

            // The newly-added section is titled with a plain ITEM_TYPE_HEADER row, the same type
            // as the other section headers.
            mCollaborationViewsList.add(new CollaborationViewItem(ITEM_TYPE_HEADER, mContext.getString(R.string.newly_added)));
            for (Share share: mNewlyAddedCollaboratorShares){
                mCollaborationViewsList.add(new CollaborationViewItem(ITEM_TYPE_NEWLY_ADDED_COLLABORATOR,share));
            }

        }

        mCollaborationViewsList.add(new CollaborationViewItem(ITEM_TYPE_HEADER, mContext.getString(R.string.shared_with)));
        // The owner row appears even when nobody else has access.
        mCollaborationViewsList.add(new CollaborationViewItem(ITEM_TYPE_OWNER , mListSharesResult.getOwner()));

        if (haveSharedWith){

            for (Share share: mListSharesResult.getShares()){
                mCollaborationViewsList.add(new CollaborationViewItem(ITEM_TYPE_COLLABORATOR,share));
            }
        }

        if (haveSharingOptions) {

            mCollaborationViewsList.add(new CollaborationViewItem(ITEM_TYPE_HEADER, mContext.getString(R.string.sharing_options)));
            if (mListSharesResult.isCanModifyTeamProject()){
                mCollaborationViewsList.add(new CollaborationViewItem(ITEM_TYPE_TEAM_PROJECT_OPTION, dummyObject));
            }
            if (mListSharesResult.isShowAllowReshare()) {
                mCollaborationViewsList.add(new CollaborationViewItem(ITEM_TYPE_ALLOW_RESHARE_OPTION, dummyObject));
            }
            if (mListSharesResult.isCanModifyShouldSync()) {
                // The sync setting is either an editable switch or, for a folder without that
                // right, a static no-sync details row, never both.
                mCollaborationViewsList.add(new CollaborationViewItem(ITEM_TYPE_ALLOW_SYNC_OPTION, dummyObject));
            }else if (mItemInfo.isFolder){
                mCollaborationViewsList.add(new CollaborationViewItem(ITEM_TYPE_NO_SYNC_OPTION, dummyObject));
            }
            // The WIN ACL switch appears when the user may change it, or when extended attributes
            // are on for a non-admin; only the second case also adds the details row below it.
            if (mListSharesResult.getCanModifyWinAcl() || (mListSharesResult.isEnableSyncWinNtExtendedAttributes() && !isAdmin())) {
                mCollaborationViewsList.add(new CollaborationViewItem(ITEM_TYPE_WIN_ACL_OPTION, dummyObject));
            }
            if (mListSharesResult.isEnableSyncWinNtExtendedAttributes() && !isAdmin()) {
                mCollaborationViewsList.add(new CollaborationViewItem(ITEM_TYPE_WIN_ACL_DETAILS_OPTION, dummyObject));

            }
        }



        // Remove-all shows only to the owner, and only while at least one share, saved or newly
        // added, exists.
        if (iAmTheOwner() && (haveSharedWith || haveNewlyAdded)) {
            mCollaborationViewsList.add(new CollaborationViewItem(ITEM_TYPE_REMOVE_ALL_BUTTON, dummyObject));
        }


    }

    @Override
    public int getItemViewType(int position){
        return mCollaborationViewsList.get(position).mType;
    }

    /**
     * Empties the listing's share list in place, so the object from getListShare reflects the
     * removal too.
     */
    void removeAll() {
        mNewlyAddedCollaboratorShares.clear();
        if(null != mListSharesResult){
            mListSharesResult.getShares().clear();
        }
        updateCollaborationViewsList();
    }

    /**
     * Looks in newly added shares first, then existing ones, and removes only the first match.
     * Returning right after the removal keeps the for-each loop from going on over a list that has
     * just changed, which would throw ConcurrentModificationException.
     */
    void removeCollaborator(Collaborator collaborator) {
        for (Share currShare :mNewlyAddedCollaboratorShares){
            if (matchCollaborator(collaborator , currShare.getInvitee())){
                mNewlyAddedCollaboratorShares.remove(currShare);
                updateCollaborationViewsList();
                return;
            }
        }

        for (Share currShare :mListSharesResult.getShares() ){
            if (matchCollaborator(collaborator , currShare.getInvitee())){
                mListSharesResult.getShares().remove(currShare);
                updateCollaborationViewsList();
                return;
            }
        }
    }

    /**
     * Changes only the model; the rows are not rebuilt, so which options show stays the same. Ids
     * other than the four switch types are ignored.
     */
    void onSharingOptionSwitchChanged(int sharingOption, boolean status) {
        switch (sharingOption){
            case ITEM_TYPE_TEAM_PROJECT_OPTION:
                mListSharesResult.setTeamProject(status);
                break;
            case ITEM_TYPE_ALLOW_RESHARE_OPTION:
                mListSharesResult.setAllowReshare(status);
                break;
            case ITEM_TYPE_ALLOW_SYNC_OPTION:
                mListSharesResult.setShouldSync(status);
                break;
            case ITEM_TYPE_WIN_ACL_OPTION:
                mListSharesResult.setEnableSyncWinNtExtendedAttributes(status);
                break;
        }
    }


    /**
     * A share whose invitee matches anyone already listed, newly added or existing, by name or by
     * email is dropped silently.
     */
    void addNewCollaborator(Share newShare) {

        for (Share currShare : mNewlyAddedCollaboratorShares) {
            if (matchCollaborator(newShare.getInvitee(),currShare.getInvitee())) {
                return;
            }
        }

        if (mListSharesResult != null) {
            for (Share currShare : mListSharesResult.getShares()) {
                if (matchCollaborator(newShare.getInvitee(),currShare.getInvitee())) { // if the share is already added
                    return;
                }
            }
        }

        mNewlyAddedCollaboratorShares.add(newShare);
        updateCollaborationViewsList();
    }

    /**
     * Two collaborators match when both names are non-null and equal, or both emails are non-null
     * and equal. For example, names "a" and "b" with the same email match; two null names with
     * different emails do not.
     */
    private boolean matchCollaborator(Collaborator aCollaborator , Collaborator bCollaborator) {
        String aInviteeName = aCollaborator.getName();
        String aInviteeEmail = aCollaborator.getEmail();
        String bInviteeName = bCollaborator.getName();
        String bInviteeEmail = bCollaborator.getEmail();
        return (aInviteeName != null && bInviteeName != null && aInviteeName.equals(bInviteeName)) ||
                (aInviteeEmail != null && bInviteeEmail != null && aInviteeEmail.equals(bInviteeEmail));
    }


    /**
     * Returns the live object, so the caller sees later edits and can mutate it.
     */
    ListSharesResult getListShare() {
        return mListSharesResult;
    }


    /**
     * Returns the live list, not a copy.
     */
    List<Share> getNewlyAddedCollaboratorShares() {
        return mNewlyAddedCollaboratorShares;
    }


    /**
     * One row: its view type plus the payload its holder needs (a String, Collaborator, Share or
     * placeholder).
     */
    private static class CollaborationViewItem{

        Object mObject;
        int mType;

        CollaborationViewItem(int type, Object object) {
            mObject = object;
            mType = type;
        }

    }

    /**
     * Compares the stored username with the owner's name using case-sensitive equals; false while
     * no listing is loaded.
     */
    private boolean iAmTheOwner() {

        boolean iAmTheOwner = false;

        if (mListSharesResult != null) {

            Collaborator owner = mListSharesResult.getOwner();
            UserParamsStorage userParamsStorage = (UserParamsStorage)mMapper.getValueForKey(UserParamsStorage.class);
            String myUsername = userParamsStorage.getUsername();
            if (myUsername.equals(owner.getName())) {
                iAmTheOwner = true;
            }
        }

        return iAmTheOwner;
    }

    /**
     * Converts the stored role string with UserRole.valueOf; exactly the two admin roles count.
     * The result is passed to collaborator and option holders and changes which WIN ACL rows are
     * built.
     */
    private boolean isAdmin() {

        boolean isAdmin = false;

        UserParamsStorage userParamsStorage = (UserParamsStorage)mMapper.getValueForKey(UserParamsStorage.class);
        Session.UserRole userRole = Session.UserRole.valueOf(userParamsStorage.getUserRole());

        if (userRole.equals(Session.UserRole.ReadOnlyAdmin) || userRole.equals(Session.UserRole.ReadWriteAdmin)) {
            isAdmin = true;
        }

        return isAdmin;
    }
}
