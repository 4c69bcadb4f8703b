/*
 * Builds a Toast whose view is the inflated file browser toast layout, holding a message and an
 * optional clickable action button. The toast sits below the file browser toolbar when that
 * toolbar exists, and 80dp from the top otherwise. Both message constructors set the duration and
 * then call setCustomToastView, which replaces the default Toast view and its gravity.
 */
package com.melterio.views;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cloudboxshare.R;

public class CustomToast extends Toast {
    /**
     * The Toast's view stays unset until setCustomToastView or setView is called.
     */
    public CustomToast(Context context) {
        super(context);
    }

    public CustomToast(Context context, String message, int toastLength) {
        super(context);
        this.setDuration(toastLength);
        setCustomToastView(context, message, false, "", null);
    }

    public CustomToast(Context context, String message, int toastLength,
                       String action, View.OnClickListener clickListener, boolean showActionButton) {
        super(context);
        this.setDuration(toastLength);
        setCustomToastView(context, message, showActionButton, action, clickListener);
    }

    /**
     * context is cast to Activity, so a context that is not an Activity throws ClassCastException
     * here.
     */
    public void setCustomToastView(Context context, String message, boolean showActionButton, String action, View.OnClickListener clickListener) {
        LayoutInflater inflater = LayoutInflater.from(context);
        Activity fileBrowserActivity = (Activity) context;

        ViewGroup viewGroup = (ViewGroup)fileBrowserActivity.findViewById(R.id.fileBrowserToast);
        // When the activity has a fileBrowserToast group, it only supplies layout params; the
        // new layout is not attached to it and custom is the new layout.
        View custom = inflater.inflate(R.layout.file_browser_toast, viewGroup, false);

        TextView tvMessage = (TextView)custom.findViewById(R.id.fileBrowserToastMessage);
        TextView tvButton = (TextView)custom.findViewById(R.id.fileBrowserToastButton);
        tvMessage.setText(message);

        // When the button is shown, the message is left-aligned beside it. Otherwise the button is
        // GONE and takes no space.
        if (showActionButton)
        {
            tvButton.setText(action);
            tvButton.setVisibility(View.VISIBLE);
            tvButton.setOnClickListener(clickListener);
            tvMessage.setGravity(Gravity.LEFT);
        }

        else
            tvButton.setVisibility(View.GONE);

        // With a toolbar, the offset is the toolbar's measured height plus its top and bottom
        // margins plus 20dp. For example, a 168px toolbar with no margins at density 3 gives 168 +
        // 60 = 228px. A toolbar that has not been measured yet reports height 0, leaving only the
        // margins and 20dp.
        int toastYLocation = (int) Dimensions.dpToPx(80, context);
        if((Toolbar)fileBrowserActivity.findViewById(R.id.fileBrowserToolbar) != null) {
            // The cast requires the toolbar's layout params to be AppBarLayout params, so the
            // toolbar must sit inside an AppBarLayout.
            AppBarLayout.LayoutParams toolbarParams = (AppBarLayout.LayoutParams) ((Toolbar) fileBrowserActivity.findViewById(R.id.fileBrowserToolbar)).getLayoutParams();
            int bottomToolbarMargin = toolbarParams.bottomMargin;
            int topToolbarMargin = toolbarParams.topMargin;
            int toolbarHeightPX = ((Toolbar) fileBrowserActivity.findViewById(R.id.fileBrowserToolbar)).getMeasuredHeight();
            toastYLocation = toolbarHeightPX + bottomToolbarMargin + topToolbarMargin + (int) Dimensions.dpToPx(20, context);
        }

        setView(custom);
        setGravity(Gravity.TOP, 0, toastYLocation);
    }
}
