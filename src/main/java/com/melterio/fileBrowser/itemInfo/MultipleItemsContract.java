package com.melterio.fileBrowser.itemInfo;

import com.melterio.basic.ItemInfo;

import java.util.ArrayList;

/**
 * Contract handling actions on multiple files/folders
 */
public interface MultipleItemsContract {


    public interface ViewHandler {}

    /**
     * Actions applied to a user's selection of several files or folders at once.
     */
    public interface MultipleItemActionsListener {
        void manageOfflineFiles(ArrayList<ItemInfo> itemInfo, boolean add);//Adds or removes items based on add param
        /**
         * Implementations may require a non-empty list; the first item can decide how the whole
         * list is handled.
         */
        void deleteMultipleItems(ArrayList<ItemInfo> itemInfo);
        void copyMultipleItems(ArrayList<ItemInfo> itemInfo);
        void moveMultipleItems(ArrayList<ItemInfo> itemInfo);
    }
}
