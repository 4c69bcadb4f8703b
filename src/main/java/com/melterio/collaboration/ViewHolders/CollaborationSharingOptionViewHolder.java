/*
 * Binds a row that has a switch plus a title and description for one sharing option, chosen by
 * switchId, which is one of CollaborationAdapter's ITEM_TYPE constants. The constructor stores the
 * listener, the item info and the admin flag. It then sets up the switch before the text, because
 * the text step may disable the switch. A click reports the stored switch id and the switch's
 * current checked state to the listener.
 */
package com.melterio.collaboration.ViewHolders;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.cloudboxshare.R;
import com.melterio.basic.ItemInfo;
import com.melterio.collaboration.CollaborationAdapter;
import com.melterio.collaboration.CollaborationContract;

public class CollaborationSharingOptionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private Switch mSwitch;
    private ItemInfo mItemInfo;
    private boolean mIsAdmin;
    private CollaborationContract.UserActionListener mCollaborationControl;
    /**
     * Kept so onClick can tell the listener which option changed.
     */
    private int mSwitchId;

    public CollaborationSharingOptionViewHolder(Context context, View itemView, CollaborationContract.UserActionListener cc, boolean switchInOn, ItemInfo itemInfo, int switchId, boolean isAdmin) {
        super(itemView);
        mItemInfo = itemInfo;
        mIsAdmin = isAdmin;
        mCollaborationControl = cc;

        // Order matters: setTextView reads mSwitch, which setSwitchView assigns, when it disables
        // the Windows ACL switch for non-admins.
        setSwitchView(itemView, switchInOn, switchId);
        setTextView(context, switchId);
    }

    void setSwitchView(View itemView, boolean switchInOn, int switchId){

        mSwitchId = switchId;
        mSwitch = (Switch) itemView.findViewById(R.id.sharing_option_switch);
        mSwitch.setChecked(switchInOn);
        // Listening to clicks rather than checked changes means the setChecked call above does not
        // report to the listener; the new state is read when the click arrives.
        mSwitch.setOnClickListener(this);
    }

    private void setTextView(Context context, int switchId) {
        String itemType; // File or Folder
        // The word "folder" or "file" is filled into the sync and reshare detail templates.
        if (mItemInfo.isFolder)
        {
            itemType = context.getString(R.string.folder);
        }else {
            itemType = context.getString(R.string.file);
        }

        String optionHeader = null;
        String optionDetails = null;

        TextView optionHeaderText = (TextView) this.itemView.findViewById(R.id.sharing_option_title);
        TextView optionDetailsText = (TextView) this.itemView.findViewById(R.id.sharing_option_details);

        switch(switchId){
            case CollaborationAdapter.ITEM_TYPE_WIN_ACL_OPTION: //Windows ACL
            {
                optionHeader = context.getString(R.string.enable_win_acl);
                // Non-admins see a greyed title and a disabled switch, which still shows its
                // initial state.
                if (!mIsAdmin)
                {
                    optionHeaderText.setTextColor(ContextCompat.getColor(context, R.color.textGentleColor));
                    mSwitch.setEnabled(false);
                }
                // The Windows ACL option has no details line here; its explanation comes from a
                // separate extra-details row type.
                optionDetails = "";
                break;
            }

            case CollaborationAdapter.ITEM_TYPE_ALLOW_SYNC_OPTION: // allow sync
            {
                optionHeader = context.getString(R.string.allow_sync);
                String allowSyncDetails = context.getString(R.string.allow_sync_details);
                optionDetails = String.format(allowSyncDetails, itemType);
                break;
            }

            case CollaborationAdapter.ITEM_TYPE_ALLOW_RESHARE_OPTION: // allow re-share
            {
                optionHeader = context.getString(R.string.allow_reshare);
                String allowReshareDetails = context.getString(R.string.allow_reshare_details);
                optionDetails = String.format(allowReshareDetails, itemType);
                break;
            }

            case CollaborationAdapter.ITEM_TYPE_TEAM_PROJECT_OPTION: //team proj
            {
                optionHeader = context.getString(R.string.this_is_a_team_project);
                // The team-project text is fixed and does not use the folder/file word.
                optionDetails = context.getString(R.string.joint_ownership_of_the_folder_by_all_the_team);
            }
            break;

            default:
            // An unknown id returns before any text is set, leaving both text views as inflated.
            return;
        }


        optionHeaderText.setText(optionHeader);

        // findViewById returns null when the layout has no details view, so the details text is
        // set only if that view exists.
        if (optionDetailsText != null)
        {
            optionDetailsText.setText(optionDetails);
        }
    }

    @Override
    public void onClick(View v) {
        // Reads the checked state at click time, after the switch has already toggled.
        mCollaborationControl.onSharingOptionSwitchChanged(mSwitchId, mSwitch.isChecked());
    }
}
