package com.melterio.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.cloudboxshare.R;

/**
 * Edit field whose underline turns red while it is in the error state.
 */
public class ErrorStateEdit extends AppCompatEditText {

    public ErrorStateEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null tint brings back the theme's normal underline.
     */
    public void setErrorState(boolean isError) {
        // Only the background tint changes, and the text is kept. The error color is looked up
        // from resources on each call that sets the error.
        setSupportBackgroundTintList(isError
                ? ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.inputErrorColor))
                : null);
    }
}
