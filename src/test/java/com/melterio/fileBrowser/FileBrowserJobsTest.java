/*
 * Runs the file browser's user jobs from FileBrowserActivity: browsing and the drawer, protected
 * folders, new folders, rename, delete and restore, copy and move with name conflicts, sorting and
 * item details. It checks both the screen and the server's files. Each test takes a browser from
 * the SignedIn class rule, opens folders by tapping rows, and waits with SignedIn.waitFor for
 * listings, dialogs and toasts. Tests that change files mostly seed their own folder under My
 * Files/Jobs. Helpers find the app's dialogs by fragment tag, and do by hand what Robolectric does
 * not run: closing the drawer, ending a pull to refresh, and handing a folder chooser's result
 * back to the browser.
 */
package com.melterio.fileBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cloudboxshare.R;
import com.melterio.basic.FolderInfo;
import com.melterio.basic.ItemsBrowser;
import com.melterio.fileBrowser.createNew.CreateNewDialog;
import com.melterio.fileBrowser.folderBrowser.FolderBrowserActivity;
import com.melterio.fileBrowser.itemInfo.FileDetailsActivity;
import com.melterio.fileBrowser.itemInfo.ItemActionsDialog;
import com.melterio.sort.SortDialogFragment;
import com.melterio.testsupport.Menus;
import com.melterio.testsupport.SignedIn;
import com.melterio.views.BottomDialog;
import com.melterio.views.ConfirmDeleteDialog;
import com.melterio.views.MelterioAlertDialog;
import com.melterio.views.NameConflictDialog;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The file browser's jobs, run from FileBrowserActivity against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserJobsTest {
    /**
     * As a class rule the server and signed-in app are shared by all tests, which is why most of
     * them work inside a folder of their own.
     */
    @ClassRule
    public static SignedIn app = new SignedIn();

    @Test
    public void browse() throws Exception {
        // The browser opens on the drive's root, whose folders are listed in this order.
        FileBrowserActivity browser = app.fileBrowser().get();
        View screen = browser.getWindow().getDecorView();
        assertEquals(Arrays.asList("My Files", "Shared With Me", "Users", "Vault"), SignedIn.rows(browser));
        // icon compares the resource id the drawable was loaded from, not its pixels.
        assertEquals(R.drawable.users, icon(browser, "Users"));

        // The drawer: the user's header, then its folders.
        assertEquals("Alice Adams", text(screen, R.id.username));
        // The avatar shows the initials of the user's full name.
        assertEquals("AA", text(screen, R.id.drawerAvatar));
        String quota = text(screen, R.id.storageQuotaText);
        // 5L << 30 is 5 × 1,073,741,824 = 5,368,709,120 bytes, turned into text with the app's own
        // bytesToTextUnits, so the check does not fix the unit or rounding itself.
        assertTrue(quota, quota.endsWith(" of " + FileBrowserPresenter.bytesToTextUnits(5L << 30) + " used"));
        // The backups folder is empty here, so the empty view shows and the toolbar title becomes
        // the backup folder name.
        drawer(browser, R.id.fileBrowserNavigationBackups);
        SignedIn.waitFor("the empty view", () -> browser.findViewById(R.id.fileBrowserEmptyFolderLayout).isShown());
        assertEquals(browser.getString(R.string.backup_folder_name), browser.getSupportActionBar().getTitle());
        drawer(browser, R.id.fileBrowserNavigationSharedWithMe);
        SignedIn.waitFor("shared with me", () -> SignedIn.rows(browser).equals(Arrays.asList("Team")));
        // A non-empty folder opened after an empty one must hide the empty view again.
        assertFalse(browser.findViewById(R.id.fileBrowserEmptyFolderLayout).isShown());
        drawer(browser, R.id.fileBrowserNavigationUsers);
        SignedIn.waitFor("the users", () -> SignedIn.rows(browser).equals(Arrays.asList("bob", "carol")));
        drawer(browser, R.id.fileBrowserNavigationCloudDrive);
        SignedIn.waitFor("the root", () -> SignedIn.rows(browser).contains("Vault"));

        open(browser, "My Files", "Notes.txt");
        List<String> rows = SignedIn.rows(browser);
        // Folders come before files, and each group is in name order.
        assertTrue(rows.toString(), rows.indexOf("Photos") < rows.indexOf("Projects") && rows.indexOf("Projects") < rows.indexOf("Notes.txt"));
        assertEquals(R.drawable.folder, icon(browser, "Photos"));
        String details = text(SignedIn.row(browser, "Notes.txt"), R.id.fileBrowserRowDetails1);
        // The details line starts with the file's size on disk, formatted by the app, then a
        // bullet separator (U+2022).
        assertTrue(details, details.startsWith(FileBrowserPresenter.bytesToTextUnits(app.server().file("alice", "files/My Files/Notes.txt").length()) + " \u2022 "));

        // Pulled down, the list is fetched again.
        Files.write(app.server().file("alice", "files/My Files/Later.txt").toPath(), "later".getBytes());
        pull(browser);
        SignedIn.waitFor("the new listing", () -> SignedIn.rows(browser).contains("Later.txt"));

        browser.onBackPressed();
        SignedIn.waitFor("the root", () -> SignedIn.rows(browser).contains("Vault"));
    }

    @Test
    public void protectedFolders() throws Exception {
        FileBrowserActivity browser = app.fileBrowser().get();
        // Tapping Vault opens a passphrase prompt, not the folder.
        SignedIn.click(SignedIn.row(browser, "Vault"));
        DialogFragment prompt = prompt(browser, null);
        assertEquals(browser.getString(R.string.passphraseRequiredText, "\"Vault\""), text(prompt.getDialog().getWindow().getDecorView(), R.id.alertTitle));
        // A wrong passphrase brings a new prompt fragment; passing the old one to prompt makes it
        // wait for that replacement.
        answer(prompt, "not the passphrase");
        prompt = prompt(browser, prompt);
        assertEquals(browser.getString(R.string.wrong_phassphrase_msg), text(prompt.getDialog().getWindow().getDecorView(), R.id.errorMsg));
        // The seeded properties hold the right passphrase, which opens Vault and lists its one
        // file.
        answer(prompt, app.server().seed().getProperty("vaultPassphrase"));
        SignedIn.waitFor("the vault", () -> SignedIn.rows(browser).equals(Arrays.asList("keys.txt")));

        browser.onBackPressed();
        SignedIn.waitFor("the root", () -> SignedIn.rows(browser).contains("Users"));
        // Opens Users and waits for bob's row; tapping it asks for that user's password.
        open(browser, "Users", "bob");
        SignedIn.click(SignedIn.row(browser, "bob"));
        prompt = prompt(browser, null);
        assertEquals(browser.getString(R.string.userPasswordMessage, "bob"), text(prompt.getDialog().getWindow().getDecorView(), R.id.userPasswordText1));
        // The signed-in account's own password is given, which is refused.
        answer(prompt, app.server().password());
        // A wrong password opens nothing: the app asks again.
        prompt = prompt(browser, prompt);
        // After the refusal the users listing is still shown.
        assertEquals(Arrays.asList("bob", "carol"), SignedIn.rows(browser));
        answer(prompt, app.server().seed().getProperty("otherUserPassword"));
        SignedIn.waitFor("bob's folders", () -> SignedIn.rows(browser).equals(Arrays.asList("My Files")));
    }

    @Test
    public void newFolder() throws Exception {
        // New holds Old with a file in it, so opening New lists Old.
        seed("New/Old/x.txt");
        FileBrowserActivity browser = app.fileBrowser().get();
        openJobFolder(browser, "New", "Old");
        // The floating button opens the create-new sheet, and its createFolder row opens the name
        // prompt.
        SignedIn.click(browser.findViewById(R.id.fileBrowserFloatingAction));
        SignedIn.click(sheet(browser, CreateNewDialog.class).findViewById(R.id.createFolder));
        DialogFragment prompt = prompt(browser, null);
        View view = prompt.getDialog().getWindow().getDecorView();
        // An empty name disables OK and shows the invalid-name error before anything is sent.
        SignedIn.type(view.findViewById(R.id.inputText), "");
        assertFalse(view.findViewById(R.id.alertRightButton).isEnabled());
        assertEquals(browser.getString(R.string.invalidFileName), text(view, R.id.errorMsg));
        answer(prompt, "Drafts");
        // The new folder opens; it is empty, and its parent lists it.
        SignedIn.waitFor("the new folder", () -> "Drafts".equals(browser.getSupportActionBar().getTitle())
                && browser.findViewById(R.id.fileBrowserEmptyFolderLayout).isShown());
        // The folder exists on the server's disk, not only in the app.
        assertTrue(app.server().file("alice", "files/My Files/Jobs/New/Drafts").isDirectory());
        browser.onBackPressed();
        // Back, the parent may be listed from the app's cache first; pulled down, it is listed anew.
        SignedIn.waitFor("New", () -> SignedIn.rows(browser).contains("Old"));
        pull(browser);
        // Drafts comes before Old in name order.
        SignedIn.waitFor("Drafts listed", () -> SignedIn.rows(browser).equals(Arrays.asList("Drafts", "Old")));

        SignedIn.click(browser.findViewById(R.id.fileBrowserFloatingAction));
        SignedIn.click(sheet(browser, CreateNewDialog.class).findViewById(R.id.createFolder));
        prompt = prompt(browser, null);
        // Old is taken, so a new prompt shows the conflict error and keeps the typed name for
        // editing.
        answer(prompt, "Old");
        prompt = prompt(browser, prompt);
        assertEquals(browser.getString(R.string.folderNameConflictMsg), text(prompt.getDialog().getWindow().getDecorView(), R.id.errorMsg));
        assertEquals("Old", ((TextView) prompt.getDialog().findViewById(R.id.inputText)).getText().toString());
    }

    @Test
    public void rename() throws Exception {
        // b.txt is seeded beside a.txt so that a rename onto it can conflict.
        seed("Rename/a.txt", "Rename/b.txt");
        FileBrowserActivity browser = app.fileBrowser().get();
        openJobFolder(browser, "Rename", "a.txt");
        action(browser, "a.txt", R.string.alertDialogRename);
        // a.txt becomes c.txt, and the re-sorted listing puts it after b.txt.
        answer(prompt(browser, null), "c.txt");
        SignedIn.waitFor("the new name", () -> SignedIn.rows(browser).equals(Arrays.asList("b.txt", "c.txt")));
        assertTrue(app.server().file("alice", "files/My Files/Jobs/Rename/c.txt").isFile());

        action(browser, "c.txt", R.string.alertDialogRename);
        DialogFragment prompt = prompt(browser, null);
        // The name of a sibling is refused with the rename conflict message, and the listing stays
        // as it was.
        answer(prompt, "b.txt");
        prompt = prompt(browser, prompt);
        assertEquals(browser.getString(R.string.renameConflictMessage), text(prompt.getDialog().getWindow().getDecorView(), R.id.errorMsg));
        assertEquals(Arrays.asList("b.txt", "c.txt"), SignedIn.rows(browser));
    }

    @Test
    public void deleteAndRestore() throws Exception {
        seed("Delete/a.txt", "Delete/b.txt", "Delete/c.txt", "Delete/d.txt");
        FileBrowserActivity browser = app.fileBrowser().get();
        openJobFolder(browser, "Delete", "a.txt");
        action(browser, "a.txt", R.string.menu_delete);
        confirmDelete(browser);
        SignedIn.waitFor("a.txt gone", () -> SignedIn.rows(browser).equals(Arrays.asList("b.txt", "c.txt", "d.txt")));
        // The deleted file sits in the server's trash at the same path, not in the folder.
        assertTrue(app.server().trash("alice", "files/My Files/Jobs/Delete/a.txt").isFile());

        // Two files are deleted at once through multi-select and the toolbar's deleteMultiple
        // item.
        select(browser, "b.txt", "c.txt");
        menu(browser, R.id.deleteMultiple);
        confirmDelete(browser);
        SignedIn.waitFor("b.txt and c.txt gone", () -> SignedIn.rows(browser).equals(Arrays.asList("d.txt")));

        // Showing deleted items lists them among the live ones in name order, with deleted names
        // struck through.
        menu(browser, R.id.action_show_deleted);
        SignedIn.waitFor("the deleted items", () -> SignedIn.rows(browser).equals(Arrays.asList("a.txt", "b.txt", "c.txt", "d.txt")));
        assertTrue(struck(browser, "a.txt") && struck(browser, "c.txt") && !struck(browser, "d.txt"));
        // A deleted item's actions sheet offers undelete, which puts the file back on disk.
        action(browser, "a.txt", R.string.undelete);
        SignedIn.waitFor("a.txt restored", () -> app.server().file("alice", "files/My Files/Jobs/Delete/a.txt").isFile());
        // The list reloads after the restore, which would clear a selection begun before it.
        SignedIn.waitFor("a.txt listed restored", () -> !struck(browser, "a.txt"));
        select(browser, "b.txt", "c.txt");
        // In the deleted-items view the deleteMultiple item restores the selection, as the files
        // reappearing on disk show.
        menu(browser, R.id.deleteMultiple);
        SignedIn.waitFor("b.txt and c.txt restored", () -> app.server().file("alice", "files/My Files/Jobs/Delete/c.txt").isFile());
        assertTrue(app.server().file("alice", "files/My Files/Jobs/Delete/b.txt").isFile());
        SignedIn.waitFor("the items shown live", () -> !struck(browser, "a.txt") && !struck(browser, "b.txt") && !struck(browser, "c.txt"));
    }

    @Test
    public void copyAndMove() throws Exception {
        seed("Copy/a.txt", "Copy/b.txt", "Copy/c.txt", "Copy/d.txt", "Copy/e.txt", "Copy/f.txt", "Copy/Target/x.txt");
        // The controller is kept because chooseFolder has to restart the browser and hand it the
        // chooser's result.
        ActivityController<FileBrowserActivity> controller = app.fileBrowser();
        FileBrowserActivity browser = controller.get();
        openJobFolder(browser, "Copy", "a.txt");
        action(browser, "a.txt", R.string.copy);
        // chooseFolder returns the listing shown when the result was delivered; done then waits
        // for the toast and for a newer listing of the same folder.
        FolderInfo listed = chooseFolder(controller, "My Files", "Jobs", "Copy", "Target");
        done(browser, listed, browser.getString(R.string.copyComplete, "a.txt", "Target"));
        // A copy puts the file in Target and keeps its row in Copy.
        assertTrue(target("a.txt").isFile() && SignedIn.rows(browser).contains("a.txt"));
        action(browser, "b.txt", R.string.move);
        listed = chooseFolder(controller, "My Files", "Jobs", "Copy", "Target");
        done(browser, listed, browser.getString(R.string.moveComplete, "b.txt", "Target"));
        // A move puts the file in Target and drops its row from Copy.
        assertTrue(target("b.txt").isFile() && !SignedIn.rows(browser).contains("b.txt"));

        select(browser, "c.txt", "d.txt");
        menu(browser, R.id.copyMultiple);
        listed = chooseFolder(controller, "My Files", "Jobs", "Copy", "Target");
        // The multi-item messages take a count, 2 here, in place of a file name.
        done(browser, listed, browser.getString(R.string.multiCopyComplete, 2, "Target"));
        assertTrue(target("c.txt").isFile() && target("d.txt").isFile());
        select(browser, "e.txt", "f.txt");
        menu(browser, R.id.moveMultiple);
        listed = chooseFolder(controller, "My Files", "Jobs", "Copy", "Target");
        done(browser, listed, browser.getString(R.string.multiMoveComplete, 2, "Target"));
        assertTrue(target("e.txt").isFile() && target("f.txt").isFile());
        // Left in Copy: the Target folder first, then a.txt, c.txt and d.txt; b, e and f were
        // moved.
        assertEquals(Arrays.asList("Target", "a.txt", "c.txt", "d.txt"), SignedIn.rows(browser));
    }

    @Test
    public void nameConflict() throws Exception {
        // Target already holds a.txt, b.txt and c.txt, so each copy or move below meets a name
        // conflict.
        seed("Conflict/a.txt", "Conflict/b.txt", "Conflict/c.txt", "Conflict/Target/a.txt", "Conflict/Target/b.txt", "Conflict/Target/c.txt");
        ActivityController<FileBrowserActivity> controller = app.fileBrowser();
        FileBrowserActivity browser = controller.get();
        openJobFolder(browser, "Conflict", "a.txt");
        String[] target = {"My Files", "Jobs", "Conflict", "Target"};
        File a = app.server().file("alice", "files/My Files/Jobs/Conflict/Target/a.txt");

        action(browser, "a.txt", R.string.copy);
        FolderInfo listed = chooseFolder(controller, target);
        // Rename keeps both files and gives the copy the base name, then " (1)", then the
        // extension: a (1).txt.
        SignedIn.click(sheet(browser, NameConflictDialog.class).findViewById(R.id.renameLayout));
        done(browser, listed, browser.getString(R.string.copyComplete, "a.txt", "Target"));
        assertTrue(new File(a.getParentFile(), "a (1).txt").isFile());

        action(browser, "a.txt", R.string.copy);
        listed = chooseFolder(controller, target);
        SignedIn.click(sheet(browser, NameConflictDialog.class).findViewById(R.id.replaceLayout));
        done(browser, listed, browser.getString(R.string.copyComplete, "a.txt", "Target"));
        // Replace overwrites Target/a.txt with the source, whose content seed wrote as its own
        // path, "Conflict/a.txt".
        assertEquals("Conflict/a.txt", new String(Files.readAllBytes(a.toPath())));

        // New content marks the target, so skip can be shown to leave it alone.
        Files.write(a.toPath(), "kept".getBytes());
        action(browser, "a.txt", R.string.copy);
        listed = chooseFolder(controller, target);
        SignedIn.click(sheet(browser, NameConflictDialog.class).findViewById(R.id.skipLayout));
        // Only the reload is awaited here, not a completion message.
        reloaded(browser, listed);
        assertEquals("kept", new String(Files.readAllBytes(a.toPath())));
        // Four entries: the seeded a.txt, b.txt and c.txt plus a (1).txt; skip added nothing.
        assertEquals(4, a.getParentFile().list().length);

        // Several items: one choice, applied to all.
        select(browser, "b.txt", "c.txt");
        menu(browser, R.id.moveMultiple);
        listed = chooseFolder(controller, target);
        View conflict = sheet(browser, NameConflictDialog.class);
        // Ticking apply-to-all before choosing makes one choice serve both conflicting items.
        SignedIn.click(conflict.findViewById(R.id.applyToAllCheckbox));
        SignedIn.click(conflict.findViewById(R.id.renameLayout));
        done(browser, listed, browser.getString(R.string.multiMoveComplete, 2, "Target"));
        // Both moved files were renamed by the same rule, giving b (1).txt and c (1).txt.
        assertTrue(new File(a.getParentFile(), "b (1).txt").isFile() && new File(a.getParentFile(), "c (1).txt").isFile());
        SignedIn.waitFor("b.txt and c.txt moved", () -> SignedIn.rows(browser).equals(Arrays.asList("Target", "a.txt")));
    }

    @Test
    public void sort() throws Exception {
        seed("Sort/Sub/x.txt", "Sort/b.txt", "Sort/a.txt", "Sort/c.txt");
        // b.txt becomes 300 bytes and c.txt 200, while a.txt keeps its seeded 10 bytes
        // ("Sort/a.txt"), so by size descending the files go b, c, a.
        Files.write(app.server().file("alice", "files/My Files/Jobs/Sort/b.txt").toPath(), new byte[300]);
        Files.write(app.server().file("alice", "files/My Files/Jobs/Sort/c.txt").toPath(), new byte[200]);
        FileBrowserActivity browser = app.fileBrowser().get();
        openJobFolder(browser, "Sort", "a.txt");
        // The default order is by name, with the folder first.
        assertEquals(Arrays.asList("Sub", "a.txt", "b.txt", "c.txt"), SignedIn.rows(browser));

        Dialog dialog = sortDialog(browser);
        SignedIn.click(dialog.findViewById(R.id.sortBySize));
        SignedIn.click(dialog.findViewById(R.id.sortDescending));
        SignedIn.click(dialog.findViewById(R.id.sortDoneButton));
        // Sub stays first even when sorting by size, because folders are kept ahead of files.
        List<String> bySize = Arrays.asList("Sub", "b.txt", "c.txt", "a.txt");
        SignedIn.waitFor("the listing by size", () -> SignedIn.rows(browser).equals(bySize));

        // The choice is kept: the dialog shows it, and a folder opened again follows it.
        dialog = sortDialog(browser);
        assertTrue(((CompoundButton) dialog.findViewById(R.id.sortBySize)).isChecked() && ((CompoundButton) dialog.findViewById(R.id.sortDescending)).isChecked());
        dialog.dismiss();
        // Leaving and reopening the folder shows that the kept sort also applies to a fresh
        // listing.
        browser.onBackPressed();
        SignedIn.waitFor("Jobs", () -> SignedIn.rows(browser).contains("Sort"));
        open(browser, "Sort", "a.txt");
        assertEquals(bySize, SignedIn.rows(browser));
    }

    @Test
    public void details() throws Exception {
        ActivityController<FileBrowserActivity> controller = app.fileBrowser();
        FileBrowserActivity browser = controller.get();
        open(browser, "My Files", "Projects");
        open(browser, "Projects", "plan.txt");
        action(browser, "plan.txt", R.string.menu_info);
        // The info action starts FileDetailsActivity; SignedIn.next builds it from the intent the
        // browser started.
        FileDetailsActivity details = SignedIn.<FileDetailsActivity>next(controller).get();
        View view = details.getWindow().getDecorView();
        File plan = app.server().file("alice", "files/My Files/Projects/plan.txt");
        assertEquals(details.getString(R.string.fileDetailsHeader), details.getSupportActionBar().getTitle());
        assertEquals("plan.txt", text(view, R.id.headerName));
        assertEquals(FileBrowserPresenter.bytesToTextUnits(plan.length()), text(view, R.id.size));
        assertEquals(details.getString(R.string.modifiedBy), text(view, R.id.lastAction));
        // The modifier shown is the signed-in user's full name.
        assertEquals("Alice Adams", text(view, R.id.dudeName));
        // The same pattern in the default locale, applied to the file's modification time on disk,
        // must match the screen text exactly.
        assertEquals(new SimpleDateFormat("MMM d, yyyy hh:mm a").format(new Date(plan.lastModified())), text(view, R.id.actionDate));
        // The parent shown is the folder's own name, not its full path.
        assertEquals("Projects", text(view, R.id.parentFolder));
    }

    // ---- helpers

    /** Opens the sort dialog from the menu. */
    static Dialog sortDialog(Activity browser) {
        menu(browser, R.id.action_sort);
        // The sort dialog is a framework DialogFragment tagged with its class's simple name, so it
        // is looked up in getFragmentManager, not the support one.
        SignedIn.waitFor("the sort dialog", () -> browser.getFragmentManager().findFragmentByTag(SortDialogFragment.class.getSimpleName()) != null);
        return ((DialogFragment) browser.getFragmentManager().findFragmentByTag(SortDialogFragment.class.getSimpleName())).getDialog();
    }

    /** Waits for the app's message that an action is done and for a reload of the listing after the one given. */
    static void done(FileBrowserActivity browser, FolderInfo listed, String message) {
        // SignedIn.toast gives the latest toast's text; chooseFolder resets toasts first, so a
        // message from an earlier action cannot satisfy this wait.
        SignedIn.waitFor(message, () -> message.equals(SignedIn.toast()));
        reloaded(browser, listed);
    }

    /**
     * A reload is detected by identity: ItemsBrowser must hold a FolderInfo other than the one
     * given, for the same href, so navigating to another folder does not count.
     */
    static void reloaded(FileBrowserActivity browser, FolderInfo listed) {
        ItemsBrowser items = (ItemsBrowser) browser.getMapper().getValueForKey(ItemsBrowser.class);
        SignedIn.waitFor("the reload", () -> items.getCurrentFolderInfo() != listed && listed.href.equals(items.getHref()));
    }

    /**
     * Resolves a name inside Copy/Target on the server's disk.
     */
    static File target(String name) {
        return app.server().file("alice", "files/My Files/Jobs/Copy/Target/" + name);
    }

    /**
     * In the folder chooser the browser opened, goes down the folders and presses its choose
     * button; the browser comes back and gets the result. Returns the listing then shown.
     */
    static FolderInfo chooseFolder(ActivityController<FileBrowserActivity> browser, String... path) {
        // The action starts the chooser, which Robolectric only records, so the test waits for
        // that intent and builds the chooser itself through SignedIn.next.
        SignedIn.waitFor("the chooser", () -> shadowOf(browser.get()).peekNextStartedActivity() != null);
        ItemsBrowser items = (ItemsBrowser) browser.get().getMapper().getValueForKey(ItemsBrowser.class);
        // Captured before the chooser browses, because chooser and browser share one ItemsBrowser
        // and the chooser moves its current folder.
        FolderInfo shown = items.getCurrentFolderInfo();
        ActivityController<FolderBrowserActivity> chooser = SignedIn.next(browser);
        FolderBrowserActivity activity = chooser.get();
        for (String folder : path) {
            SignedIn.waitFor(folder + " in the chooser", () -> SignedIn.rows(activity).contains(folder));
            SignedIn.click(SignedIn.row(activity, folder));
            // Each tap is confirmed by the chooser's folder name heading before the next folder is
            // looked for.
            SignedIn.waitFor(folder + " opened", () -> folder.equals(text(activity.getWindow().getDecorView(), R.id.folderBrowserFolderName)));
        }
        SignedIn.click(activity.findViewById(R.id.folderBrowserChooseFolder));
        assertTrue(activity.isFinishing());
        // The finished chooser is taken down before the browser restarts, in the order a device
        // would run them.
        chooser.pause().stop().destroy();
        // The chooser browsed the app's one list of items: back, the browser lists its folder
        // again. The result is handed over once that listing is in (on a device it lands long
        // before the action ends), so that the action's own reload comes after it.
        browser.restart().start().resume();
        // The wait ends when the shared ItemsBrowser again holds a new listing of the browser's
        // own folder.
        SignedIn.waitFor("the browser's folder", () -> items.getCurrentFolderInfo() != shown && shown.href.equals(items.getHref()));
        FolderInfo listed = items.getCurrentFolderInfo();
        // Clears earlier toasts, so that done only matches this action's message.
        ShadowToast.reset();
        // Hands the chooser's result code and intent to the browser, with the chooser's starting
        // intent as the request, as the result of that activity.
        shadowOf(browser.get()).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        return listed;
    }

    /** Presses Delete in the app's delete confirmation. */
    static void confirmDelete(Activity browser) {
        String tag = ConfirmDeleteDialog.class.getName();
        // The confirmation is a framework DialogFragment tagged with its class name, and its left
        // button confirms the delete.
        SignedIn.waitFor("the confirmation", () -> browser.getFragmentManager().findFragmentByTag(tag) != null);
        SignedIn.click(((DialogFragment) browser.getFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(R.id.alertLeftButton));
    }

    /** Whether the row shows a deleted item: its name struck through. */
    static boolean struck(Activity browser, String row) {
        // Tests the strike-through bit of the name's paint flags; any other flags on the text do
        // not matter.
        return (((TextView) SignedIn.row(browser, row).findViewById(R.id.fileBrowserRowName)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
    }

    /** Starts multi-select from the menu and ticks the rows. */
    static void select(Activity browser, String... rows) {
        menu(browser, R.id.action_select);
        for (String row : rows) {
            SignedIn.click(SignedIn.row(browser, row));
            // Each tap must tick the row's checkbox, so a tap that opened the item instead fails
            // here.
            assertTrue(((CompoundButton) SignedIn.row(browser, row).findViewById(R.id.fileBrowserRowSelected)).isChecked());
        }
    }

    /** Puts files into alice's folder My Files/Jobs on the stand-in, each test into a folder of its own. */
    static void seed(String... paths) throws Exception {
        for (String path : paths) {
            // Each file holds its own seed path as content, so copies can be told apart by
            // content, and mkdirs creates the folders a path needs.
            File file = app.server().file("alice", "files/My Files/Jobs/" + path);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), path.getBytes());
        }
    }

    /** Opens a row's actions sheet with its "i" button and taps the action with the label. */
    static void action(FileBrowserActivity browser, String row, int label) {
        // The row's info button, not the row, opens the item's actions sheet.
        SignedIn.click(SignedIn.row(browser, row).findViewById(R.id.fileBrowserRowInfo));
        // Menus.withText looks for a view in the sheet with the label's text; a null result means
        // the action was not offered.
        View action = Menus.withText(sheet(browser, ItemActionsDialog.class), browser.getString(label));
        assertTrue(browser.getString(label) + " offered", action != null);
        SignedIn.click(action);
    }

    /** The bottom sheet of the type the browser shows: the + menu, an item's actions, a name conflict. */
    static View sheet(FileBrowserActivity browser, Class<? extends BottomDialog> type) {
        String tag = BottomDialog.class.getName();
        // All bottom sheets share one tag, BottomDialog's class name, so the wait checks both the
        // type and that its dialog is showing, not only added.
        SignedIn.waitFor(type.getSimpleName(), () -> type.isInstance(browser.getSupportFragmentManager().findFragmentByTag(tag))
                && ((BottomDialog) browser.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().isShowing());
        return ((BottomDialog) browser.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    /** Waits for the app's input prompt, a new one when the previous is given. */
    static DialogFragment prompt(Activity browser, DialogFragment previous) {
        SignedIn.waitFor("the prompt", () -> {
            Fragment shown = browser.getFragmentManager().findFragmentByTag(MelterioAlertDialog.class.getName());
            // Matches only a showing dialog other than the previous one, because after a refused
            // answer the old fragment can still be found under the tag.
            return shown != null && shown != previous && ((DialogFragment) shown).getDialog() != null && ((DialogFragment) shown).getDialog().isShowing();
        });
        return (DialogFragment) browser.getFragmentManager().findFragmentByTag(MelterioAlertDialog.class.getName());
    }

    /** Types into the prompt and presses its OK button. */
    static void answer(DialogFragment prompt, String text) {
        View view = prompt.getDialog().getWindow().getDecorView();
        // The text replaces whatever the input held, then the right button, OK, sends it.
        SignedIn.type(view.findViewById(R.id.inputText), text);
        SignedIn.click(view.findViewById(R.id.alertRightButton));
    }

    /** Opens My Files/Jobs and the folder in it, and waits for it to list the expected name. */
    static void openJobFolder(Activity browser, String folder, String expected) {
        // Each step waits for the next name before tapping it, so the whole chain never taps a row
        // that is not listed yet.
        open(browser, "My Files", "Jobs");
        open(browser, "Jobs", folder);
        open(browser, folder, expected);
    }

    /** Taps a row and waits for the folder to list the expected name. */
    static void open(Activity browser, String name, String expected) {
        SignedIn.click(SignedIn.row(browser, name));
        // The wait uses an expected name in the new folder, not the tapped one, so it ends only
        // once that folder's listing is shown.
        SignedIn.waitFor(name + " listed", () -> SignedIn.rows(browser).contains(expected));
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static int icon(Activity browser, String name) {
        // Reads the resource id Robolectric recorded when the row's drawable was created.
        return shadowOf(((ImageView) SignedIn.row(browser, name).findViewById(R.id.fileBrowserRowIcon)).getDrawable()).getCreatedFromResId();
    }

    /** Opens the drawer and taps one of its rows. */
    static void drawer(Activity browser, int row) {
        DrawerLayout drawer = (DrawerLayout) browser.findViewById(R.id.fileBrowserDrawerLayout);
        // Opened without animation; idling the main looper then runs the posted work, so the
        // drawer's row can be clicked.
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        SignedIn.click(browser.findViewById(row));
        // The app slides the drawer shut, an animation run while drawing, which Robolectric does
        // not do: it is shut here at once.
        drawer.closeDrawer(GravityCompat.START, false);
    }

    /** Pulls the list down with a finger, far enough to refresh. */
    static void pull(Activity browser) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) browser.findViewById(R.id.fileBrowserSwipeRefresh);
        // All events share one down time; the moves step y from 60 to 450 by 30, 14 moves carrying
        // the finger 400 pixels below the down at 50.
        long time = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 60; y <= 450; y += 30) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + 500, MotionEvent.ACTION_UP, 100, 450, 0));
        // isRefreshing shows that the gesture took; the refresh itself still has to be started by
        // hand.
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
        // Tapping only a visible, enabled item keeps the test to what a user could press.
        assertTrue(toolbar.getMenu().findItem(item).isVisible() && toolbar.getMenu().findItem(item).isEnabled());
        toolbar.getMenu().performIdentifierAction(item, 0);
        // Runs the main looper's queued work, so the item's action has taken effect before the
        // caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
