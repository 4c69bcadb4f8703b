package com.melterio.sort;

import com.melterio.basic.Mapper;

/**
 * Contract between the sort dialog view and its presenter.
 */
public interface SortContract {

    /**
     * MVP view interface.
     * Holds all elements to be used by sort dialog fragment/view.
     */
    interface View{
        void checkSortByName();
        void checkSortBySize();
        void checkSortByLastModified();
        void checkSortOrderByAscending();
        void checkSortOrderByDescending();
        /**
         * The mapper is passed so the view can build its presenter when it first needs one.
         */
        void setUserActionListener(SortContract.UserActionsListener actionsListener, Mapper mapper);
    }

    /**
     * Used by view to notify an external listener about user actions
     */
    interface UserActionsListener {
        /**
         * The method is 0 for name, 1 for size and 2 for last modified.
         */
        void onSortParams(int method, boolean isAscendingOrder);
    }
}
