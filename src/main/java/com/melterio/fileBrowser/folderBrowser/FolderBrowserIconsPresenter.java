/*
 * Restricts the shared file-browser presenter to a folder picker: info buttons are hidden, rows
 * that are not folders are disabled, the empty href counts as root, and folder creation or
 * choosing is refused in forbidden locations. The current folder href, its listing and its allowed
 * actions are read from the ItemsBrowser found in the mapper. Forbidden child hrefs live in a set
 * and are matched both exactly and as ancestors by looking for the child href followed by "/".
 */
package com.melterio.fileBrowser.folderBrowser;

import android.content.Context;

import com.melterio.basic.ItemInfo;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.fileBrowser.FileBrowserIconsPresenter;

import java.util.Collections;
import java.util.HashSet;

public class FolderBrowserIconsPresenter extends FileBrowserIconsPresenter {
    private final ItemsBrowser mItemsBrowser;
    private String mForbiddenParentHref;
    private HashSet<String> mForbiddenChildrenSet;

    public FolderBrowserIconsPresenter(Context context,
                                       Mapper theMapper,
                                       String forbiddenParentHref,
                                       String[] forbiddenChildHref) {
        super(context, theMapper);

        mItemsBrowser = (ItemsBrowser) theMapper.getValueForKey(ItemsBrowser.class);
        mForbiddenParentHref = forbiddenParentHref;
        mForbiddenChildrenSet = new HashSet<String>();
        // Duplicate hrefs collapse into one entry; the activity always passes a non-null array.
        Collections.addAll(mForbiddenChildrenSet, forbiddenChildHref);
    }

    @Override
    public boolean shouldShowInfoButton(int position) {
        return false;
    }

    @Override
    public boolean shouldDisableRow(int position) {
        ItemInfo itemAtIndex = mItemsBrowser.getItemAtIndex(position);
        // Files cannot be selected, so only folders are navigable targets.
        return !itemAtIndex.isFolder;
    }

    @Override
    public boolean isRootFolder(String href) {
        return href.equals("");
    }

    /**
     * If the actionsAllowed.createFolder is allowed and the current
     * folder is allowed between the forbidden hrefs.
     */
    @Override
    public boolean shouldAllowCreateFolder() {
        String currentHref = mItemsBrowser.getHref();
        // At the root (empty href) the exact-match test is skipped. For example, with the set
        // {"a"}, "a" and "a/x" both refuse creation, while "b" allows it if the browser permits
        // createFolder.
        return mItemsBrowser.getActionsAllowed().createFolder &&
                (currentHref.length() <= 0 || !mForbiddenChildrenSet.contains(currentHref)) &&
                !checkStartsWithSet(currentHref);
    }

    public boolean isForbiddenPath() {
        String currentHref = mItemsBrowser.getHref();
        // The parent is forbidden only as an exact match, so its subfolders remain choosable.
        boolean isForbiddenParent = mForbiddenParentHref.length() > 0 && currentHref.equals(mForbiddenParentHref);
        boolean isForbiddenChild = mForbiddenChildrenSet.contains(currentHref) ||
                checkStartsWithSet(currentHref);

        return isForbiddenChild || isForbiddenParent;
    }

    private boolean checkStartsWithSet(String currentHref) {
        boolean startsWithForbidden = false;
        for (String forbiddenPath : mForbiddenChildrenSet) {
            // Empty entries are skipped because "/" would match every nested href. For example,
            // forbidden "a/b" matches "a/b/c" but not "a/bc".
            if (forbiddenPath.length() > 0 && currentHref.contains(forbiddenPath + "/")) {
                startsWithForbidden = true;
                break;
            }
        }
        return startsWithForbidden;
    }
}
