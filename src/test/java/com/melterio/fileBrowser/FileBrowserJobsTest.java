package com.melterio.fileBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cloudboxshare.R;
import com.melterio.testsupport.SignedIn;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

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
        assertEquals(Arrays.asList("Photos", "Projects", "Notes.txt"), SignedIn.rows(browser));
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

    // ---- helpers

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
