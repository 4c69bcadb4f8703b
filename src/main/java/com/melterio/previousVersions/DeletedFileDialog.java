package com.melterio.previousVersions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cloudboxshare.R;
import com.melterio.fileBrowser.itemInfo.ItemActionsDialog;
import com.melterio.fileBrowser.itemInfo.MenuLinearLayout;

/**
 * The actions sheet of a deleted item: restore it, when the item allows it, above the versions
 * row that ItemActionsDialog adds for deleted items.
 */
public class DeletedFileDialog extends ItemActionsDialog {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mItemInfo.actionsAllowed.allowUndelete) {
            MenuLinearLayout menu = new MenuLinearLayout(getContext());
            addAction(menu, R.drawable.undelete, R.string.undelete, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDeleteActionListener.itemUndeleteClick(mItemInfo);
                }
            });
            menu.createLayout();
            ((LinearLayout) getContentView().findViewById(R.id.mainMenuLayout)).addView(menu);
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
