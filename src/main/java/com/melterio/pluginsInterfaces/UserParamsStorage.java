/*
 * Persists per-user settings and session data as get and store pairs: sort and display
 * preferences, profile fields, folder size and quota, recent uploads and searches, server address
 * and version, device id, shared secret and passcode attempts. init prepares the store and
 * clearStorage empties it. Avatar access can throw EpicException, and the folder info cache is
 * exposed as raw streams instead of values.
 */
package com.melterio.pluginsInterfaces;

import com.melterio.basic.EpicException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

public interface UserParamsStorage {
    String getAllowedThumbprint();
    void storeAllowedThumbprint(String allowedThumbprint);

    boolean getShowDeleted();
    void storeShowDeleted(boolean deleted);

    int getSortMethod();
    void storeSortMethod(int method);

    boolean getIsSortOrderAscending();
    void storeIsSortOrderAscending(boolean order);

    int getInviteLifetime();
    void storeInviteLifetime(int inviteLifetime);

    String getUserFirstName();
    void storeUserFirstName(String userFirstName);

    String getUserLastName();
    void storeUserLastName(String userLastName);

    String getUserEmail();
    void storeUserEmail(String userEmail);

    /**
     * Boxed Long, so null can be stored and returned, like SessionInfo.foldersSize.
     */
    Long getFoldersSize();
    void storeFoldersSize(Long foldersSize);

    void init();

    String getUserRef();
    void storeUserRef(String userRef);

    int getInvitationMaxValidityDuration();
    void storeInvitationMaxValidityDuration(int invitationMaxValidityDuration);

    boolean getHasSso();
    void storeHasSso(boolean hasSso);

    Long getStorageQuota();
    void storeStorageQuota(Long storageQuota);

    Set<String> getRecentUploads();
    void storeRecentUploads(Set<String> recentUploads);

    Set<String> getRecentSearches();
    void storeRecentSearches(Set<String> recentSearches);

    void clearStorage();

    void storeAvatar(byte[] avatar) throws EpicException;
    byte[] getAvatar() throws EpicException;

    String getSharedWithMeFolderHref();
    void storeSharedWithMeFolderHref(String sharedWithMeFolderHref);
    /**
     * The role is kept as a String; because each UserRole's text equals its constant name,
     * UserRole.valueOf can turn the stored value back into the enum.
     */
    void storeUserRole(String role);
    String getUserRole();

    String getUsersFolderPath();
    void storeUsersFolderPath(String usersFolderPath);
    String getHomeFolder();
    void storeHomeFolder(String homeFolder);

    void storeDeviceId(String deviceId);
    String getDeviceId();

    /**
     * The shared secret and device id stored here have the same types as the two arguments that
     * Server.login takes.
     */
    void storeSharedSecret(String sharedSecret);
    String getSharedSecret();

    void storeServerAddress(String serverAddr);
    String getServerAddress();

    void storeUsername(String username);
    String getUsername();

    void storeRemainPasscodeAttempts(int attempts);
    int getRemainPasscodeAttempts();

    /**
     * Raw streams for the folder info cache; whoever opens one must close it.
     */
    InputStream getFolderInfoCacheInputStream();
    OutputStream getFolderInfoCacheOutputStream();

    String getServerVersion();

    void storeServerVersion(String serverVersion);
    /**
     * Boxed Integer, so a missing offset can be stored and returned as null.
     */
    Integer getServerTimeZoneOffset();
    void storeServerTimeZoneOffset(Integer serverTimeZoneOffset);

    String getLastVersion();
    void storeLastVersion(String lastVersion);
}
