/*
 * Declares the callbacks that item action controls invoke (details, open-in, public links, offline
 * toggle and refresh, previous versions, collaborators) and a view hook that shows the open-in
 * dialog for an href.
 */
package com.melterio.fileBrowser.itemInfo;

import android.content.Context;

import com.melterio.basic.ItemInfo;

public interface ItemActionsContract {

    interface ItemActionsListener {
        void itemInfoClick(int itemPosition);
        void itemOpenInClick(String itemHref);
        void itemPublicLinksClick(ItemInfo itemInfo);
        void itemOfflineSwitchChange(ItemInfo itemInfo, boolean state, Context context);
        void updateOfflineFile(ItemInfo itemInfo, Context context);
        void viewPreviousVersions(ItemInfo itemInfo);
        void collaboratorsClicked(ItemInfo itemInfo);
    }

    interface ViewHandler {
        void showOpenInDialog(String itemHref);
    }
}
