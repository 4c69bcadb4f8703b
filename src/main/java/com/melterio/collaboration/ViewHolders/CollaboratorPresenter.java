/*
 * Static, stateless helpers that fill collaborator row views from the collaboration models;
 * CollaboratorViewHolder calls setAvatar, formatAccessMode and setAddedBy. The collaborator type
 * decides whether a row shows an email icon, a group icon or initials, and which name appears. The
 * helpers set both visibility and text, so a recycled row drops the values of the previous
 * binding.
 */
package com.melterio.collaboration.ViewHolders;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cloudboxshare.R;
import com.melterio.UseCases.collaboration.models.Collaborator;
import com.melterio.UseCases.collaboration.models.CollaboratorType;
import com.melterio.UseCases.collaboration.models.FileAccessMode;
import com.melterio.UseCases.collaboration.models.Share;
import com.melterio.basic.StringUtils;

public class CollaboratorPresenter {


	 public static void setAddedBy(Context context, TextView tvAddedBy, Collaborator owner, Share collaborator) {
		 	
	    	// The "added by" line shows only when the share has a creator whose name differs from
	    	// the owner's. For example, owner name "u1" and creator name "u2" show the creator's
	    	// first and last names; a missing creator or a creator named "u1" hides the line and
	    	// clears it.
	    	Collaborator sharedByCollaborator = collaborator.getCreatedBy();    	
	    	if (sharedByCollaborator != null && !owner.getName().equals(sharedByCollaborator.getName())) {
	    		tvAddedBy.setVisibility(View.VISIBLE);
                String addedByMsg = context.getString(R.string.shareAddedBy);
	    		tvAddedBy.setText(String.format(addedByMsg,sharedByCollaborator.getFirstName(), sharedByCollaborator.getLastName()));
	    	}
	    	else {
	    		tvAddedBy.setVisibility(View.GONE);
	    		tvAddedBy.setText("");
	    	}
	    }
	    
	 public static void setEmail(Collaborator invitee, TextView inviteeEmailTextView) {
        	
        	// Email is hidden for external collaborators, whose email already serves as their
        	// displayed name, and for a null or empty email.
        	if (invitee.getType() == CollaboratorType.EXTERNAL 
        			|| invitee.getEmail() == null 
        			|| invitee.getEmail().length() == 0) {
				inviteeEmailTextView.setVisibility(View.GONE);
				 // Only non-external rows have their text cleared; an external row keeps its old
				 // text but stays hidden.
				 if (invitee.getType() != CollaboratorType.EXTERNAL)
                 {
                     inviteeEmailTextView.setText("");
                 }
        	}
        	else {
        		inviteeEmailTextView.setVisibility(View.VISIBLE);
        		inviteeEmailTextView.setText(invitee.getEmail());
        	}
    }
    
    public static void setAvatar(Collaborator invitee,  ImageView inviteeTypeImg,
			TextView avatarTextView, TextView inviteeNameTextView) {
    	
    	// Both views are hidden first, so only the branch for the type makes one visible. A type
    	// outside these cases leaves both hidden.
    	inviteeTypeImg.setVisibility(View.GONE);
        avatarTextView.setVisibility(View.GONE);
        
    	switch (invitee.getType()) 
                    {

                        case EXTERNAL: // external
                        {
                            inviteeTypeImg.setVisibility(View.VISIBLE);
                            inviteeTypeImg.setImageResource(R.drawable.email); // set icon to external
                            break;
                        }
                        case LOCALGROUP: // local group
                        case ADGROUP: // ad group
                        {
                            inviteeTypeImg.setVisibility(View.VISIBLE);
                            inviteeTypeImg.setImageResource(R.drawable.team_icon); // set group icon
                            break;
                        }

                        case LOCALUSER: // local user
                        case ADUSER: // ad user
                        {
                            avatarTextView.setVisibility(View.VISIBLE);
                            // An empty first or last name gives no letter. For example "ada" and
                            // "lee" give "AL".
                            String first_letter = StringUtils.initial(invitee.getFirstName());
                            String last_letter = StringUtils.initial(invitee.getLastName());
                            String letters = first_letter + last_letter;
                            avatarTextView.setText(letters);
                            break;
                        }
                    }

                    // The name is set for every type, including ones with no icon or avatar.
                    inviteeNameTextView.setText(getInviteeName(invitee));
	}
    
    /**
     * External collaborators are named by email, groups by group name, and users by first name, a
     * space and last name. Any other type gives an empty string.
     */
    public static String getInviteeName(Collaborator invitee){
    	String inviteeName;
    	switch (invitee.getType()) 
                    {

                        case EXTERNAL: // external
                        {
                            inviteeName = invitee.getEmail();
                            break;
                        }
                        case LOCALGROUP: // local group
                        case ADGROUP: // ad group
                        {
                            inviteeName = invitee.getName();
                            break;
                        }

                        case LOCALUSER: // local user
                        case ADUSER: // ad user
                        {
                        	inviteeName = invitee.getFirstName() + " " + invitee.getLastName();
                            break;
                        }
                        default:
                            inviteeName = "";
                            break;
                    }
    	
    	return inviteeName;
    }
	/**
	 * Maps an access mode to its localized label. Any other mode gives an empty string, which
	 * CollaboratorViewHolder treats as no access info.
	 */
	public static String formatAccessMode(Context context, FileAccessMode fileAccesMode) {
		String formatedAccessMode;
		switch (fileAccesMode) {
		case READONLY: {
			formatedAccessMode = context.getString(R.string.accessModeReadOnly);
			break;
		}
		case READWRITE: {
			formatedAccessMode = context.getString(R.string.accessModeReadWrite);
			break;
		}
		case PREVIEWONLY: {
			formatedAccessMode = context.getString(R.string.accessModePreviewOnly);
			break;
		}
		case NONE: {
			formatedAccessMode = context.getString(R.string.accessModeNoAccess);
			break;
		}
		default: {
			formatedAccessMode = "";
			break;
		}
		}

		return formatedAccessMode;
	}
}
