/*
 * Wraps a MenuBuilder in a MenuPopupHelper that draws icons. Callers fill getMenu(), often through
 * getMenuInflater(), and then call show(). A picked item reaches the builder's callback, which
 * passes it on to whatever listener is set at that moment.
 */
package com.melterio.views;

import android.content.Context;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Popup menu anchored to a view, like PopupMenu, that also shows its items' icons.
 */
public class IconizedMenu {

    private final Context mContext;
    private final MenuBuilder mMenu;
    private final MenuPopupHelper mPopup;
    private OnMenuItemClickListener mMenuItemClickListener;

    public IconizedMenu(Context context, View anchor) {
        mContext = context;
        mMenu = new MenuBuilder(context);
        mMenu.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                // The listener is read when an item is picked, so it may be set after
                // construction. With no listener set, the item counts as unhandled.
                return mMenuItemClickListener != null && mMenuItemClickListener.onMenuItemClick(item);
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }
        });
        mPopup = new MenuPopupHelper(context, mMenu, anchor);
        // Makes the popup draw each item's icon next to its title.
        mPopup.setForceShowIcon(true);
    }

    public MenuInflater getMenuInflater() {
        // Returns a new inflater on each call; callers pass getMenu() to it as the target.
        return new MenuInflater(mContext);
    }

    public Menu getMenu() {
        return mMenu;
    }

    public void show() {
        mPopup.show();
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mMenuItemClickListener = listener;
    }

    /**
     * Receives the item the user picked.
     */
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }
}
