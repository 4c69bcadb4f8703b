package com.melterio.testsupport;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cloudboxshare.R;
import com.melterio.views.BottomDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/**
 * The menus and pickers of the screens: the file browser's item actions sheet, the popup menus
 * (IconizedMenu) and the date picker.
 */
public final class Menus {
    private Menus() {
    }

    /** Opens the item's actions sheet from its row's info button and clicks the sheet's row with the label. */
    public static void itemAction(FragmentActivity fileBrowser, String item, int label) {
        SignedIn.click(SignedIn.row(fileBrowser, item).findViewById(R.id.fileBrowserRowInfo));
        // The app's sheets are found by their shared class-name tag.
        DialogFragment sheet = (DialogFragment) fileBrowser.getSupportFragmentManager().findFragmentByTag(BottomDialog.class.getName());
        assertNotNull("the actions sheet", sheet);
        // Searches the sheet dialog's whole window.
        View row = withText(sheet.getDialog().getWindow().getDecorView(), fileBrowser.getString(label));
        assertNotNull(fileBrowser.getString(label) + " in the sheet", row);
        SignedIn.click(row);
    }

    /** Clicks the item showing the text in the popup menu on screen. */
    public static void popupItem(String text) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue("a popup menu shown", popup != null && popup.isShowing());
        ListView list = find(popup.getContentView(), ListView.class);
        // Child index is used as the adapter position, which holds while the list shows from its
        // first item.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (withText(list.getChildAt(i), text) != null) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                // Runs the work the click posted.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(text + " not in the menu");
    }

    /** Opens the date picker with the view and sets the date on it. */
    public static void pickDate(View opener, Calendar date) {
        SignedIn.click(opener);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue("a date picker shown", picker.isShowing());
        // Calendar.MONTH and DatePicker months both count from 0.
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        SignedIn.click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** The view in the tree showing the text, or null. */
    public static View withText(View view, String text) {
        // Only shown views match; a hidden parent hides its subtree too, so depth-first order
        // gives the first shown match.
        if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first view of the type in the tree, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View view, Class<T> type) {
        // The root itself counts.
        if (type.isInstance(view)) {
            return (T) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
