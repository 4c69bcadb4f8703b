/*
 * A row with a single button whose every tap calls the listener's onRemoveAllClick. The row keeps
 * no state beyond the listener and the button.
 */
package com.melterio.collaboration.ViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.cloudboxshare.R;
import com.melterio.collaboration.CollaborationContract;

public class CollaborationRemoveAllViewHolder extends RecyclerView.ViewHolder
		implements View.OnClickListener { 
	
	private CollaborationContract.UserActionListener mCollaborationControl;
	
	private Button mRemoveAllButton; 
	
	public CollaborationRemoveAllViewHolder(View itemView,
			CollaborationContract.UserActionListener cc
			) {
		super(itemView);
		this.mCollaborationControl = cc;
		
		mRemoveAllButton = (Button) itemView.findViewById(R.id.remove_all_collaborator);
		// The holder is its own click listener, so the tap goes straight to onClick below.
		mRemoveAllButton.setOnClickListener(this);
	}
	
    @Override
    public void onClick( View v) {
    	mCollaborationControl.onRemoveAllClick();
    }    
}
