/*
 * Binds one existing-share row: the invitee's avatar and name, the expiration date, the access
 * mode, and who added the share, with an edit icon shown only when the current user may edit.
 * setCollaborator must run before any click, because onClick and canEditShare read mShare. Edit
 * rights come from the owner and admin flag given to the constructor, plus the username from the
 * UserParamsStorage that the Mapper returns. Taps on the row or the edit icon reach the listener
 * only when canEditShare allows, together with the share, the owner and the newly-added flag.
 */
package com.melterio.collaboration.ViewHolders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cloudboxshare.R;
import com.melterio.UseCases.collaboration.models.Collaborator;
import com.melterio.UseCases.collaboration.models.Share;
import com.melterio.basic.Mapper;
import com.melterio.collaboration.CollaborationContract;
import com.melterio.pluginsInterfaces.UserParamsStorage;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CollaboratorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


    private Context mContext;
    private Share mShare;

        //UI Elements
        // group icon (external or ad)
        private ImageView mInviteeTypeImg;
        // user/local avatar
        private TextView mAvatar;

        // name of user/email/group
        private TextView mInviteeName;

		private LinearLayout mAccessModeLayout;
		private LinearLayout mCollaboratorLayoutRowView; // full row
        // end of date
        private TextView mShareExpiration;

		// separator of expiration
		private TextView mShareExpirationSeparator;

        // fileaccessmode e.g., read-only
        private TextView mShareAccessMode;
        
        private TextView mShareAddedBy;
            // edit button
        private ImageView mEditButtonImg;

        /**
         * Owner of the shared item, used both for edit rights and to suppress "added by" when the
         * owner created the share.
         */
        private Collaborator mOwner;
        CollaborationContract.UserActionListener mCollaborationControl;
        Mapper mMapper;
        /**
         * Passed through unchanged to the listener on click; this class does not read it
         * otherwise.
         */
        boolean mNewlyAdded;
        private boolean mIsAdmin;

        public CollaboratorViewHolder(Context context, View itemView, CollaborationContract.UserActionListener cc,
                                      Collaborator owner, Mapper mapper, boolean newlyAdded, boolean isAdmin) {
            super(itemView);

            mContext = context;
            // separator of expiration
			mShareExpirationSeparator = (TextView) this.itemView.findViewById(R.id.shareExpirationSeparator);
            // user/local avatar
            mAvatar = (TextView) this.itemView.findViewById(R.id.inviteeAvatar);

            // name of user/email/group
            mInviteeName = (TextView) this.itemView.findViewById(R.id.inviteeName);
            // end of date
            mShareExpiration = (TextView) this.itemView.findViewById(R.id.shareExpiration);
			//get the layout of the whole section i.e., end of date and fileaccessmode parts
			mAccessModeLayout = (LinearLayout) this.itemView.findViewById(R.id.invitee_shared_access_layout);
            // fileaccessmode
            mShareAccessMode = (TextView) this.itemView.findViewById(R.id.shareAccessMode);
            // added by
            mShareAddedBy = (TextView) this.itemView.findViewById(R.id.inviteeAddedBy);
            // group icon (external or ad)
            mInviteeTypeImg = (ImageView) this.itemView.findViewById(R.id.inviteeTypeImg);
            // edit button
            mEditButtonImg = (ImageView) this.itemView.findViewById(R.id.collaboratorInfo);
            // owner
            mOwner = owner;

            //Mapper
            mMapper = mapper;

            mCollaborationControl = cc;
            
            mNewlyAdded = newlyAdded;

            mIsAdmin = isAdmin;

            // full row
            mCollaboratorLayoutRowView = (LinearLayout) this.itemView.findViewById(R.id.collaboratorLayoutRowView);

            // OnClickListener
            mCollaboratorLayoutRowView.setOnClickListener(this);

            // The row and the edit icon share one handler, so both paths go through the same
            // permission check.
            mEditButtonImg.setOnClickListener(this);
        }

        public void setCollaborator(Share item) {
            mShare = item;
            Collaborator invitee = item.getInvitee();
            CollaboratorPresenter.setAvatar(invitee, mInviteeTypeImg, mAvatar, mInviteeName);
            
            // edit button
            mEditButtonImg.setVisibility(canEditShare() ? View.VISIBLE : View.GONE);

			// formatExpiration also shows or hides the date separator as a side effect, so it must
			// run on each binding.
			mShareExpiration.setText(formatExpiration(item.getExpiration()));
            mShareAccessMode.setText(CollaboratorPresenter.formatAccessMode(mContext, item.getAccessMode()));
            // Receives the share, whose creator is compared with the owner.
            CollaboratorPresenter.setAddedBy(mContext, mShareAddedBy, mOwner, mShare);
            
            //validate if the view should be displayed (mShareExpiration and mShareAccessMode)
            if  ( (mShareAccessMode.getText().length() == 0 ) &&
                    (mShareExpiration.getText().length() == 0)		)
			{			
				// The access section is hidden only when both texts are empty, for example no
				// expiration and an access mode outside the four known ones. A date with an empty
				// access mode still shows the section.
				mAccessModeLayout.setVisibility(View.GONE);
			}
			else
			{
				mAccessModeLayout.setVisibility(View.VISIBLE);
			}
				
        }
        
        /**
         * True when the stored username equals the owner's name.
         */
        private boolean iAmTheOwner(){
        	UserParamsStorage userParamsStorage = (UserParamsStorage)mMapper.getValueForKey(UserParamsStorage.class);
            String myUsername = userParamsStorage.getUsername();
            
            return (myUsername.equals(mOwner.getName()));
        }

        /**
         * Editable when the user owns the item, is an admin, the share has no recorded creator, or
         * the user's name equals the creator's. For example, a non-admin "u3" viewing a share
         * created by "u2" on an item owned by "u1" gets no edit icon.
         */
        private boolean canEditShare(){
        	Collaborator createdByCollaborator = mShare.getCreatedBy();
            UserParamsStorage userParamsStorage = (UserParamsStorage)mMapper.getValueForKey(UserParamsStorage.class);
            String myUserName = userParamsStorage.getUsername();
            return iAmTheOwner() || mIsAdmin
            || createdByCollaborator == null || myUserName.equals(createdByCollaborator.getName());
        }
        
		/**
		 * A null date gives an empty string and hides the separator. Otherwise the date uses the
		 * pattern "MMM dd, yyyy" in the default locale: a short month name, a two-digit day and a
		 * four-digit year.
		 */
		private String formatExpiration(Date date) {
			String formatedEndOfDate;
            
			if (date != null) {
                
				mShareExpirationSeparator.setVisibility(View.VISIBLE);
                Format formatter = new SimpleDateFormat("MMM dd, yyyy");
                formatedEndOfDate = formatter.format(date);
			} else {
				mShareExpirationSeparator.setVisibility(View.GONE);
				formatedEndOfDate = "";
			}

			return formatedEndOfDate;
		}

        @Override
        public void onClick(View v) {

            // Taps are ignored when editing is not allowed, even though the row listener is always
            // set.
            if (canEditShare())
            {
                mCollaborationControl.onEditCollaboratorItemClick(mShare, mOwner, mNewlyAdded);
            }
        }

}
