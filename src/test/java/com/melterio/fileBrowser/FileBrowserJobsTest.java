package com.melterio.fileBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cloudboxshare.R;
import com.melterio.testsupport.SignedIn;
import com.melterio.views.BottomDialog;
import com.melterio.views.ConfirmDeleteDialog;
import com.melterio.views.MelterioAlertDialog;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The file browser's jobs, run from FileBrowserActivity against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserJobsTest {
    @ClassRule
    public static SignedIn app = new SignedIn();

    @Test
    public void browse() throws Exception {
        FileBrowserActivity browser = app.fileBrowser().get();
        assertEquals(Arrays.asList("My Files", "Shared With Me", "Users", "Vault"), SignedIn.rows(browser));
        assertEquals(R.drawable.users, icon(browser, "Users"));

        open(browser, "My Files", "Notes.txt");
        List<String> rows = SignedIn.rows(browser);
        assertTrue(rows.toString(), rows.indexOf("Photos") < rows.indexOf("Projects") && rows.indexOf("Projects") < rows.indexOf("Notes.txt"));
        assertEquals(R.drawable.folder, icon(browser, "Photos"));
        String details = text(SignedIn.row(browser, "Notes.txt"), R.id.fileBrowserRowDetails1);
        assertTrue(details, details.startsWith(FileBrowserPresenter.bytesToTextUnits(app.server().file("alice", "files/My Files/Notes.txt").length()) + " \u2022 "));

        // Pulled down, the list is fetched again.
        Files.write(app.server().file("alice", "files/My Files/Later.txt").toPath(), "later".getBytes());
        pull(browser);
        SignedIn.waitFor("the new listing", () -> SignedIn.rows(browser).contains("Later.txt"));

        browser.onBackPressed();
        SignedIn.waitFor("the root", () -> SignedIn.rows(browser).contains("Vault"));

        // The drawer: the user's header, then its folders.
        assertEquals("Alice Adams", text(browser.getWindow().getDecorView(), R.id.username));
        assertEquals("AA", text(browser.getWindow().getDecorView(), R.id.drawerAvatar));
        String quota = text(browser.getWindow().getDecorView(), R.id.storageQuotaText);
        assertTrue(quota, quota.endsWith(" of " + FileBrowserPresenter.bytesToTextUnits(5L << 30) + " used"));
        drawer(browser, R.id.fileBrowserNavigationSharedWithMe);
        SignedIn.waitFor("shared with me", () -> SignedIn.rows(browser).equals(Arrays.asList("Team")));
        drawer(browser, R.id.fileBrowserNavigationUsers);
        SignedIn.waitFor("the users", () -> SignedIn.rows(browser).equals(Arrays.asList("bob", "carol")));
        drawer(browser, R.id.fileBrowserNavigationBackups);
        SignedIn.waitFor("the empty view", () -> browser.findViewById(R.id.fileBrowserEmptyFolderLayout).isShown());
        assertEquals(browser.getString(R.string.backup_folder_name), browser.getSupportActionBar().getTitle());
        drawer(browser, R.id.fileBrowserNavigationCloudDrive);
        SignedIn.waitFor("the root", () -> SignedIn.rows(browser).contains("Vault"));
        assertFalse(browser.findViewById(R.id.fileBrowserEmptyFolderLayout).isShown());
    }

    @Test
    public void protectedFolders() throws Exception {
        FileBrowserActivity browser = app.fileBrowser().get();
        SignedIn.click(SignedIn.row(browser, "Vault"));
        DialogFragment prompt = prompt(browser, null);
        assertEquals(browser.getString(R.string.passphraseRequiredText, "\"Vault\""), text(prompt.getDialog().getWindow().getDecorView(), R.id.alertTitle));
        answer(prompt, "not the passphrase");
        prompt = prompt(browser, prompt);
        assertEquals(browser.getString(R.string.wrong_phassphrase_msg), text(prompt.getDialog().getWindow().getDecorView(), R.id.errorMsg));
        answer(prompt, app.server().seed().getProperty("vaultPassphrase"));
        SignedIn.waitFor("the vault", () -> SignedIn.rows(browser).equals(Arrays.asList("keys.txt")));

        browser.onBackPressed();
        SignedIn.waitFor("the root", () -> SignedIn.rows(browser).contains("Users"));
        open(browser, "Users", "bob");
        SignedIn.click(SignedIn.row(browser, "bob"));
        prompt = prompt(browser, null);
        assertEquals(browser.getString(R.string.userPasswordMessage, "bob"), text(prompt.getDialog().getWindow().getDecorView(), R.id.userPasswordText1));
        answer(prompt, app.server().password());
        // A wrong password opens nothing: the app asks again.
        prompt = prompt(browser, prompt);
        assertEquals(Arrays.asList("bob", "carol"), SignedIn.rows(browser));
        answer(prompt, app.server().seed().getProperty("otherUserPassword"));
        SignedIn.waitFor("bob's folders", () -> SignedIn.rows(browser).equals(Arrays.asList("My Files")));
    }

    @Test
    public void newFolder() throws Exception {
        FileBrowserActivity browser = app.fileBrowser().get();
        open(browser, "My Files", "Notes.txt");
        SignedIn.click(browser.findViewById(R.id.fileBrowserFloatingAction));
        SignedIn.click(sheet(browser).findViewById(R.id.createFolder));
        DialogFragment prompt = prompt(browser, null);
        View view = prompt.getDialog().getWindow().getDecorView();
        SignedIn.type(view.findViewById(R.id.inputText), "");
        assertFalse(view.findViewById(R.id.alertRightButton).isEnabled());
        answer(prompt, "Drafts");
        // The new folder opens; it is empty, and its parent lists it.
        SignedIn.waitFor("the new folder", () -> "Drafts".equals(browser.getSupportActionBar().getTitle())
                && browser.findViewById(R.id.fileBrowserEmptyFolderLayout).isShown());
        assertTrue(app.server().file("alice", "files/My Files/Drafts").isDirectory());
        browser.onBackPressed();
        SignedIn.waitFor("My Files", () -> SignedIn.rows(browser).contains("Drafts"));

        SignedIn.click(browser.findViewById(R.id.fileBrowserFloatingAction));
        SignedIn.click(sheet(browser).findViewById(R.id.createFolder));
        prompt = prompt(browser, null);
        answer(prompt, "Photos");
        prompt = prompt(browser, prompt);
        assertEquals(browser.getString(R.string.folderNameConflictMsg), text(prompt.getDialog().getWindow().getDecorView(), R.id.errorMsg));
        assertEquals("Photos", ((TextView) prompt.getDialog().findViewById(R.id.inputText)).getText().toString());
    }

    @Test
    public void rename() throws Exception {
        seed("Rename/a.txt", "Rename/b.txt");
        FileBrowserActivity browser = app.fileBrowser().get();
        open(browser, "My Files", "Rename");
        open(browser, "Rename", "a.txt");
        action(browser, "a.txt", R.string.alertDialogRename);
        answer(prompt(browser, null), "c.txt");
        SignedIn.waitFor("the new name", () -> SignedIn.rows(browser).equals(Arrays.asList("b.txt", "c.txt")));
        assertTrue(app.server().file("alice", "files/My Files/Rename/c.txt").isFile());

        action(browser, "c.txt", R.string.alertDialogRename);
        DialogFragment prompt = prompt(browser, null);
        answer(prompt, "b.txt");
        prompt = prompt(browser, prompt);
        assertEquals(browser.getString(R.string.renameConflictMessage), text(prompt.getDialog().getWindow().getDecorView(), R.id.errorMsg));
        assertEquals(Arrays.asList("b.txt", "c.txt"), SignedIn.rows(browser));
    }

    @Test
    public void deleteAndRestore() throws Exception {
        seed("Delete/a.txt", "Delete/b.txt", "Delete/c.txt", "Delete/d.txt");
        FileBrowserActivity browser = app.fileBrowser().get();
        open(browser, "My Files", "Delete");
        open(browser, "Delete", "a.txt");
        action(browser, "a.txt", R.string.menu_delete);
        confirmDelete(browser);
        SignedIn.waitFor("a.txt gone", () -> SignedIn.rows(browser).equals(Arrays.asList("b.txt", "c.txt", "d.txt")));
        assertTrue(app.server().trash("alice", "files/My Files/Delete/a.txt").isFile());

        select(browser, "b.txt", "c.txt");
        menu(browser, R.id.deleteMultiple);
        confirmDelete(browser);
        SignedIn.waitFor("b.txt and c.txt gone", () -> SignedIn.rows(browser).equals(Arrays.asList("d.txt")));

        menu(browser, R.id.action_show_deleted);
        SignedIn.waitFor("the deleted items", () -> SignedIn.rows(browser).equals(Arrays.asList("a.txt", "b.txt", "c.txt", "d.txt")));
        assertTrue(struck(browser, "a.txt") && struck(browser, "c.txt") && !struck(browser, "d.txt"));
        action(browser, "a.txt", R.string.undelete);
        SignedIn.waitFor("a.txt restored", () -> app.server().file("alice", "files/My Files/Delete/a.txt").isFile());
        select(browser, "b.txt", "c.txt");
        menu(browser, R.id.deleteMultiple);
        SignedIn.waitFor("b.txt and c.txt restored", () -> app.server().file("alice", "files/My Files/Delete/c.txt").isFile());
        assertTrue(app.server().file("alice", "files/My Files/Delete/b.txt").isFile());
        SignedIn.waitFor("the items shown live", () -> !struck(browser, "a.txt") && !struck(browser, "b.txt") && !struck(browser, "c.txt"));
    }

    /** Whether the row shows a deleted item: its name struck through. */
    static boolean struck(Activity browser, String row) {
        return (((TextView) SignedIn.row(browser, row).findViewById(R.id.fileBrowserRowName)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
    }

    // ---- helpers

    /** Presses Delete in the app's delete confirmation. */
    static void confirmDelete(Activity browser) {
        String tag = ConfirmDeleteDialog.class.getName();
        SignedIn.waitFor("the confirmation", () -> browser.getFragmentManager().findFragmentByTag(tag) != null);
        SignedIn.click(((DialogFragment) browser.getFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(R.id.alertLeftButton));
    }

    /** Starts multi-select from the menu and ticks the rows. */
    static void select(Activity browser, String... rows) {
        menu(browser, R.id.action_select);
        for (String row : rows) {
            SignedIn.click(SignedIn.row(browser, row));
            assertTrue(((CompoundButton) SignedIn.row(browser, row).findViewById(R.id.fileBrowserRowSelected)).isChecked());
        }
    }

    /** Puts files into alice's My Files on the stand-in. */
    static void seed(String... paths) throws Exception {
        for (String path : paths) {
            File file = app.server().file("alice", "files/My Files/" + path);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), path.getBytes());
        }
    }

    /** Opens a row's actions sheet with its "i" button and taps the action with the label. */
    static void action(FileBrowserActivity browser, String row, int label) {
        SignedIn.click(SignedIn.row(browser, row).findViewById(R.id.fileBrowserRowInfo));
        SignedIn.click(find(sheet(browser), browser.getString(label)));
    }

    /** The shown view with the text. */
    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        assertTrue(text + " shown", view.getParent() instanceof View);
        return null;
    }

    /** The bottom sheet the browser shows (the + menu or an item's actions). */
    static View sheet(FileBrowserActivity browser) {
        SignedIn.waitFor("the sheet", () -> browser.getSupportFragmentManager().findFragmentByTag(BottomDialog.class.getName()) != null);
        return ((BottomDialog) browser.getSupportFragmentManager().findFragmentByTag(BottomDialog.class.getName())).getDialog().getWindow().getDecorView();
    }

    /** Waits for the app's input prompt, a new one when the previous is given. */
    static DialogFragment prompt(Activity browser, DialogFragment previous) {
        SignedIn.waitFor("the prompt", () -> {
            Fragment shown = browser.getFragmentManager().findFragmentByTag(MelterioAlertDialog.class.getName());
            return shown != null && shown != previous && ((DialogFragment) shown).getDialog() != null && ((DialogFragment) shown).getDialog().isShowing();
        });
        return (DialogFragment) browser.getFragmentManager().findFragmentByTag(MelterioAlertDialog.class.getName());
    }

    /** Types into the prompt and presses its OK button. */
    static void answer(DialogFragment prompt, String text) {
        View view = prompt.getDialog().getWindow().getDecorView();
        SignedIn.type(view.findViewById(R.id.inputText), text);
        SignedIn.click(view.findViewById(R.id.alertRightButton));
    }

    /** Taps a row and waits for the folder to list the expected name. */
    static void open(Activity browser, String name, String expected) {
        SignedIn.click(SignedIn.row(browser, name));
        SignedIn.waitFor(name + " listed", () -> SignedIn.rows(browser).contains(expected));
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static int icon(Activity browser, String name) {
        return shadowOf(((ImageView) SignedIn.row(browser, name).findViewById(R.id.fileBrowserRowIcon)).getDrawable()).getCreatedFromResId();
    }

    /** Opens the drawer and taps one of its rows. */
    static void drawer(Activity browser, int row) {
        DrawerLayout drawer = (DrawerLayout) browser.findViewById(R.id.fileBrowserDrawerLayout);
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        SignedIn.click(browser.findViewById(row));
    }

    /** Pulls the list down with a finger, far enough to refresh. */
    static void pull(Activity browser) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) browser.findViewById(R.id.fileBrowserSwipeRefresh);
        long time = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 60; y <= 450; y += 30) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + 500, MotionEvent.ACTION_UP, 100, 450, 0));
        assertTrue(swipe.isRefreshing());
        // The spinner hands the pull to its listener when its animation ends, which a view learns
        // only from being drawn; Robolectric draws nothing, so the listener is called here.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Taps an item of the toolbar's menu, as shown. */
    static void menu(Activity browser, int item) {
        Toolbar toolbar = (Toolbar) browser.findViewById(R.id.fileBrowserToolbar);
        assertTrue(toolbar.getMenu().findItem(item).isVisible() && toolbar.getMenu().findItem(item).isEnabled());
        toolbar.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
