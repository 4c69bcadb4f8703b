/*
 * Robolectric tests of CollaborationActivity, opened from an item's actions sheet in the file
 * browser's My Files, against the shared server. They cover inviting a user, a group and an email
 * address with edited access, resending, removing one or all collaborators, leaving without
 * saving, and addresses that are refused. The rows helper joins the texts of each laid-out row of
 * the shared-with list with " | ", so expected rows are written in that form. Saved results are
 * checked by the invitations the server records and by opening the screen again. The share helper
 * saves shares through the app's Session directly, so a test can start from existing
 * collaborators.
 */
package com.melterio.collaboration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.arch.lifecycle.Lifecycle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.cloudboxshare.R;
import com.melterio.UseCases.collaboration.SaveCollaboration;
import com.melterio.UseCases.collaboration.models.CollaborationSearchType;
import com.melterio.UseCases.collaboration.models.ListSharesResult;
import com.melterio.UseCases.collaboration.models.SearchCollaborationMembersParam;
import com.melterio.UseCases.collaboration.models.Share;
import com.melterio.fileBrowser.FileBrowserActivity;
import com.melterio.pluginsInterfaces.Session;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.melterio.testsupport.Menus;
import com.melterio.testsupport.SignedIn;
import com.melterio.views.ConfirmExitWithoutSaveDialog;
import com.melterio.views.ConfirmRemoveAllCollaboratorsDialog;
import com.melterio.views.ConfirmRemoveCollaboratorDialog;
import com.melterio.views.ProgressDialog;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Collaboration: from the item actions sheet, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class CollaborationJobsTest {
    /**
     * One server and app setup shared by the tests as a JUnit class rule.
     */
    @ClassRule
    public static SignedIn app = new SignedIn();

    /**
     * The owner row as rows renders it; open waits for it, and tests cut the list at its index to
     * read the collaborators after it.
     */
    private static final String OWNER = "AA | Alice Adams | Owner";

    @Test
    public void inviteUsersGroupsAndAnEmailEditThemAndSave() throws Exception {
        ActivityController<FileBrowserActivity> browser = myFiles();
        // The Projects folder in My Files; open returns once the owner row is listed.
        ActivityController<CollaborationActivity> collaboration = open(browser, "Projects");
        CollaborationActivity screen = collaboration.get();
        assertTrue(rows(screen).contains(OWNER));

        // A user and a group of the stand-in's directory, found by typing.
        search(screen, "bo");
        // The search for bo finds Bob Brown among users, and clicking him adds him with the newly
        // added label.
        SignedIn.click(row(screen, "Bob Brown"));
        SignedIn.waitFor("Bob added", () -> rows(screen).contains(screen.getString(R.string.newly_added)));
        // A folder's new collaborator may be given preview only, as a saved one may.
        SignedIn.click(row(screen, "Bob Brown"));
        // In the edit view the access switch opens a popup menu; preview only is picked there, and
        // the back button returns to the list.
        SignedIn.click(screen.findViewById(R.id.access_mode_switch));
        Menus.popupItem(screen.getString(R.string.permissionPreviewOnly));
        SignedIn.click(screen.findViewById(R.id.editCollaborationBackButton));
        search(screen, "des");
        // The TabLayout's first child is its strip of tab views, so getChildAt(1) is the second
        // tab, which switches the results to groups.
        SignedIn.click(((ViewGroup) ((TabLayout) screen.findViewById(R.id.searchTabs)).getChildAt(0)).getChildAt(1));
        SignedIn.waitFor("the group found", () -> rows(screen).equals(Arrays.asList("Design")));
        SignedIn.click(row(screen, "Design"));
        // The group is added with read and write access and an expiry 90 days from today, in the
        // date form the list shows.
        SignedIn.waitFor("Design added", () -> rows(screen).contains("Design | Read and write | | | " + day(90)));
        // An address that is no user is verified, then added as an external collaborator.
        search(screen, "dave@example.org");
        // An address matching no user shows the add-by-email button instead of results.
        SignedIn.waitFor("the offer to add by email", () -> screen.findViewById(R.id.add_by_mail_btn).isShown());
        SignedIn.click(screen.findViewById(R.id.add_by_mail_btn));
        SignedIn.waitFor("dave added", () -> row(screen, "dave@example.org") != null);

        // Its access, expiry and protection (verified by email, as the stand-in proposes for an address) are changed.
        SignedIn.click(row(screen, "dave@example.org"));
        SignedIn.click(screen.findViewById(R.id.access_mode_switch));
        Menus.popupItem(screen.getString(R.string.permissionReadOnly));
        // The expiry is set 20 days ahead through the date picker; the same Calendar gives the
        // expected date text after saving.
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, 20);
        Menus.pickDate(screen.findViewById(R.id.linkExpirationDateLayout), date);
        CompoundButton byEmail = (CompoundButton) screen.findViewById(R.id.verify_by_email_switch);
        // The verify-by-email switch starts checked for the address and the click turns it off;
        // the reopened screen must show it off.
        assertTrue(byEmail.isChecked());
        SignedIn.click(byEmail);
        SignedIn.click(screen.findViewById(R.id.editCollaborationBackButton));

        // Sending saves and finishes the screen; the toast counts three collaborators, and the
        // server records the invitations in the order added, Bob by his email.
        SignedIn.click(screen.findViewById(R.id.sendInvitation));
        SignedIn.waitFor("the save", screen::isFinishing);
        assertEquals(screen.getString(R.string.invitationSentToXCollaborators, 3), SignedIn.toast());
        assertEquals(Arrays.asList("bob@example.com", "Design", "dave@example.org"), app.server().invitations());

        // The next listing shows what the stand-in keeps.
        CollaborationActivity again = open(browser, "Projects").get();
        // The four rows after the owner as the server returns them: Bob with preview only, the
        // group, and the address with read only and the picked date.
        assertEquals(Arrays.asList(OWNER, "BB | Bob Brown | Preview only | | | " + day(90), "Design | Read and write | | | " + day(90),
                "dave@example.org | Read only | | | " + new SimpleDateFormat("MMM dd, yyyy").format(date.getTime())),
                rows(again).subList(rows(again).indexOf(OWNER), rows(again).indexOf(OWNER) + 4));
        SignedIn.click(row(again, "dave@example.org"));
        assertFalse(((CompoundButton) again.findViewById(R.id.verify_by_email_switch)).isChecked());
    }

    @Test
    public void resendRemoveOneOrAllAndLeaveWithoutSaving() throws Exception {
        ActivityController<FileBrowserActivity> browser = myFiles();
        // Two collaborators are saved through Session before the screen opens, so the test starts
        // from a listing that has them.
        share("My%20Files/Photos", "bob", "carol");
        CollaborationActivity screen = open(browser, "Photos").get();

        // Resend asks the stand-in to invite again.
        SignedIn.click(row(screen, "Bob Brown"));
        // The wait needs both Bob's invitation on the server and the progress dialog gone, so the
        // resend has finished before the next click.
        SignedIn.click(screen.findViewById(R.id.resend_invitation));
        SignedIn.waitFor("the invitation", () -> app.server().invitations().contains("bob@example.com")
                && screen.getFragmentManager().findFragmentByTag(ProgressDialog.class.getName()) == null);

        // Removing one, confirmed, takes it off the list; leaving unsaved asks first and keeps the stand-in's shares.
        SignedIn.click(screen.findViewById(R.id.remove_collaborator));
        // Confirming removes Bob only from the screen; the back press then shows, after the looper
        // idles, a dialog asking whether to leave without saving.
        confirm(screen, ConfirmRemoveCollaboratorDialog.class);
        assertEquals(null, row(screen, "Bob Brown"));
        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        confirm(screen, ConfirmExitWithoutSaveDialog.class);
        assertTrue(screen.isFinishing());
        // Reopening shows nothing was saved: both collaborators are still on the server.
        CollaborationActivity again = open(browser, "Photos").get();
        assertTrue(row(again, "Bob Brown") != null && row(again, "Carol Clark") != null);

        // Remove all, confirmed and saved, leaves only the owner.
        SignedIn.click(again.findViewById(R.id.remove_all_collaborator));
        // Remove all, confirmed and saved, leaves the owner followed by the sharing-options row.
        confirm(again, ConfirmRemoveAllCollaboratorsDialog.class);
        SignedIn.click(again.findViewById(R.id.sendInvitation));
        SignedIn.waitFor("the save", again::isFinishing);
        List<String> rows = rows(open(browser, "Photos").get());
        // Cutting at the owner's index keeps rows above the owner out of the comparison.
        assertEquals(Arrays.asList(OWNER, again.getString(R.string.sharing_options)), rows.subList(rows.indexOf(OWNER), rows.indexOf(OWNER) + 2));
    }

    /** Text matching nobody says so; an address the stand-in refuses to verify is not added, with the app's message. */
    @Test
    public void noMatchAndARefusedAddress() throws Exception {
        CollaborationActivity screen = open(myFiles(), "Notes.txt").get();
        search(screen, "zzz");
        assertTrue(screen.findViewById(R.id.no_match_layout).isShown());
        search(screen, "x@y@example.org");
        SignedIn.click(screen.findViewById(R.id.add_by_mail_btn));
        SignedIn.waitFor("the refusal", () -> screen.getString(R.string.ourPolicyDoensNotAllow).equals(SignedIn.toast()));
        assertEquals(null, row(screen, "x@y@example.org"));
    }

    @Test
    public void aServerOfVersionTenVerifiesAnAddress() throws Exception {
        ActivityController<FileBrowserActivity> browser = myFiles();
        // Version parts compare as numbers, so 10.0.0 is later than 5.5.0 and the address is verified.
        ((UserParamsStorage) SignedIn.appMapper().getValueForKey(UserParamsStorage.class)).storeServerVersion("10.0.0");
        CollaborationActivity screen = open(browser, "Notes.txt").get();
        search(screen, "x@y@example.org");
        SignedIn.click(screen.findViewById(R.id.add_by_mail_btn));
        SignedIn.waitFor("the refusal", () -> screen.getString(R.string.ourPolicyDoensNotAllow).equals(SignedIn.toast()));
        assertEquals(null, row(screen, "x@y@example.org"));
    }

    /**
     * Opens the signed-in file browser, enters My Files and waits until Notes.txt is listed, the
     * sign that the folder has loaded.
     */
    private static ActivityController<FileBrowserActivity> myFiles() throws Exception {
        ActivityController<FileBrowserActivity> browser = app.fileBrowser();
        SignedIn.click(SignedIn.row(browser.get(), "My Files"));
        SignedIn.waitFor("My Files listed", () -> SignedIn.rows(browser.get()).contains("Notes.txt"));
        return browser;
    }

    /** The item's collaborators, opened from its actions sheet, once listed. */
    private static ActivityController<CollaborationActivity> open(ActivityController<FileBrowserActivity> browser, String item) {
        // A browser left behind by an earlier collaboration screen may no longer be resumed, so it
        // is brought back to resumed before its actions sheet is used.
        if (!browser.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            browser.restart().start().resume();
        }
        // Picks the Collaborators action of the item's sheet and takes the activity it starts.
        Menus.itemAction(browser.get(), item, R.string.itemActionCollaborators);
        ActivityController<CollaborationActivity> collaboration = SignedIn.next(browser);
        SignedIn.waitFor("the collaborators", () -> rows(collaboration.get()).contains(OWNER));
        return collaboration;
    }

    /** Shares the item with the users as the app saves a collaboration, each found through the app's directory search. */
    private static void share(String href, String... users) throws Exception {
        // Builds a save request from the item's current shares and adds one share per user, whose
        // invitee is the first result of a user search limited to one.
        Session session = (Session) SignedIn.appMapper().getValueForKey(Session.class);
        SaveCollaboration.Request save = new SaveCollaboration.Request();
        save.href = href;
        save.info = session.listShares(href);
        for (String user : users) {
            SearchCollaborationMembersParam search = new SearchCollaborationMembersParam();
            search.setSearchTerm(user);
            search.setSearchType(CollaborationSearchType.USERS);
            search.setCountLimit(1);
            Share share = new Share();
            // An empty search result throws here, so each term must match its user.
            share.setInvitee(session.searchCollaborators(search).collaborators.get(0));
            save.info.getShares().add(share);
        }
        session.saveCollaboration(save);
    }

    /** Types in the search field and waits for the results, the offer to add by email or the no-match note. */
    private static void search(Activity screen, String text) {
        SignedIn.type(screen.findViewById(R.id.searchCollaborator), text);
        // The search starts once typing pauses.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        SignedIn.waitFor("the results for " + text, () -> screen.findViewById(R.id.collaborationProgressBar).getVisibility() != View.VISIBLE);
    }

    private static void confirm(Activity screen, Class<? extends DialogFragment> type) {
        // Each confirm dialog is found by its class name used as the fragment tag, and the left
        // button confirms in all three dialogs used here.
        DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag(type.getName());
        SignedIn.click(dialog.getDialog().findViewById(R.id.alertLeftButton));
    }

    private static View row(Activity screen, String text) {
        // Returns the first child of the shared-with list holding a view with the text, or null.
        // Only rows the RecyclerView has laid out are searched, and the class's h1200dp qualifier
        // gives room for more of them.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.shared_with_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Menus.withText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static List<String> rows(Activity screen) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.shared_with_recycler_view);
        // A hidden list gives an empty result; otherwise each laid-out row becomes its texts
        // joined with " | ".
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            rows.add(String.join(" | ", SignedIn.texts(list.getChildAt(i), new ArrayList<String>())));
        }
        return rows;
    }

    private static String day(int fromNow) {
        // The date fromNow days after today in the MMM dd, yyyy form, using the default locale and
        // time zone.
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, fromNow);
        return new SimpleDateFormat("MMM dd, yyyy").format(date.getTime());
    }
}
