/*
 * Defines the two sides of the offline-files screen: UserActionsListener, the calls the screen
 * makes into its presenter, and View, the calls the presenter makes back to update the list, open
 * files, show item actions and show sorting.
 */
package com.melterio.offline;

import com.melterio.basic.ItemInfo;

import java.util.List;

public interface AvailableOfflineContract
{

    interface UserActionsListener
    {
        void loadOfflineFiles();

        void openItem(int position);

        boolean fileReady(String href);

        void openItemInfo(int position);

        void refreshOfflineList();

        void sortFilesList(int sortMethod, boolean isAscending);

        void sortRequest();

        void unregisterOfflineListener();

        void registerOfflineListener();
    }

    interface View
    {
        void updateOfflineList(List<OfflineViewModel> itemsList);

        void previewFile(String href);

        void openInFile(String href);

        void openItemInfo(ItemInfo info, int position);

        void refreshList();

        void showSortDialog(int sortMethod, boolean isSortOrderAscending);
    }
}
