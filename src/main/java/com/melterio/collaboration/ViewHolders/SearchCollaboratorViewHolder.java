/*
 * Binds one search-result row: a type icon or initials, a display name, and a second line that
 * reads "recently used" for frequently used collaborators and shows the email otherwise. Tapping
 * the row sends the bound collaborator to onSearchCollaboratorItemClick, so setCollaborator must
 * run before a tap. The type-based display follows the same rules as
 * CollaboratorPresenter.setAvatar and getInviteeName, written inline here.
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
import com.melterio.basic.StringUtils;
import com.melterio.collaboration.CollaborationContract;

public class SearchCollaboratorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


        private Context mContext;

        //UI Elements
        // group icon (external or ad)
        private ImageView mInviteeTypeImg;
        // user/local avatar
        private TextView mAvatar;

        // name of user/email/group
        private TextView mInviteeName;

        // "recently used" or email
        private TextView mMoreInfo;

		private Collaborator mCollaborator;

        CollaborationContract.UserActionListener mCollaborationControl;
        private LinearLayout mCollaboratorLayoutRowView;
		private LinearLayout mAccessModeLayout;


		public SearchCollaboratorViewHolder(Context context, View itemView, CollaborationContract.UserActionListener cc) {
            super(itemView);

			mContext = context;

            // user/local avatar
            mAvatar = (TextView) this.itemView.findViewById(R.id.inviteeAvatar);

            // name of user/email/group
            mInviteeName = (TextView) this.itemView.findViewById(R.id.inviteeName);

            // The shared row layout's access-mode view is reused for the "recently used" or email
            // line.
            mMoreInfo = (TextView) this.itemView.findViewById(R.id.shareAccessMode);

            // group icon (external or ad)
            mInviteeTypeImg = (ImageView) this.itemView.findViewById(R.id.inviteeTypeImg);

            mCollaborationControl = cc;

			// full row
			mCollaboratorLayoutRowView = (LinearLayout) this.itemView.findViewById(R.id.collaboratorLayoutRowView);

			//get the layout of the whole section i.e., end of date and fileaccessmode parts
			mAccessModeLayout = (LinearLayout) this.itemView.findViewById(R.id.invitee_shared_access_layout);

			// OnClickListener
            mCollaboratorLayoutRowView.setOnClickListener(this);
        }

        public void setCollaborator(Collaborator collaborator) {
            // Stored for onClick; both views are then hidden so a recycled row shows only what
            // this collaborator's type turns on.
            mCollaborator = collaborator;
            // group icon (external or ad)
            mInviteeTypeImg.setVisibility(View.GONE);
            // user/local avatar
            mAvatar.setVisibility(View.GONE);

            // A type outside these cases leaves both views hidden and the name text from the
            // previous binding.
            switch (collaborator.getType()) 
                    {

                        case EXTERNAL: // external
                        {
                            mInviteeTypeImg.setVisibility(View.VISIBLE);
                            mInviteeTypeImg.setImageResource(R.drawable.email); // set icon to external

							mInviteeName.setText(collaborator.getEmail());
                            break;
                        }
                        case LOCALGROUP: // local group
                        case ADGROUP: // ad group
                        {

                            mInviteeTypeImg.setVisibility(View.VISIBLE);
                            mInviteeTypeImg.setImageResource(R.drawable.team_icon); // set group icon
							mInviteeName.setText(collaborator.getName());
                            break;
                        }

                        case LOCALUSER: // local user
                        case ADUSER: // ad user
                        {

                            mAvatar.setVisibility(View.VISIBLE);
                            // An empty first or last name gives no letter.
                            String first_letter = StringUtils.initial(collaborator.getFirstName());
                            String last_letter = StringUtils.initial(collaborator.getLastName());
                            String letters = first_letter+last_letter;
                            mAvatar.setText(letters);
							mInviteeName.setText(collaborator.getFirstName() + " " + collaborator.getLastName());
                            break;
                        }
                    }


            // The second line comes from formatMoreInfo, and its emptiness decides whether the
            // section shows.
            mMoreInfo.setText(formatMoreInfo(collaborator));

			//validate if the view should be displayed
			if (mMoreInfo.getText().length() == 0)
			{
				// Hidden when there is nothing to show, for example a collaborator who is not
				// frequently used and has an empty email.
				mAccessModeLayout.setVisibility(View.GONE);
			}
			else
			{
				mAccessModeLayout.setVisibility(View.VISIBLE);
			}

			
        }

        /**
         * "Recently used" takes priority over the email; the email is used only when the
         * collaborator is not frequently used.
         */
        private String formatMoreInfo(Collaborator collaborator){
			String formatedMoreInfo;

			if (collaborator.isFrequentlyUsed())
				formatedMoreInfo = mContext.getString(R.string.recently_used);
			else
				formatedMoreInfo = collaborator.getEmail();

			return formatedMoreInfo;
        }

        @Override
        public void onClick(View v) {

                // Sends the collaborator from the last setCollaborator call, not anything read
                // from the clicked view.
                mCollaborationControl.onSearchCollaboratorItemClick(this.mCollaborator);

        }


    }
