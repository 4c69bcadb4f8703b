/*
 * Shows one fixed line of explanatory text in a list row, chosen by the message type passed to the
 * constructor.
 */
package com.melterio.collaboration.ViewHolders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cloudboxshare.R;
import com.melterio.collaboration.CollaborationAdapter;

public class CollaborationExtraDetailsViewHolder extends RecyclerView.ViewHolder {

	public CollaborationExtraDetailsViewHolder(Context context, View itemView,
			int messageType) {
		super(itemView);
		String msgText;

		// The sync message fills the root folder name into its string template. An unknown type
		// returns early and leaves the text view as it was inflated.
		switch(messageType){
	        case CollaborationAdapter.ITEM_TYPE_NO_SYNC_OPTION: { // sync not allowed for sub folders
	        	String itemSyncNotAllowedMsg = context.getString(R.string.no_sync_for_sub_folders);
	        	String rootFolder = context.getString(R.string.root_folder_name);
	        	msgText = String.format(itemSyncNotAllowedMsg, rootFolder);
	
	        	break;
	        }
	        case CollaborationAdapter.ITEM_TYPE_WIN_ACL_DETAILS_OPTION: { // Windows ACL details
	        	msgText = context.getString(R.string.win_acl_details);	
	        	break;
	        }

	        default:
	        	return;
		}

		// The view id is shared by both message types, despite the variable's name.
		TextView win_acl_details = (TextView) this.itemView.findViewById(R.id.extra_details);
		win_acl_details.setText(msgText);
		
	}

}
