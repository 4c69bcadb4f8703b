/*
 * Drives the public-link screens end to end under Robolectric. A link is created from a file's
 * actions sheet in the file browser, sent through a chosen app, listed, edited, resent and
 * deleted, and the server's links are read and changed through the app's mapper. Screens are
 * activity controllers: each step takes the next one with SignedIn.next and, on leaving, destroys
 * the upper controller before restarting the one below. The rows and waitForRows helpers read a
 * list screen's RecyclerView children as joined text, and pickApp answers, in order, the chooser
 * and the send intent a screen starts.
 */
package com.melterio.publicLink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.cloudboxshare.R;
import com.melterio.UseCases.collaboration.models.FileAccessMode;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.epics.link.GetPublicLinks;
import com.melterio.epics.link.PublicLink;
import com.melterio.epics.link.PublicLinkData;
import com.melterio.fileBrowser.FileBrowserActivity;
import com.melterio.testsupport.Menus;
import com.melterio.testsupport.SignedIn;
import com.melterio.views.ConfirmDeleteLinkDialog;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Public links: from the item actions sheet, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicLinksJobsTest {
    /**
     * One signed-in app shared by both tests; its server address also builds the link URL the
     * first test expects.
     */
    @ClassRule
    public static SignedIn app = new SignedIn();

    @Test
    public void createSendListChangeAndDeleteALink() throws Exception {
        ActivityController<FileBrowserActivity> browser = myFiles();
        Menus.itemAction(browser.get(), "Notes.txt", R.string.itemActionPublicLinks);
        // The sheet's public-links entry starts NewLinkActivity here, for a file without links;
        // once the item has links, openLinks expects EditPublicLinksActivity from the same entry.
        ActivityController<NewLinkActivity> newLink = SignedIn.next(browser);
        NewLinkActivity screen = newLink.get();
        SignedIn.click(screen.findViewById(R.id.publicLinkAccessModeSelector));
        Menus.popupItem(screen.getString(R.string.permissionPreviewOnly));
        // The same Calendar is kept and moved on later, so day(date) always gives the expiry the
        // list should show.
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, 10);
        Menus.pickDate(screen.findViewById(R.id.linkExpirationDateLayout), date);
        SignedIn.click(screen.findViewById(R.id.action_send));

        // The new link goes to the app the user picks; an email app gets the mail with the link.
        Intent send = pickApp(screen, "com.android.email");
        assertEquals("com.android.email", send.getPackage());
        // The HTML body must hold the file name in bold and a download URL on the test server's
        // address: a path under /ServicesPortal/public/, a token of word characters, then ?dl=1.
        assertTrue(send.getStringExtra(Intent.EXTRA_HTML_TEXT).matches(".*<b>Notes.txt</b>.*https://" + app.server().address() + "/ServicesPortal/public/\\w+\\?dl=1.*"));
        assertTrue(screen.isFinishing());
        // The finished link screen is torn down and the browser brought back through restart, as
        // returning to it would.
        newLink.pause().stop().destroy();
        browser.restart().start().resume();

        // The sheet now opens the list, which shows the link the stand-in holds.
        ActivityController<EditPublicLinksActivity> list = openLinks(browser, "Notes.txt");
        // Rows in order are the header, one row per link with its mode and expiry texts joined by
        // spaces, then the create row; ten days ahead gives "Preview only Expires on " plus
        // day(date).
        assertEquals(Arrays.asList("Public links", "Preview only Expires on " + day(date), "Create new link"), rows(list.get()));

        // A link's row opens its settings; a new mode and expiry are kept.
        ActivityController<NewLinkActivity> edit = openLink(list);
        SignedIn.click(edit.get().findViewById(R.id.publicLinkAccessModeSelector));
        Menus.popupItem(edit.get().getString(R.string.permissionReadOnly));
        // Moves the expiry a further ten days, twenty from now, so the edited row differs from the
        // first one.
        date.add(Calendar.DATE, 10);
        Menus.pickDate(edit.get().findViewById(R.id.linkExpirationDateLayout), date);
        back(edit, list);
        // Polled rather than asserted once, as with the deletion below.
        waitForRows(list, "Public links", "Read only Expires on " + day(date), "Create new link");

        // Deleting it, once confirmed, takes it away.
        ActivityController<NewLinkActivity> delete = openLink(list);
        SignedIn.click(delete.get().findViewById(R.id.deleteLinkButton));
        // The confirmation is found by the dialog class's full name as fragment tag; its left
        // button confirms.
        DialogFragment confirm = (DialogFragment) delete.get().getFragmentManager().findFragmentByTag(ConfirmDeleteLinkDialog.class.getName());
        SignedIn.click(confirm.getDialog().findViewById(R.id.alertLeftButton));
        // The screen finishes itself once the deletion completes, and the toast is read only after
        // that.
        SignedIn.waitFor("the deletion", () -> delete.get().isFinishing());
        assertEquals(delete.get().getString(R.string.linkDeletedMsg), SignedIn.toast());
        // back skips the back press here because the screen is already finishing.
        back(delete, list);
        waitForRows(list, "Public links", "Create new link");
    }

    /** Resending goes to any app as plain text; a change to a link deleted meanwhile shows the app's message. */
    @Test
    public void resendAsTextAndALinkThatIsGone() throws Exception {
        // Setup goes through the mapper instead of the UI: a read-only link on My Files/Projects
        // is created before the browser opens.
        app.signIn();
        Mapper mapper = SignedIn.appMapper();
        PublicLink.Request create = new PublicLink.Request();
        create.href = "My%20Files/Projects";
        create.accessMode = FileAccessMode.READONLY;
        SignedIn.run(mapper, create);
        ActivityController<FileBrowserActivity> browser = myFiles();
        ActivityController<EditPublicLinksActivity> list = openLinks(browser, "Projects");
        // No expiry was set, so the link row shows only its mode.
        assertEquals(Arrays.asList("Public links", "Read only", "Create new link"), rows(list.get()));
        ActivityController<NewLinkActivity> edit = openLink(list);

        // Resending uses plain EXTRA_TEXT built from publicLinkBody and the URL the server
        // reports, sent here to a package that is not an email app.
        SignedIn.click(edit.get().findViewById(R.id.reshareLinkButton));
        Intent send = pickApp(edit.get(), "com.example.chat");
        assertEquals(edit.get().getString(R.string.publicLinkBody, links(mapper).get(0).link), send.getStringExtra(Intent.EXTRA_TEXT));

        // The create request is reused with edit set and a PublicLinkData marked remove, deleting
        // the link on the server while its screen stays open.
        PublicLinkData gone = links(mapper).get(0);
        gone.remove = true;
        create.edit = true;
        create.publicLinkData = gone;
        SignedIn.run(mapper, create);
        // Changing the mode now fails on the server; the error dialog is tagged with
        // NewLinkActivity's class name and appears later, hence the wait.
        SignedIn.click(edit.get().findViewById(R.id.publicLinkAccessModeSelector));
        Menus.popupItem(edit.get().getString(R.string.permissionReadWrite));
        SignedIn.waitFor("the message", () -> edit.get().getFragmentManager().findFragmentByTag(NewLinkActivity.class.getName()) != null);
        DialogFragment message = (DialogFragment) edit.get().getFragmentManager().findFragmentByTag(NewLinkActivity.class.getName());
        assertEquals(edit.get().getString(R.string.publicLinkNotFoundErrorMessage),
                ((TextView) message.getDialog().findViewById(R.id.alertMessage)).getText().toString());
    }

    /**
     * Opens My Files in the shared browser and waits until Notes.txt is listed; both tests start
     * from here.
     */
    private static ActivityController<FileBrowserActivity> myFiles() throws Exception {
        ActivityController<FileBrowserActivity> browser = app.fileBrowser();
        SignedIn.click(SignedIn.row(browser.get(), "My Files"));
        SignedIn.waitFor("My Files listed", () -> SignedIn.rows(browser.get()).contains("Notes.txt"));
        return browser;
    }

    /**
     * Reads the Projects folder's links from the server through the mapper, in the response's
     * order; callers take the first.
     */
    private static List<PublicLinkData> links(Mapper mapper) throws Exception {
        GetPublicLinks.Request request = new GetPublicLinks.Request();
        request.href = "My%20Files/Projects";
        return SignedIn.<GetPublicLinks.Response>run(mapper, request).publicLinks;
    }

    /** Answers the app chooser with the app and returns what is then sent to it. */
    private static Intent pickApp(Activity screen, String packageName) {
        // The chooser is started later, so this waits until some activity has been started before
        // taking it.
        SignedIn.waitFor("the app chooser", () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.getAction());
        // Answers the chooser with component packageName + ".Send", e.g. com.android.email/.Send;
        // the ACTION_SEND intent is then expected at once, with no wait.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setClassName(packageName, packageName + ".Send"));
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The send result is delivered too; the first test then expects the screen to be
        // finishing.
        shadowOf(screen).receiveResult(send, Activity.RESULT_OK, null);
        return send;
    }

    /** Opens the links of an item from its actions sheet, once the browser's listing knows it has some. */
    private static ActivityController<EditPublicLinksActivity> openLinks(ActivityController<FileBrowserActivity> browser, String name) {
        SignedIn.waitFor(name + " having links", () -> {
            // Reads the browser's ItemsBrowser from its mapper; a negative position means the item
            // is not listed yet, and hasLinks must be true before the sheet is opened.
            ItemsBrowser items = (ItemsBrowser) browser.get().getMapper().getValueForKey(ItemsBrowser.class);
            int position = items.getPositionByHref("My%20Files/" + name);
            return position >= 0 && items.getItemAtIndex(position).hasLinks;
        });
        Menus.itemAction(browser.get(), name, R.string.itemActionPublicLinks);
        ActivityController<EditPublicLinksActivity> list = SignedIn.next(browser);
        // More than two rows means at least one link besides the header and create rows.
        SignedIn.waitFor("the links", () -> rows(list.get()).size() > 2);
        return list;
    }

    private static ActivityController<NewLinkActivity> openLink(ActivityController<EditPublicLinksActivity> list) {
        // Child 1 is the first link row, after the header at child 0.
        SignedIn.click(((RecyclerView) list.get().findViewById(R.id.public_links_recycler_view)).getChildAt(1));
        return SignedIn.next(list);
    }

    /** Leaves the screen with back and returns to the one below, which lists again. */
    private static void back(ActivityController<NewLinkActivity> screen, ActivityController<EditPublicLinksActivity> below) {
        // A screen that already finished, as after a deletion, gets no back press.
        if (!screen.get().isFinishing()) {
            screen.get().onBackPressed();
        }
        // The upper screen is destroyed before the lower one is restarted and resumed.
        screen.pause().stop().destroy();
        below.restart().start().resume();
    }

    /** Waits for the rows, coming back to the list once a second (the stand-in may still be taking the change). */
    private static void waitForRows(ActivityController<EditPublicLinksActivity> list, String... expected) {
        // Kept in an array so the lambda can move it on; e.g. a check 1.2 s in pauses and resumes
        // the list and sets the next reload to 2 s after the start.
        long[] next = {System.currentTimeMillis() + 1000};
        SignedIn.waitFor("the rows " + Arrays.asList(expected), () -> {
            if (System.currentTimeMillis() > next[0]) {
                list.pause().resume();
                next[0] += 1000;
            }
            // The whole row list must match, order included.
            return rows(list.get()).equals(Arrays.asList(expected));
        });
    }

    private static List<String> rows(Activity list) {
        List<String> rows = new ArrayList<>();
        RecyclerView links = (RecyclerView) list.findViewById(R.id.public_links_recycler_view);
        // Reads the RecyclerView's attached children; each row's texts are joined by single
        // spaces, so a mode and an expiry text become one string.
        for (int i = 0; i < links.getChildCount(); i++) {
            rows.add(String.join(" ", SignedIn.texts(links.getChildAt(i), new ArrayList<String>())));
        }
        return rows;
    }


    /**
     * Month abbreviation, two-digit day, comma, four-digit year, in the default locale, matching
     * the expiry text the list rows are compared with.
     */
    private static String day(Calendar date) {
        return new SimpleDateFormat("MMM dd, yyyy").format(date.getTime());
    }
}
