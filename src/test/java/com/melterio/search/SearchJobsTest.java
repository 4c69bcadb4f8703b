/*
 * Exercises the search screen opened from the file browser's toolbar under Robolectric. Queries
 * are typed and submitted with the keyboard's search action, results are read from the
 * RecyclerView, sorted through the sort dialog and scoped by two tabs, and recent queries are
 * listed, removed and reused. Results then open items and start each job of the actions sheet, and
 * the intents they start are checked through Robolectric shadows. Screens are activity
 * controllers: openSearch goes from the browser to search, and back or an explicit restart hands
 * the upper screen's result to the one below. The third test first adds folders and files through
 * the signed-in session.
 */
package com.melterio.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cloudboxshare.R;
import com.melterio.fileBrowser.FileBrowserActivity;
import com.melterio.fileBrowser.folderBrowser.FolderBrowserActivity;
import com.melterio.pluginsInterfaces.Session;
import com.melterio.preview.PreviewActivity;
import com.melterio.publicLink.NewLinkActivity;
import com.melterio.sort.SortDialogFragment;
import com.melterio.testUtils.EspressoIdlingResource;
import com.melterio.testUtils.IdlingResourceTestsSync;
import com.melterio.testsupport.SignedIn;
import com.melterio.views.ConfirmDeleteDialog;
import com.melterio.views.MelterioAlertDialog;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Search from the file browser's menu, against the stand-in's search of names below a folder.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
    /**
     * One signed-in app shared by all three tests.
     */
    @ClassRule
    public static SignedIn app = new SignedIn();

    /** Types the query and presses the keyboard's search key. */
    private static void search(Activity search, String query) {
        EditText text = (EditText) search.findViewById(R.id.searchQuery);
        SignedIn.type(text, query);
        // Sends IME_ACTION_SEARCH to the field as the keyboard's key would; typing alone is not
        // relied on to start a search.
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** The names the results list shows. */
    private static List<String> results(Activity search) {
        List<String> names = new ArrayList<>();
        RecyclerView list = (RecyclerView) search.findViewById(R.id.searchResultsRecyclerView);
        // With isShown in the loop condition, hidden results give an empty list, e.g. while the
        // no-results view shows.
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.fileBrowserRowName)).getText().toString());
        }
        return names;
    }

    /** Sorts the results with the menu's sort dialog. */
    private static void sort(Activity search, int method, int order) {
        SignedIn.clickMenu((Toolbar) search.findViewById(R.id.toolbar), R.id.action_sort);
        // The dialog's fragment tag is SortDialogFragment's simple name, unlike the full class
        // names used for the other dialogs here; it is added later, hence the wait.
        SignedIn.waitFor("the sort dialog", () -> search.getFragmentManager().findFragmentByTag(SortDialogFragment.class.getSimpleName()) != null);
        Dialog dialog = ((DialogFragment) search.getFragmentManager().findFragmentByTag(SortDialogFragment.class.getSimpleName())).getDialog();
        // method and order are view ids inside the dialog, such as sortBySize and sortDescending;
        // Done applies both.
        SignedIn.click(dialog.findViewById(method));
        SignedIn.click(dialog.findViewById(order));
        SignedIn.click(dialog.findViewById(R.id.sortDoneButton));
    }

    private static ActivityController<SearchActivity> openSearch(ActivityController<FileBrowserActivity> browser) {
        // The search menu item starts SearchActivity, and SignedIn.next yields the controller of
        // the activity the browser started.
        SignedIn.clickMenu((Toolbar) browser.get().findViewById(R.id.fileBrowserToolbar), R.id.action_search);
        return SignedIn.next(browser);
    }

    @Test
    public void searchBelowTheFolderOrTheRootSortedAndEmpty() throws Exception {
        ActivityController<FileBrowserActivity> browser = app.fileBrowser();
        SignedIn.openFolders(browser.get(), "My Files");
        ActivityController<SearchActivity> search = openSearch(browser);
        // Search is scoped to the folder open in the browser, passed as its encoded href.
        assertEquals("My%20Files", search.get().getIntent().getStringExtra(SearchActivity.FOLDER_HREF));
        TabLayout tabs = (TabLayout) search.get().findViewById(R.id.searchTabs);
        // Tab 0 names the current folder and tab 1 the root.
        assertEquals("My Files", tabs.getTabAt(0).getText());
        assertEquals("Cloud Drive", tabs.getTabAt(1).getText());

        search(search.get(), "e");
        // Expected order puts the folder first, then the files.
        SignedIn.waitFor("the results", () -> Arrays.asList("Projects", "Notes.txt", "sunset.png").equals(results(search.get())));
        sort(search.get(), R.id.sortBySize, R.id.sortDescending);
        // By size descending the folder stays first and sunset.png comes before Notes.txt, so
        // sunset.png is expected to be the larger file.
        SignedIn.waitFor("the results by size", () -> Arrays.asList("Projects", "sunset.png", "Notes.txt").equals(results(search.get())));

        // Nothing below My Files has "files" in its name; the root has My Files itself.
        search(search.get(), "files");
        SignedIn.waitFor("the empty view", () -> search.get().findViewById(R.id.searchNoResults).isShown());
        // The tab strip's first child holds the tab views; child 1 is the root tab, and selecting
        // it reruns "files" over the root.
        SignedIn.click(((ViewGroup) tabs.getChildAt(0)).getChildAt(1));
        SignedIn.waitFor("the root's results", () -> Arrays.asList("My Files").equals(results(search.get())));
        search(search.get(), "e");
        // From the root, "e" matches folders at every depth as well as files, with the folders
        // listed first.
        List<String> root = Arrays.asList("My Files", "Projects", "Shared With Me", "Users", "sunset.png", "Notes.txt");
        SignedIn.waitFor("the root's results", () -> root.equals(results(search.get())));
        // Sorting by name ascending only swaps the two files; the folders stay ahead of them.
        sort(search.get(), R.id.sortByName, R.id.sortAscending);
        SignedIn.waitFor("the root's results by name", () -> results(search.get()).equals(
                Arrays.asList("My Files", "Projects", "Shared With Me", "Users", "Notes.txt", "sunset.png")));

        // A folder found opens in the file browser.
        SignedIn.click(resultRow(search.get(), "My Files"));
        assertTrue(search.get().isFinishing());
        assertEquals("My%20Files", shadowOf(search.get()).getNextStartedActivity().getStringExtra(FileBrowserActivity.START_HREF));
    }

    /** Leaves search with back; the file browser gets its result and is on the screen again. */
    private static void back(ActivityController<FileBrowserActivity> browser, ActivityController<SearchActivity> search) {
        // Search's result code and intent are handed to the browser by hand through the shadows
        // before the browser resumes.
        search.get().onBackPressed();
        assertTrue(search.get().isFinishing());
        shadowOf(browser.get()).receiveResult(search.get().getIntent(), shadowOf(search.get()).getResultCode(), shadowOf(search.get()).getResultIntent());
        browser.resume();
        // Projects in the rows shows that My Files is listed again.
        SignedIn.waitFor("the folder", () -> SignedIn.rows(browser.get()).contains("Projects"));
    }

    /**
     * Reads the recent queries shown, with the same isShown guard as results, so a hidden list
     * gives none.
     */
    private static List<String> recent(Activity search) {
        ListView list = (ListView) search.findViewById(R.id.searchRecentList);
        List<String> queries = new ArrayList<>();
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            queries.add(((TextView) list.getChildAt(i).findViewById(R.id.recentSearchText)).getText().toString());
        }
        return queries;
    }

    @Test
    public void recentSearchesOfferedAgainAndCleared() throws Exception {
        ActivityController<FileBrowserActivity> browser = app.fileBrowser();
        SignedIn.openFolders(browser.get(), "My Files");
        ActivityController<SearchActivity> search = openSearch(browser);
        // With no recent searches the background shows in place of the list; the last step expects
        // it back once the list is emptied.
        assertTrue(search.get().findViewById(R.id.searchBackground).isShown());
        // Two queries in turn; each one submitted is expected among the recent searches.
        search(search.get(), "plan");
        SignedIn.waitFor("the results", () -> results(search.get()).contains("plan.txt"));
        search(search.get(), "notes");
        SignedIn.waitFor("the results", () -> results(search.get()).contains("Notes.txt"));
        back(browser, search);

        ActivityController<SearchActivity> again = openSearch(browser);
        // Newest first, and still present after going back to the browser and opening a new search
        // screen.
        assertEquals(Arrays.asList("notes", "plan"), recent(again.get()));
        // The remove control inside row 0 drops that entry at once.
        SignedIn.click(((ListView) again.get().findViewById(R.id.searchRecentList)).getChildAt(0).findViewById(R.id.recentSearchRemove));
        assertEquals(Arrays.asList("plan"), recent(again.get()));
        ListView recentList = (ListView) again.get().findViewById(R.id.searchRecentList);
        // Clicking a recent row fills the field with its query and runs it; only plan.txt matches
        // "plan".
        recentList.performItemClick(recentList.getChildAt(0), 0, 0);
        assertEquals("plan", ((EditText) again.get().findViewById(R.id.searchQuery)).getText().toString());
        SignedIn.waitFor("the results", () -> Arrays.asList("plan.txt").equals(results(again.get())));
        back(browser, again);

        ActivityController<SearchActivity> third = openSearch(browser);
        // The removal lasted across screens: only plan is offered.
        assertEquals(Arrays.asList("plan"), recent(third.get()));
        SignedIn.click(((ListView) third.get().findViewById(R.id.searchRecentList)).getChildAt(0).findViewById(R.id.recentSearchRemove));
        // Removing the last entry brings the empty background back.
        assertTrue(third.get().findViewById(R.id.searchBackground).isShown());
    }

    /** Opens the sheet of a result and clicks one of its actions. */
    private static void resultAction(ActivityController<SearchActivity> search, String name, int action) {
        // The row's info view opens the actions sheet, where the action is found by its label
        // text.
        SignedIn.click(resultRow(search.get(), name).findViewById(R.id.fileBrowserRowInfo));
        SignedIn.clickText(SignedIn.sheet(search.get()), search.get().getString(action));
    }

    private static View resultRow(Activity search, String name) {
        // An index in the shown names is also the child index, so the row must be on screen; the
        // assertion names the missing item.
        int index = results(search).indexOf(name);
        assertTrue(name + " found", index >= 0);
        return ((RecyclerView) search.findViewById(R.id.searchResultsRecyclerView)).getChildAt(index);
    }

    @Test
    public void resultOpenedAndItsSheetStartsTheItemsJobs() throws Exception {
        // Adds Drafts with two files and an empty Old folder through the session, then launches
        // the app to the browser.
        Session session = (Session) app.signIn().getValueForKey(Session.class);
        session.createNewFolder("My Files", "Drafts");
        session.createNewFile("My Files/Drafts/draft.png");
        session.createNewFile("My Files/Drafts/draft list.txt");
        session.createNewFolder("My Files", "Old");
        ActivityController<FileBrowserActivity> browser = SignedIn.toFileBrowser(SignedIn.launch());
        SignedIn.openFolders(browser.get(), "My Files");
        ActivityController<SearchActivity> search = openSearch(browser);
        search(search.get(), "draft");
        // Folder first, then files by name: "draft list.txt" precedes "draft.png" because a space
        // sorts before a dot.
        SignedIn.waitFor("the results", () -> Arrays.asList("Drafts", "draft list.txt", "draft.png").equals(results(search.get())));

        // A file result opens PreviewActivity with the item's encoded href in the "href" extra.
        SignedIn.click(resultRow(search.get(), "draft.png"));
        Intent preview = shadowOf(search.get()).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("My%20Files/Drafts/draft.png", preview.getStringExtra("href"));

        // Each of the sheet's jobs starts on the result: open in, rename, copy, move, links, delete.
        SignedIn.installViewer("text/plain");
        resultAction(search, "draft list.txt", R.string.menu_open_in);
        SignedIn.waitFor("the viewer", () -> shadowOf(search.get()).peekNextStartedActivity() != null);
        Intent view = shadowOf(search.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());

        resultAction(search, "draft list.txt", R.string.alertDialogRename);
        // The rename dialog is tagged with MelterioAlertDialog's name; its focused field must hold
        // the current name, and it is dismissed without renaming.
        DialogFragment rename = (DialogFragment) search.get().getFragmentManager().findFragmentByTag(MelterioAlertDialog.class.getName());
        assertEquals("draft list.txt", ((EditText) rename.getDialog().getWindow().getDecorView().findFocus()).getText().toString());
        rename.dismiss();

        resultAction(search, "draft list.txt", R.string.copy);
        // Copy starts the folder chooser with the operation label and the item's encoded href,
        // e.g. draft%20list.txt.
        Intent choose = shadowOf(search.get()).getNextStartedActivity();
        assertEquals(FolderBrowserActivity.class.getName(), choose.getComponent().getClassName());
        assertEquals(search.get().getString(R.string.copy), choose.getStringExtra("operation"));
        assertEquals("My%20Files/Drafts/draft%20list.txt", choose.getStringExtra(FolderBrowserActivity.RESULT_PARAM_ITEM_HREF));

        resultAction(search, "draft list.txt", R.string.itemActionPublicLinks);
        // The sheet's links job starts NewLinkActivity directly, with the item's href in
        // RESOURCE_HREF.
        Intent links = shadowOf(search.get()).getNextStartedActivity();
        assertEquals(NewLinkActivity.class.getName(), links.getComponent().getClassName());
        assertEquals("My%20Files/Drafts/draft%20list.txt", links.getStringExtra(NewLinkActivity.RESOURCE_HREF));

        // Moved to a folder chosen in the chooser, it is there, and the results are searched again.
        resultAction(search, "draft list.txt", R.string.move);
        ActivityController<FolderBrowserActivity> chooser = SignedIn.next(search);
        // Each folder click opens that folder in the chooser, and each wait shows the next level
        // loaded; Old is empty, so no rows.
        SignedIn.waitFor("the chooser's folders", () -> SignedIn.rows(chooser.get()).contains("My Files"));
        SignedIn.click(SignedIn.row(chooser.get(), "My Files"));
        SignedIn.waitFor("My Files in the chooser", () -> SignedIn.rows(chooser.get()).contains("Old"));
        SignedIn.click(SignedIn.row(chooser.get(), "Old"));
        SignedIn.waitFor("Old in the chooser", () -> SignedIn.rows(chooser.get()).isEmpty());
        SignedIn.click(chooser.get().findViewById(R.id.folderBrowserChooseFolder));
        // The chooser is destroyed and search restarted before the chooser's result is delivered
        // to search.
        chooser.pause().stop().destroy();
        search.restart().start().resume();
        shadowOf(search.get()).receiveResult(chooser.get().getIntent(), shadowOf(chooser.get()).getResultCode(), shadowOf(chooser.get()).getResultIntent());
        // Still three results, and the moved file's row texts now contain Old, its new parent; the
        // file is also checked on the server's disk.
        SignedIn.waitFor("the results searched again", () -> results(search.get()).size() == 3
                && SignedIn.texts(resultRow(search.get(), "draft list.txt"), new ArrayList<>()).toString().contains("Old"));
        assertTrue(app.server().file("alice", "files/My Files/Old/draft list.txt").isFile());

        // Deleted, it leaves the results, which are searched again.
        resultAction(search, "draft list.txt", R.string.menu_delete);
        DialogFragment delete = (DialogFragment) search.get().getFragmentManager().findFragmentByTag(ConfirmDeleteDialog.class.getName());
        // The left button confirms the deletion.
        SignedIn.click(delete.getDialog().findViewById(R.id.alertLeftButton));
        SignedIn.waitFor("the results searched again", () -> Arrays.asList("Drafts", "draft.png").equals(results(search.get())));
        assertEquals("The item \"draft list.txt\" was deleted", SignedIn.toast());

        // The cached results shown first are searched again in the background; that answer comes
        // before the results are left.
        EspressoIdlingResource pending = (EspressoIdlingResource) search.get().getMapper().getValueForKey(IdlingResourceTestsSync.class);
        // Waits until the idling resource in search's mapper reports idle, then drains the main
        // looper so the background answer is applied before the next action.
        SignedIn.waitFor("the background search", () -> pending.getIdlingResource().isIdleNow());
        shadowOf(Looper.getMainLooper()).idle();
        // Open parent folder finishes search and starts the browser at the result's parent href.
        resultAction(search, "draft.png", R.string.openParentFolder);
        assertTrue(search.get().isFinishing());
        assertEquals("My%20Files/Drafts", shadowOf(search.get()).peekNextStartedActivity().getStringExtra(FileBrowserActivity.START_HREF));
        // The new browser's title and rows show that it opened Drafts.
        ActivityController<FileBrowserActivity> parent = SignedIn.next(search);
        SignedIn.waitFor("the parent folder", () -> "Drafts".contentEquals(parent.get().getSupportActionBar().getTitle())
                && SignedIn.rows(parent.get()).contains("draft.png"));
    }
}
