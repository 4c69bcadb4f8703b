/*
 * Feeds a RecyclerView with collaborator search results and, when the flag is set, one extra "too
 * many results" message row at the end. The caller supplies the list through setViewModelInfo and
 * the flag through setGotTooManyResults. getItemCount, getItemViewType and onBindViewHolder all
 * read these two fields, which places the message row at the index equal to the list size.
 * onCreateViewHolder inflates one layout per view type, and result rows receive the shared
 * UserActionListener so their taps reach it.
 */
package com.melterio.collaboration;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cloudboxshare.R;
import com.melterio.UseCases.collaboration.models.Collaborator;
import com.melterio.basic.Mapper;
import com.melterio.collaboration.ViewHolders.CollaboratorsSearchMsgHolder;
import com.melterio.collaboration.ViewHolders.SearchCollaboratorViewHolder;

import java.util.List;

public class SearchCollaboratorsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    //Msg "too many search results" - show once, in the end of the list.
    private boolean mGotTooManyResults = false;

    /**
     * Null until setViewModelInfo runs; getItemCount reports 0 rows while it is null, whatever the
     * flag says.
     */
    private List<Collaborator> mListCollaborators;

    private CollaborationContract.UserActionListener mCollaborationControl;

    private Mapper mMapper;

    // view types
    private static final int SEARCH_RESULT_TYPE = 0;
    /**
     * Values returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; the two switches must stay in step.
     */
    private static final int TOO_MANY_MSG_TYPE = 1;

    public SearchCollaboratorsAdapter(Mapper mapper,
                                      CollaborationContract.UserActionListener collaborationControl) {
        super();
        mMapper = mapper;
        mCollaborationControl = collaborationControl;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder = null;

        View itemView;

        switch (viewType) {
            case SEARCH_RESULT_TYPE:
                itemView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.collaborator_row, parent, false);

                // Result rows get the listener so a tap on a row reports that collaborator.
                viewHolder = new SearchCollaboratorViewHolder(parent.getContext(), itemView, mCollaborationControl);
                break;

            case TOO_MANY_MSG_TYPE:
                itemView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.collaboration_too_many_msg, parent, false);

                viewHolder = new CollaboratorsSearchMsgHolder(parent.getContext(), itemView);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case SEARCH_RESULT_TYPE:
                // Result positions run from 0 to size minus 1, so the position indexes the list
                // directly.
                Collaborator invitee = mListCollaborators.get(position);
                ((SearchCollaboratorViewHolder) holder).setCollaborator(invitee);
                break;

            case TOO_MANY_MSG_TYPE:
                ((CollaboratorsSearchMsgHolder) holder).setMsgVisibility(true);
            break;
        }
    }

    @Override
    public int getItemCount() {


        // Adds one row for the message when the flag is set. For example, 5 collaborators with the
        // flag give 6 rows, and position 5 is the message.
        return ((mListCollaborators != null) ? mListCollaborators.size() +
                       ((mGotTooManyResults)? 1 : 0) : 0);

    }

    public void setViewModelInfo(List<Collaborator> listCollaborators) {

        mListCollaborators = listCollaborators;


    }

    public void setGotTooManyResults(boolean gotTooManyResults)
    {
        mGotTooManyResults = gotTooManyResults;
    }

    @Override
    public int getItemViewType(int position) {

        // Only the position right after the last result is the message; all earlier positions are
        // results.
        if (mGotTooManyResults && (position == mListCollaborators.size())
                )
        {
            return TOO_MANY_MSG_TYPE;
        }
        else
        {
            return SEARCH_RESULT_TYPE;
        }
    }



}
