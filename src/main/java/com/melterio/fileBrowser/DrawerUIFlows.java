/*
 * Turns navigation-drawer events into UIActions calls. initDrawer reads profile, storage figures,
 * server version and role from the UserParamsStorage held in the mapper. It derives initials and
 * two visibility flags, then pushes everything to the header in one call. Each click handler picks
 * a folder href or a screen to open. An empty href means the cloud root and "backups" means the
 * backup area, matching the file browser presenters.
 */
package com.melterio.fileBrowser;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.pluginsInterfaces.Session;
import com.melterio.pluginsInterfaces.UserParamsStorage;

public class DrawerUIFlows {
    private Mapper mMapper;
    private final UIActions mUIActions;

    public DrawerUIFlows(Mapper mapper, UIActions uiActions) {
        mMapper = mapper;
        mUIActions = uiActions;
    }

    public void initDrawer() {
        UserParamsStorage userParamsStorage = (UserParamsStorage) mMapper.getValueForKey(UserParamsStorage.class);
        byte[] avatarBytes = null;
        // A failure to load the avatar is swallowed, so the header is still built, with a null
        // avatar.
        try {
            avatarBytes = userParamsStorage.getAvatar();
        } catch (EpicException e) {
        }
        String userEmail = userParamsStorage.getUserEmail();
        String firstName = userParamsStorage.getUserFirstName();
        String lastName = userParamsStorage.getUserLastName();
        Long quota = userParamsStorage.getStorageQuota();
        Long foldersSize = userParamsStorage.getFoldersSize();

        // Initials need both names non-empty; e.g. "alice" and "baker" give "AB", while an empty
        // last name leaves an empty string. A null name throws here.
        String initials = "";
        if (firstName.length() > 0 && lastName.length() > 0)
            initials = firstName.substring(0, 1).toUpperCase() + lastName.substring(0, 1).toUpperCase();

        boolean hasSharedWithMe, hasUsersAccess;

        // Shared-with-me is offered only when storage holds a non-empty href for that folder.
        if (userParamsStorage.getSharedWithMeFolderHref().isEmpty())
            hasSharedWithMe = false;
        else
            hasSharedWithMe = true;

        // The version check compares dot-separated parts numerically, so "5.10" and "6.0" sort
        // above "5.5"; "5.5" itself does not qualify.
        if (StringUtils.compareVersions(userParamsStorage.getServerVersion(), "5.5") > 0 && hasUsersPermission(userParamsStorage.getUserRole()))
            hasUsersAccess = true;
        else
            hasUsersAccess = false;
        mUIActions.initDrawerHeader(avatarBytes, initials, firstName, lastName, userEmail, quota, foldersSize, hasSharedWithMe, hasUsersAccess);
    }

    /**
     * Only the read-only admin, read-write admin and support roles qualify; the role string is
     * compared with the enum constants' toString values, so a null role throws.
     */
    private boolean hasUsersPermission(String userRole) {
        return userRole.equals(Session.UserRole.ReadOnlyAdmin.toString()) || userRole.equals(Session.UserRole.ReadWriteAdmin.toString()) || userRole.equals(Session.UserRole.Support.toString());
    }

    public void onOfflineAccessClicked() {
        mUIActions.startOfflineAccessActivity();
    }

    public void onCloudDriveClicked() {
        // An empty href opens the cloud drive root.
        mUIActions.startFileBrowserFragment("");
    }

    public void onSharedWithMeClicked() {
        UserParamsStorage userParamsStorage = (UserParamsStorage) mMapper.getValueForKey(UserParamsStorage.class);
        String sharedWithMeFolderHref = userParamsStorage.getSharedWithMeFolderHref();
        mUIActions.startFileBrowserFragment(sharedWithMeFolderHref);
    }

    public void onBackupsClicked() {
        String folderHref = "backups";
        mUIActions.startFileBrowserFragment(folderHref);
    }

    public void onSettingsClicked() {
        mUIActions.startSettings();
    }

    public void onUploadsClicked() {
        mUIActions.startUploads();
    }

    public void onUsersClicked() {
        UserParamsStorage userParamsStorage = (UserParamsStorage) mMapper.getValueForKey(UserParamsStorage.class);
        String usersFolderHref = userParamsStorage.getUsersFolderPath();
        mUIActions.startFileBrowserFragment(usersFolderHref);

    }

    /**
     * Callbacks driven by DrawerUIFlows; each returns void, so the flows never receive a result
     * back from the UI.
     */
    public interface UIActions {
        void initDrawerHeader(byte[] avatarBytes, String initials, String firstName, String lastName, String userEmail, Long quota, Long foldersSize, boolean hasSharedWithMe, boolean hasUsersAccess);

        void startFileBrowserFragment(String folderHref);

        void startSettings();

        void startOfflineAccessActivity();

        void startUploads();
    }
}
