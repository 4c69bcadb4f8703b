/*
 * Shows the item's owner as a row: an initials avatar, the full name, and the owner label in the
 * slot other rows use for the access mode.
 */
package com.melterio.collaboration.ViewHolders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cloudboxshare.R;
import com.melterio.UseCases.collaboration.models.Collaborator;
import com.melterio.UseCases.collaboration.models.Share;
import com.melterio.basic.StringUtils;

import java.util.List;

public class OwnerViewHolder extends RecyclerView.ViewHolder{
    
        private TextView mAvatar;
        private TextView mInviteeName;
        private TextView mShareAccessMode;
        private ImageView mInviteeTypeImg;
        private List<Share> mShares;



        private Context mContext;

        public OwnerViewHolder(Context context, View itemView) {
            super(itemView);

            mContext = context;
            mAvatar = (TextView) this.itemView.findViewById(R.id.inviteeAvatar);
            mInviteeName = (TextView) this.itemView.findViewById(R.id.inviteeName);
            mShareAccessMode = (TextView) this.itemView.findViewById(R.id.shareAccessMode);
            mInviteeTypeImg = (ImageView) this.itemView.findViewById(R.id.inviteeTypeImg);

        }

        public void setOwner(Collaborator owner){
            // Unlike CollaboratorPresenter.setAvatar, the owner always gets initials and never a
            // type icon, whatever the owner's type.
            mInviteeTypeImg.setVisibility(View.GONE);
            mAvatar.setVisibility(View.VISIBLE);
            // An empty first or last name gives no letter. For example "ada" and "lee" give "AL".
            String first_letter = StringUtils.initial(owner.getFirstName());
            String last_letter = StringUtils.initial(owner.getLastName());
            String letters = first_letter+last_letter;
            mAvatar.setText(letters);
            // Name is first name, a space and last name, as for user collaborators.
            mInviteeName.setText(owner.getFirstName()+" "+owner.getLastName());
            // The access-mode view shows a fixed owner label instead of an access level.
            mShareAccessMode.setText(mContext.getString(R.string.share_owner));
        }
    }
