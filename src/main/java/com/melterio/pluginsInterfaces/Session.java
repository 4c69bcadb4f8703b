/*
 * Defines the operations of a logged-in session: folder listing, download and upload, copy, move,
 * delete and rename that return a FileManagerBackgroundTask, file versions, public links,
 * collaboration and passphrase checks. FetchFolderParams carries the many listing options into
 * fetchFolder, SessionInfo returns user and quota data, and FolderChangeListener receives folder
 * updates or errors. Nearly every operation declares EpicException, so callers must handle a
 * failure on each call.
 */
package com.melterio.pluginsInterfaces;

import com.melterio.UseCases.collaboration.ResendCollaboration;
import com.melterio.UseCases.collaboration.SaveCollaboration;
import com.melterio.UseCases.collaboration.VerifyCollaborator;
import com.melterio.UseCases.collaboration.models.CollaborationSearchResults;
import com.melterio.UseCases.collaboration.models.FileAccessMode;
import com.melterio.UseCases.collaboration.models.ListSharesResult;
import com.melterio.UseCases.collaboration.models.SearchCollaborationMembersParam;
import com.melterio.basic.EpicException;
import com.melterio.basic.FileManagerBackgroundTask;
import com.melterio.basic.FolderInfo;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.Mapper;
import com.melterio.basic.ResourceActionCursor;
import com.melterio.basic.SourceDestinationParam;
import com.melterio.epics.copy.CopyResource;
import com.melterio.epics.link.PublicLinkData;
import com.melterio.epics.navigation.OpenFolder;
import com.melterio.epics.navigation.ValidatePassphrase;
import com.melterio.epics.previousVersions.GetPreviousVersionsList;
import com.melterio.epics.rename.RenameResourceParam;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public interface Session {

    /**
     * Mutable holder of fetchFolder options with public fields; startIndex and
     * numberOfItemsToFetch are boxed and may be null, and the primitive fields stay false or zero
     * until they are set.
     */
    public static class FetchFolderParams {
        public String path;
        public Mapper mapper;
        public Integer numberOfItemsToFetch;
        public Integer startIndex;
        public String searchQuery;
        public boolean shouldForceSend;
        public String userPassword;
        public String passphrase;
        public int sortMethod;
        public boolean sortAscending;
        public String folderType;
        public boolean getDeleted;

        /**
         * Sets the paging, sort and mapper fields, resets passphrase to empty and folderType to
         * PERSONAL, and returns this so it can chain onto new FetchFolderParams(). It leaves
         * searchQuery, userPassword and getDeleted alone, so a reused instance keeps their earlier
         * values.
         */
        public FetchFolderParams init(String path, Integer startIndex, Integer numberOfItemsToFetch,
                                      boolean shouldForceSend, int sortMethod, boolean sortAscending, Mapper mapper) {
            this.path = path;
            this.startIndex = startIndex;
            this.numberOfItemsToFetch = numberOfItemsToFetch;
            this.shouldForceSend = shouldForceSend;
            this.sortMethod = sortMethod;
            this.sortAscending = sortAscending;
            this.passphrase = "";
            this.mapper = mapper;
            // Stores the enum's string form because folderType is a String field.
            this.folderType = OpenFolder.FolderType.PERSONAL.toString();
            return this;
        }
    }

    /**
     * Plain holder of account data; foldersSize and calculatedQuota are boxed Longs that may be
     * null, and avatarRawData holds the raw avatar bytes.
     */
    public static class SessionInfo {
        public FolderInfo rootFolderInfo;
        public String username;
        public UserRole role;
        public int inviteLifetime;
        public Date serverGMTTime;
        public Date serverLocalTime;
        public String userEmail;
        public String userFirstName;
        public String userLastName;
        public String userRef;
        public Long foldersSize;
        public int invitationMaxValidityDuration;
        public Long calculatedQuota;
        public byte[] avatarRawData;
    }

    /**
     * Receives either the updated FolderInfo or an EpicException; Server and FolderFetcher each
     * accept one through setFolderChangeListener.
     */
    public interface FolderChangeListener {
        void onChangedFolderInfo(FolderInfo folderInfo);
        void onChangedFolderException(EpicException epicException);
    }

    /**
     * Single-value result of downloadFile. toString gives "ok", which differs from the constant
     * name OK, so DownloadRes.valueOf cannot parse that text back.
     */
    public enum DownloadRes {
        OK("ok");

        private String stringValue;

        DownloadRes(String toString) {
            stringValue = toString;
        }

        @Override
        public String toString() {
            return stringValue;
        }
    }

    /**
     * Each constant's text equals its name, so UserRole.valueOf(role.toString()) gives back the
     * same constant.
     */
    public enum UserRole {
        Disabled ("Disabled"),
        EndUser ("EndUser"),
        ReadWriteAdmin ("ReadWriteAdmin"),
        ReadOnlyAdmin ("ReadOnlyAdmin"),
        Support ("Support");

        private String stringValue;

        UserRole(String toString) {
            stringValue = toString;
        }

        @Override
        public String toString() {
            return stringValue;
        }
    }

    FolderInfo fetchFolder(FetchFolderParams fetchFolderParams, boolean forceSentRequests) throws EpicException;
    FolderInfo fetchHomeFolders(String currentPath, boolean getDeleted) throws EpicException;
    SessionInfo getSessionInfo(Mapper mapper) throws EpicException;

    void updateMobileInfo(String deviceId, String appVersion, String hostname, String osName, String deviceMac, String platform) throws EpicException;

    /**
     * Writes the file to the caller's stream; isDeleted is boxed and may be null.
     */
    Session.DownloadRes downloadFile(String href, OutputStream outputStream, ProgressReporter progressReporter, Boolean isDeleted) throws EpicException;

    /**
     * Takes the content as an InputStream, with its length passed separately as lengthLong, and
     * reports progress to progressReporter.
     */
    void uploadFile(InputStream inputStream, String itemName, long lengthLong, String path, ProgressReporter progressReporter) throws EpicException;

    /**
     * Returns a FileManagerBackgroundTask instead of a finished result; that task can be given to
     * a BackgroundTaskMonitorIfc or read again with getBackgroundTask.
     */
    FileManagerBackgroundTask copyMoveResources(CopyResource.CopyMoveType type, List<SourceDestinationParam> sourceDestinationParamsList,
                                                ResourceActionCursor cursor) throws EpicException;

    FileManagerBackgroundTask moveResources(List<SourceDestinationParam> sourceDestinationParamsList,
                                            ResourceActionCursor cursor) throws EpicException;

    /**
     * Takes the same SourceDestinationParam list type as copy and move, and also returns a task to
     * track.
     */
    FileManagerBackgroundTask deleteResources(List<SourceDestinationParam> sourceDestinationParamsList) throws EpicException;

    ArrayList<GetPreviousVersionsList.FileVersion> getFileVersions(String href) throws EpicException;

    ArrayList<GetPreviousVersionsList.FileVersion> getFolderVersions(String href) throws EpicException;

    /**
     * Has no throws clause, unlike the remote calls around it.
     */
    String getAuthToken();

    /**
     * Varargs, so any number of ItemInfo values can be passed in one call, including none.
     */
    String restoreDeletedItem(ItemInfo... params) throws EpicException;

    void createNewFolder(String parentFolder, String newFolderName) throws EpicException;

    void createNewFile(String path) throws EpicException;

    /**
     * Expiration is a Date, used when hasExpiration is set; accessMode sets what the link allows.
     */
    String createPublicLink(String href, FileAccessMode accessMode, boolean hasExpiration, Date expiration)
            throws EpicException;

    ArrayList<PublicLinkData> getPublicLinks(String href) throws EpicException;

    String modifyPublicLink(PublicLinkData publicLink) throws EpicException;

    HashMap<String, String> getFilesDates(ArrayList<ItemInfo> files, String userRef) throws EpicException;

    /**
     * Fetches a task's current state by server and numeric id, for following a task returned by
     * copy, move, delete or rename.
     */
    FileManagerBackgroundTask getBackgroundTask(String server, int taskId) throws EpicException;

    /**
     * Rename also returns a FileManagerBackgroundTask, like copy, move and delete.
     */
    FileManagerBackgroundTask renameResource(final RenameResourceParam params) throws EpicException;

    CollaborationSearchResults searchCollaborators(SearchCollaborationMembersParam searchParam) throws EpicException;

    VerifyCollaborator.Response verifyCollaborator(VerifyCollaborator.Request verifyParam) throws EpicException;

    ListSharesResult saveCollaboration(SaveCollaboration.Request saveCollaborationParam) throws EpicException;

    /**
     * ShouldSync and teamProject change how collaborators are removed from the path.
     */
    void removeCollaborators(String path, boolean shouldSync, boolean teamProject) throws EpicException;

    void resendCollaboration(ResendCollaboration.Request resendCollaborationParam) throws EpicException;

    ListSharesResult listShares(String pathname) throws EpicException;

    /**
     * Returns the outcome as ValidatePassphrase.ValidType rather than a boolean, so there can be
     * more than two results.
     */
    ValidatePassphrase.ValidType validatePassword(String passphrase, String cloudFolderUid) throws EpicException;

    public String getRedirection(String path) throws EpicException;
}
