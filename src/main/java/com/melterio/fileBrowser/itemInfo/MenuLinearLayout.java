package com.melterio.fileBrowser.itemInfo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cloudboxshare.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of rows, each an icon and a label, in a bottom sheet menu. Actions are added first and
 * the rows are built by createLayout.
 */
public class MenuLinearLayout extends LinearLayout {

    private final List<BottomMenuItem> mItems = new ArrayList<>();

    public MenuLinearLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void addAction(BottomMenuItem item) {
        mItems.add(item);
    }

    public void createLayout() {
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Icons from the app and from the platform are drawn at one size, half the row height.
        int iconSize = getResources().getDimensionPixelSize(R.dimen.bottom_menu_item_height) / 2;
        for (BottomMenuItem item : mItems) {
            TextView row = (TextView) inflater.inflate(R.layout.bottom_menu_item, this, false);
            row.setText(item.mStringRes);
            Drawable icon = ContextCompat.getDrawable(getContext(), item.mDrawableRes);
            icon.setBounds(0, 0, iconSize, iconSize);
            row.setCompoundDrawables(icon, null, null, null);
            row.setOnClickListener(item.mOnClickListener);
            addView(row);
        }
    }

    /**
     * One action of the menu: its icon, its label and what a tap does.
     */
    public static class BottomMenuItem {
        private final int mDrawableRes;
        private final int mStringRes;
        private View.OnClickListener mOnClickListener;

        public BottomMenuItem(int drawableRes, int stringRes) {
            mDrawableRes = drawableRes;
            mStringRes = stringRes;
        }

        public void setOnCLickListener(View.OnClickListener onClickListener) {
            mOnClickListener = onClickListener;
        }
    }
}
