/*
 * Drives preview and open-in through Robolectric with shadowed PDF rendering and pipes. It covers
 * image gestures and swiping between a folder's images, PDF pages drawn to the page's shape, an
 * oversized file that shows a cannot-preview page and a cancellable open-in download, and
 * preview-only shares loaded in a web view. It also covers handing a file to a viewer through a
 * content URI, and preview buttons that start the same screens as the item sheet, including for
 * deleted files. Tests put files on the server per user through the class rule, walk folders with
 * open, and find the page on screen with currentPage. Gestures come from touch, which idles the
 * main looper 50 ms before each synthetic event.
 */
package com.melterio.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cloudboxshare.R;
import com.google.common.io.ByteStreams;
import com.melterio.basic.ItemsBrowser;
import com.melterio.fileBrowser.FileBrowserActivity;
import com.melterio.fileTransfer.FileTransferService;
import com.melterio.host.ShadowPipeParcelFileDescriptor;
import com.melterio.openIn.OpenInProgressDialog;
import com.melterio.preview.pdfviewpager.PDFViewPager;
import com.melterio.testsupport.SignedIn;
import com.melterio.views.BottomDialog;
import com.melterio.views.ConfirmDeleteDialog;
import com.melterio.views.SecureWebViewClient;
import com.melterio.views.TouchImageView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Previews and open-in, from the file browser against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
// A tall screen lists every row the tests add.
@Config(qualifiers = "h1200dp", shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class, ShadowPipeParcelFileDescriptor.class})
public class PreviewJobsTest {
    // One rule instance serves every test in the class and gives access to the server its files
    // are put on.
    @ClassRule
    public static SignedIn app = new SignedIn();

    @Test
    public void previewImage() throws Exception {
        // One image is wide (96 by 64) and the other tall (64 by 96), so the width check after the
        // swipe tells them apart.
        app.server().put("alice", "My Files/Gallery/one.png", png(96, 64));
        app.server().put("alice", "My Files/Gallery/two.png", png(64, 96));
        ActivityController<FileBrowserActivity> browser = app.fileBrowser();
        open(browser.get(), "My Files", "Gallery", "one.png");
        PreviewActivity preview = SignedIn.<PreviewActivity>next(browser).get();
        TouchImageView image = shownImage(preview);
        assertEquals("one.png", preview.getSupportActionBar().getTitle());
        View pager = preview.findViewById(R.id.previewPagerView);
        float x = pager.getWidth() / 2f;
        float y = pager.getHeight() / 2f;

        // A single tap hides the bars, another shows them.
        View toolbar = preview.findViewById(R.id.previewToolbar);
        tap(pager, x, y);
        // Idling one second lets the tap's timeout and the bar animation finish. The toolbar then
        // sits above the screen and the bottom bar below it.
        idle(1000);
        assertTrue(toolbar.getTranslationY() < 0);
        assertTrue(preview.findViewById(R.id.previewBottomBar).getTranslationY() > 0);
        tap(pager, x, y);
        idle(1000);
        assertEquals(0f, toolbar.getTranslationY(), 0f);

        // A double tap zooms in, a drag pans as far as the image's edge, a second double tap zooms out.
        assertFalse(image.canScrollHorizontally(1));
        tap(pager, x, y);
        tap(pager, x, y);
        // Two taps 50 ms apart at one point make a double tap, which zooms in enough to scroll
        // both ways.
        assertTrue(image.canScrollHorizontally(-1) && image.canScrollHorizontally(1));
        long down = SystemClock.uptimeMillis();
        // The drag moves right in ten 40-pixel steps, 400 pixels in all, which pans to the image's
        // left edge. So it can no longer scroll left but can still scroll right.
        touch(pager, down, MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 10; step++) {
            touch(pager, down, MotionEvent.ACTION_MOVE, x + step * 40, y);
        }
        touch(pager, down, MotionEvent.ACTION_UP, x + 400, y);
        assertFalse(image.canScrollHorizontally(-1));
        assertTrue(image.canScrollHorizontally(1));
        tap(pager, x, y);
        tap(pager, x, y);
        assertFalse(image.canScrollHorizontally(1));
        // A pinch zooms in.
        down = SystemClock.uptimeMillis();
        touch(pager, down, MotionEvent.ACTION_DOWN, x, y);
        // The second finger goes down as pointer index 1, encoded by shifting the index into the
        // action. The moves then spread the two fingers from 40 to 200 pixels either side of the
        // center, in steps of 40.
        touch(pager, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x + 20, y);
        for (int spread = 40; spread <= 200; spread += 40) {
            touch(pager, down, MotionEvent.ACTION_MOVE, x - spread, y, x + spread, y);
        }
        touch(pager, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 200, y, x + 200, y);
        touch(pager, down, MotionEvent.ACTION_UP, x - 200, y);
        assertTrue(image.canScrollHorizontally(1));
        idle(1000);
        tap(pager, x, y);
        tap(pager, x, y);

        // Swiping goes to the folder's next image and back.
        swipe(pager, -1);
        assertEquals("two.png", preview.getSupportActionBar().getTitle());
        assertEquals(64, ((BitmapDrawable) shownImage(preview).getDrawable()).getBitmap().getWidth());
        swipe(pager, 1);
        assertEquals("one.png", preview.getSupportActionBar().getTitle());
    }

    @Test
    public void previewPdf() throws Exception {
        app.server().put("alice", "My Files/Docs/two pages.pdf", pdf(2));
        ActivityController<FileBrowserActivity> browser = app.fileBrowser();
        open(browser.get(), "My Files", "Docs", "two pages.pdf");
        PreviewActivity preview = SignedIn.<PreviewActivity>next(browser).get();
        // The pager's page on screen is polled until it is the PDF fragment and its page view is
        // visible.
        SignedIn.waitFor("the pdf", () -> currentPage(preview) instanceof PreviewPdfFragment
                && currentPage(preview).getView().findViewById(R.id.previewPdfView).isShown());
        PDFViewPager pages = (PDFViewPager) currentPage(preview).getView().findViewById(R.id.previewPdfView);
        assertEquals(2, pages.getAdapter().getCount());
        idle(100);
        // Each page is an image of the page's width and shape (200 by 100 points).
        ImageView page = (ImageView) pages.getChildAt(0);
        int width = ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth();
        assertEquals(width / 2, ((BitmapDrawable) page.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void tooLargeToPreviewOpensInAnotherAppOrCancels() throws Exception {
        // One byte over the preview limit is enough for the cannot-preview page, whatever the
        // bytes are.
        byte[] huge = new byte[PreviewFlows.MAX_SIZE_FOR_PREVIEW_IMAGE + 1];
        app.server().put("alice", "My Files/Big/huge.png", huge);
        ActivityController<FileBrowserActivity> browser = app.fileBrowser();
        open(browser.get(), "My Files", "Big", "huge.png");
        ActivityController<PreviewActivity> controller = SignedIn.next(browser);
        PreviewActivity preview = controller.get();
        SignedIn.waitFor("the page", () -> currentPage(preview) instanceof PreviewCannotPreviewFragment);
        assertEquals(preview.getString(R.string.previewCannotPreviewTooLarge),
                ((TextView) currentPage(preview).getView().findViewById(R.id.previewCannotPreviewText)).getText().toString());

        // Its open-in downloads with a progress dialog; cancelling it stops the download.
        FileTransferService.LocalBinder transfers = SignedIn.installViewer("image/png");
        SignedIn.click(preview.findViewById(R.id.previewOpenIn));
        // The dialog shows when the download has run for half a second; the user cancels it at once.
        String[] shown = new String[2];
        Handler main = new Handler(Looper.getMainLooper());
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                DialogFragment dialog = (DialogFragment) preview.getFragmentManager().findFragmentByTag(OpenInProgressDialog.class.getSimpleName());
                if (dialog != null && dialog.isResumed()) {
                    shown[0] = ((TextView) dialog.getDialog().findViewById(R.id.progressDialogFileName)).getText().toString();
                    shown[1] = ((TextView) dialog.getDialog().findViewById(R.id.progressDialogDetail)).getText().toString();
                    dialog.getDialog().cancel();
                } else if (shadowOf(preview).peekNextStartedActivity() == null) {
                    main.post(this);
                }
            }
        }, 500);
        idle(500);
        assertNotNull("the dialog shown before the download ended", shown[0]);
        assertEquals("huge.png", shown[0]);
        // The detail text must report the amount so far, the total, and a whole-number percentage
        // in brackets.
        assertTrue(shown[1], shown[1].matches("Downloaded .* of 20.0 MB \\([0-9]+%\\)"));
        // The cancel removed the dialog, and the transfer service stopped itself.
        assertNull(preview.getFragmentManager().findFragmentByTag(OpenInProgressDialog.class.getSimpleName()));
        assertTrue(shadowOf(transfers.getService()).isStoppedBySelf());
        // Nothing is opened.
        long until = System.currentTimeMillis() + 3000;
        SignedIn.waitFor("a while", () -> System.currentTimeMillis() > until);
        assertNull(shadowOf(preview).getNextStartedActivity());
    }

    @Test
    public void previewOnlyFileOpensInTheWebViewer() throws Exception {
        app.server().put("bob", "My Files/Slides/deck.pdf", pdf(1));
        // Another user shares the folder with the signed-in user under a PreviewOnly permission.
        // The file then opens in a fragment inside the browser, not in PreviewActivity.
        app.server().share("bob", "My Files/Slides", "alice", "PreviewOnly");
        ActivityController<FileBrowserActivity> browser = app.fileBrowser();
        open(browser.get(), "Shared With Me", "Slides", "deck.pdf");
        Fragment shown = browser.get().getSupportFragmentManager().findFragmentById(R.id.fileBrowserFragment);
        assertTrue(shown instanceof PreviewOnlyView);
        WebView web = (WebView) shown.getView().findViewById(R.id.loginForgotPasswordView);
        assertTrue(shadowOf(web).getWebViewClient() instanceof SecureWebViewClient);
        // The URL expected is the server's web portal path to the file, with the space encoded and
        // a preview flag. The session cookie is expected to be set for that same URL.
        String url = "https://" + app.server().address() + "/ServicesPortal/#/cloudDrive/Shared%20With%20Me/Slides/deck.pdf?mobileAppPreview=true";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(url).startsWith("JSESSIONID="));
    }

    @Test
    public void openInAnotherApp() throws Exception {
        ActivityController<FileBrowserActivity> browser = app.fileBrowser();
        open(browser.get(), "My Files");
        SignedIn.waitFor("Notes.txt listed", () -> SignedIn.rows(browser.get()).contains("Notes.txt"));
        SignedIn.installViewer("text/plain");
        SignedIn.click(SignedIn.row(browser.get(), "Notes.txt").findViewById(R.id.fileBrowserRowInfo));
        SignedIn.click(sheetAction(browser.get(), R.string.menu_open_in));
        // Open-in starts the viewer only after the file is ready, so the started activity is
        // polled before it is taken.
        SignedIn.waitFor("the viewer started", () -> shadowOf(browser.get()).peekNextStartedActivity() != null);
        Intent view = shadowOf(browser.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewer gets a content URI from the app's file provider with a read grant. Reading it
        // through the content resolver yields the file's full text.
        assertEquals("com.cloudboxshare.fileProvider", view.getData().getAuthority());
        assertEquals("text/plain", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = browser.get().getContentResolver().openInputStream(view.getData())) {
            assertEquals("Things to do:\n- sort the photos\n- finish the plan\n", new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void previewButtonsStartTheSheetsJobs() throws Exception {
        app.server().put("alice", "My Files/Buttons/pic.png", png(8, 8));
        ActivityController<FileBrowserActivity> browser = app.fileBrowser();
        FileBrowserActivity list = browser.get();
        open(list, "My Files", "Buttons");
        SignedIn.waitFor("pic.png listed", () -> SignedIn.rows(list).contains("pic.png"));
        List<String> fromSheet = new ArrayList<>();
        // Each of the sheet's three actions starts an activity, and its class name is recorded in
        // order: links, versions, info. The preview's buttons below are checked against these
        // names.
        for (int label : new int[]{R.string.itemActionPublicLinks, R.string.versions, R.string.menu_info}) {
            SignedIn.click(SignedIn.row(list, "pic.png").findViewById(R.id.fileBrowserRowInfo));
            SignedIn.click(sheetAction(list, label));
            fromSheet.add(shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        }
        SignedIn.click(SignedIn.row(list, "pic.png").findViewById(R.id.fileBrowserRowInfo));
        // The sheet's delete asks for confirmation first. The dialog is dismissed so that the file
        // survives for the preview part.
        SignedIn.click(sheetAction(list, R.string.menu_delete));
        assertNotNull(list.getFragmentManager().findFragmentByTag(ConfirmDeleteDialog.class.getName()));
        ((DialogFragment) list.getFragmentManager().findFragmentByTag(ConfirmDeleteDialog.class.getName())).dismiss();

        SignedIn.click(SignedIn.row(list, "pic.png"));
        ActivityController<PreviewActivity> controller = SignedIn.next(browser);
        PreviewActivity preview = controller.get();
        SignedIn.click(preview.findViewById(R.id.previewLink));
        assertEquals(fromSheet.get(0), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
        shadowOf(preview).clickMenuItem(R.id.action_info);
        assertEquals(fromSheet.get(2), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
        SignedIn.click(preview.findViewById(R.id.previewDelete));
        DialogFragment confirm = (DialogFragment) preview.getFragmentManager().findFragmentByTag(ConfirmDeleteDialog.class.getName());
        // In this confirmation dialog the left button confirms the delete. The preview then
        // finishes, and the server no longer has the file.
        SignedIn.click(confirm.getDialog().findViewById(R.id.alertLeftButton));
        SignedIn.waitFor("the preview closed", preview::isFinishing);
        assertNull(app.server().read("alice", "My Files/Buttons/pic.png"));

        // A deleted file's preview offers undelete and versions.
        browser.restart().resume();
        SignedIn.waitFor("pic.png gone", () -> !SignedIn.rows(list).contains("pic.png"));
        shadowOf(list).clickMenuItem(R.id.action_show_deleted);
        ItemsBrowser listed = (ItemsBrowser) list.getMapper().getValueForKey(ItemsBrowser.class);
        SignedIn.waitFor("pic.png listed deleted", () -> SignedIn.rows(list).contains("pic.png")
                && listed.getItemByHref("My%20Files/Buttons/pic.png").isDeleted);
        SignedIn.click(SignedIn.row(list, "pic.png"));
        PreviewActivity deleted = SignedIn.<PreviewActivity>next(browser).get();
        // For a deleted file, the delete button's place starts the versions screen recorded from
        // the sheet, and an undelete button restores the file on the server.
        SignedIn.click(deleted.findViewById(R.id.previewDelete));
        assertEquals(fromSheet.get(1), shadowOf(deleted).getNextStartedActivity().getComponent().getClassName());
        SignedIn.click(deleted.findViewById(R.id.previewUndelete));
        SignedIn.waitFor("pic.png restored", () -> app.server().read("alice", "My Files/Buttons/pic.png") != null);
    }

    @Test
    public void buttonsActOnTheFileOnScreen() throws Exception {
        app.server().put("alice", "My Files/Swipe/ant.png", png(8, 8));
        app.server().put("alice", "My Files/Swipe/bee.png", png(8, 8));
        // The file ant.png is already deleted and shown in the list, and its neighbour bee.png is
        // live.
        ActivityController<FileBrowserActivity> browser = SignedIn.deletedShown(app.signIn(), "My%20Files/Swipe/ant.png", "My Files", "Swipe");
        FileBrowserActivity list = browser.get();

        // The deleted file offers undelete; swiped to the live one, the buttons are for that one.
        SignedIn.click(SignedIn.row(list, "ant.png"));
        PreviewActivity preview = SignedIn.<PreviewActivity>next(browser).get();
        assertTrue(preview.findViewById(R.id.previewUndelete).isShown());
        // Once the preview is swiped to the live file, the undelete button hides, and the link
        // screen gets that file's encoded href.
        swipe(preview.findViewById(R.id.previewPagerView), -1);
        assertEquals("bee.png", preview.getSupportActionBar().getTitle());
        assertFalse(preview.findViewById(R.id.previewUndelete).isShown());
        SignedIn.click(preview.findViewById(R.id.previewLink));
        assertEquals("My%20Files/Swipe/bee.png", shadowOf(preview).getNextStartedActivity().getStringExtra("RESOURCE_HREF"));
        SignedIn.click(preview.findViewById(R.id.previewDelete));
        assertNotNull(preview.getFragmentManager().findFragmentByTag(ConfirmDeleteDialog.class.getName()));
    }

    /** The row of the item sheet with the label. */
    static View sheetAction(FragmentActivity activity, int label) {
        // The sheet opens asynchronously, so it is awaited by its fragment tag. The label is then
        // searched in the dialog's whole window, and exactly one match must exist.
        SignedIn.waitFor("the item sheet", () -> activity.getSupportFragmentManager().findFragmentByTag(BottomDialog.class.getName()) != null);
        BottomDialog sheet = (BottomDialog) activity.getSupportFragmentManager().findFragmentByTag(BottomDialog.class.getName());
        ArrayList<View> found = new ArrayList<>();
        sheet.getDialog().getWindow().getDecorView().findViewsWithText(found, activity.getString(label), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        return found.get(0);
    }

    /** Opens the folders, then taps the last name. */
    static void open(FileBrowserActivity browser, String... names) {
        // Each name is awaited in the list before it is clicked. So the last click opens the file
        // or folder after everything before it has loaded.
        for (String name : names) {
            SignedIn.waitFor(name + " listed", () -> SignedIn.rows(browser).contains(name));
            SignedIn.click(SignedIn.row(browser, name));
        }
    }

    static Fragment currentPage(PreviewActivity activity) {
        PreviewViewPager pager = (PreviewViewPager) activity.findViewById(R.id.previewPagerView);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // A page is current when its view belongs to the pager and its left edge lies within
            // half a width of the pager's scroll. For example, with a width of 1080 and a scroll
            // of 1080, the page at 1080 matches and the page at 0 does not.
            if (fragment != null && fragment.getView() != null && fragment.getView().getParent() == pager
                    && Math.abs(fragment.getView().getLeft() - pager.getScrollX()) < pager.getWidth() / 2) {
                return fragment;
            }
        }
        return null;
    }

    static TouchImageView shownImage(PreviewActivity preview) {
        // The page is polled until its image view has a drawable, since decoding runs in the
        // background.
        SignedIn.waitFor("the image", () -> currentPage(preview) != null
                && ((ImageView) currentPage(preview).getView().findViewById(R.id.previewImageView)).getDrawable() != null);
        return (TouchImageView) currentPage(preview).getView().findViewById(R.id.previewImageView);
    }

    static void idle(long millis) {
        // Advances the paused main looper's clock and runs every task due by then, including
        // animations and gesture timeouts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** One touch event of a gesture that started at down, with a point per finger. */
    static void touch(View view, long down, int action, float... points) {
        // The points come in x,y pairs, one pair per finger, and pointer ids run from 0. The
        // looper advances 50 ms before each event, so successive events carry later times while
        // sharing the gesture's down time. Each event is recycled once dispatched.
        int count = points.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[2 * i];
            coords[i].y = points[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        idle(50);
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(View view, float x, float y) {
        // The down and up share one down time and point. They fall 50 ms apart, as touch idles
        // before each.
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, x, y);
        touch(view, down, MotionEvent.ACTION_UP, x, y);
    }

    /** A quick drag of most of the view's width; -1 toward the next page. */
    static void swipe(View view, int direction) {
        long down = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        // Here is a worked example on a width of 1000 with direction -1. The drag starts at 900
        // and moves 100 pixels per step through 100, and lifts at 100. Direction 1 mirrors this,
        // from 100 to 900. A second of idling lets the pager settle on the new page.
        float from = direction < 0 ? view.getWidth() * 0.9f : view.getWidth() * 0.1f;
        for (int step = 0; step <= 8; step++) {
            touch(view, down, step == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, from + direction * step * view.getWidth() * 0.1f, y);
        }
        touch(view, down, MotionEvent.ACTION_UP, from + direction * view.getWidth() * 0.8f, y);
        idle(1000);
    }

    static byte[] png(int width, int height) throws IOException {
        // The image is RGB with one orange pixel at the top-left corner; the rest stays at the
        // default black.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, Color.ORANGE.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A PDF of blank 200 by 100 point pages. */
    static byte[] pdf(int pages) {
        // Object 1 is the catalog, object 2 the page tree, and objects 3 onward one page each. For
        // two pages the kids read "3 0 R 4 0 R ", there are four objects, and the trailer's /Size
        // is 5, counting the free entry 0.
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(3 + i).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        for (int i = 0; i < pages; i++) {
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] >>");
        }
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            // The offsets are character positions. They equal byte positions only because all
            // characters are ASCII and the output is encoded one byte per character.
            offsets.add(out.length());
            out.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            // Each cross-reference entry is a ten-digit zero-padded offset, generation 00000 and
            // "n", ending in a space and a newline so it is 20 bytes.
            out.append(String.format("%010d 00000 n \n", offset));
        }
        out.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

}
