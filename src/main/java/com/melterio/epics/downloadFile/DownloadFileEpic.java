/*
 * Downloads a remote file into the cloud file system at the same relative path, re-downloading
 * only when the stored local modification time differs from the cloud's. A fresh file is written
 * in place. An existing outdated copy is first fetched to a ".tmp" path, then swapped in by
 * deleting the old file and its ".sne" companion and renaming both. After each download the cloud
 * time is saved as the local file's metadata, so the next comparison can skip the transfer. Items
 * come from ItemsBrowser, or from OfflineStorage for deleted items; the Session is created lazily
 * through the Mapper.
 */
package com.melterio.epics.downloadFile;

import com.melterio.basic.EpicException;
import com.melterio.basic.GenSession;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.basic.fileSystemManager.CloudFileSystem;
import com.melterio.basic.fileSystemManager.FileSystemManager;
import com.melterio.epics.getFilesDates.GetFilesDates;
import com.melterio.pluginsInterfaces.OfflineStorage;
import com.melterio.pluginsInterfaces.ProgressReporter;
import com.melterio.pluginsInterfaces.Session;
import com.melterio.pluginsInterfaces.UserParamsStorage;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DownloadFileEpic implements DownloadFile{

	/**
	 * Appended to the target path while replacing an existing local copy, and stripped again in
	 * downloadFile to find the offline record.
	 */
	private static final String TEMPORARY_FILE_SUFFIX = ".tmp";
	/**
	 * Extra headroom beyond the file size that must be free before a download starts.
	 */
	private static final int STORAGE_SPACE_MARGIN = 1024 * 1024;// 1MB


	/**
	 * When the local copy exists and is unchanged, nothing is downloaded, but the response still
	 * carries the path and date. On success it always returns the same relative path the file was
	 * requested under.
	 */
	@Override
	public DownloadFile.Response startRequest(DownloadFile.Request theRequest, Mapper theMapper)throws EpicException { 
		DownloadFile.Response response = new DownloadFile.Response();
		response.localFilePath = null;
    	String remoteSrcPath = theRequest.remoteSrcPath;
    	String localDstPath = remoteSrcPath;
    	// For example, "docs/a.pdf" is staged as "docs/a.pdf.tmp" only when a local "docs/a.pdf"
    	// already exists and is outdated.
    	String tmpDstPath = remoteSrcPath + TEMPORARY_FILE_SUFFIX;
    	// Tracks the file currently being written, so only that file is deleted on cancellation.
    	// It stays null when no download started.
    	String partialPath = null;
        CloudFileSystem cloudFileSystem = getCloudFileSystem(theMapper);

        boolean lookAtCloudFileTime = true;

        try {
        	// We don't check the cloud time for the backups folders. or deleted items.
            if (localDstPath.startsWith("backups") || itemIsDeleted(remoteSrcPath, theMapper)) {
                lookAtCloudFileTime = false;
            }

            Date lastModified;
            // Normal items ask the server for the date; backups and deleted items use the
            // lastModified already held by ItemsBrowser.
            if (lookAtCloudFileTime) {
                lastModified = getCloudTime(theMapper, localDstPath);//Will return null on a 404
            } else{
                ItemsBrowser mItemsBrowser = (ItemsBrowser) theMapper.getValueForKey(ItemsBrowser.class);
                ItemInfo fileInfo = mItemsBrowser.getItemByHref(remoteSrcPath);
                lastModified = fileInfo.lastModified;
            }
            response.dateModified = lastModified;
            response.localFilePath = localDstPath;

            // A null date means the server reported no date for the file, so it is treated as not
            // found before any local file is touched.
            if (lastModified == null){
                throw new EpicException(EpicException.EpicErrorCode.FILE_NOT_FOUND);
            }else if (!cloudFileSystem.exists(localDstPath)){
                partialPath = localDstPath;
                downloadFile(remoteSrcPath, localDstPath, theRequest.downloadReport, theMapper, lastModified);
            } else if (cloudFileSystem.exists(localDstPath) && fileWasModified(theMapper, localDstPath, lastModified)) {
                partialPath = tmpDstPath;
                downloadFile(remoteSrcPath, tmpDstPath, theRequest.downloadReport, theMapper, lastModified);
                // Cleared once the temp file is complete, so an exception during the swap does not
                // delete the finished download.
                partialPath = null;

                // The old file and its ".sne" companion are deleted before the renames, so both
                // renamed files take their places.
                cloudFileSystem.delete(localDstPath);
                cloudFileSystem.delete(localDstPath + ".sne");

                cloudFileSystem.renameFile(tmpDstPath, remoteSrcPath);
                cloudFileSystem.renameFile(tmpDstPath + ".sne", remoteSrcPath + ".sne");
            }
        } catch (EpicException e) {
            // An exception with NETWORK_ON_MAIN_THREAD is not rethrown, so the response returns
            // with whatever fields were already set. Every other code is rethrown after the
            // CANCELED cleanup.
            if (EpicException.EpicErrorCode.NETWORK_ON_MAIN_THREAD != e.getErrorCode()) {
                if (EpicException.EpicErrorCode.CANCELED == e.getErrorCode()) {
                    // Clean up the partially downloaded file when the user cancels the download.
                    if (partialPath != null) {
                        cloudFileSystem.delete(partialPath);
                    }
                }
                throw e;
            }
        } catch (ParseException e) {
            // A ParseException can only come from reading the server date in getCloudTime, so it
            // is reported as a malformed server response.
            throw new EpicException(EpicException.EpicErrorCode.MALFORMED_SERVER_RESPONSE, e.getMessage());
        }

		return response;
    }

    /**
     * Returns false when ItemsBrowser has no entry for the href, so unknown items follow the
     * cloud-time path.
     */
    private boolean itemIsDeleted(String href, Mapper mapper){
        ItemsBrowser mItemsBrowser = (ItemsBrowser) mapper.getValueForKey(ItemsBrowser.class);
        ItemInfo itemInfo = mItemsBrowser.getItemByHref(href);
        if (itemInfo == null) {
            return false;
        } else {
            return itemInfo.isDeleted;
        }
    }

    /**
     * Decides whether to re-download an existing local copy by comparing its stored metadata time
     * with the cloud time.
     */
    private boolean fileWasModified(Mapper mapper ,String localFilePath, Date cloudTime) {
        // Defaults to true: a missing metadata record or a parse failure both lead to a fresh
        // download rather than a stale file.
        boolean returnValue = true;
        try {
            CloudFileSystem cloudFileSystem = getCloudFileSystem(mapper);
            ItemInfo itemInfo = cloudFileSystem.getFileMetaData(localFilePath);
            if (itemInfo != null) {
                Date localTime = cloudFileSystem.getFileMetaData(localFilePath).lastModified;
                UserParamsStorage localStorage = (UserParamsStorage) mapper.getValueForKey(UserParamsStorage.class);
                int serverTimeZoneOffset = localStorage.getServerTimeZoneOffset();
                returnValue = compareTimes(cloudTime, localTime, serverTimeZoneOffset);
            }
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        return returnValue;
    }

    /**
     * Returns true whenever the two Date values differ by any amount; equal instants give false.
     */
    private boolean compareTimes(Date cloudTime, Date localTime, int serverTimeZoneOffset) throws ParseException {
        return cloudTime.equals(localTime) ? false : true;
    }

    /**
     * Streams a remote file into localFilePath after checking free space. It then records
     * cloudTime as the file's metadata, taken from the ItemsBrowser item or, when there is none,
     * from the OfflineStorage record.
     */
    public static void downloadFile(String path, String localFilePath, ProgressReporter downloadReport, Mapper theMapper, Date cloudTime) throws EpicException {
        CloudFileSystem cloudFileSystem = getCloudFileSystem(theMapper);
        ItemsBrowser mItemsBrowser = (ItemsBrowser) theMapper.getValueForKey(ItemsBrowser.class);
        ItemInfo itemInfo = mItemsBrowser.getItemByHref(path);
        long bytesAvailable = cloudFileSystem.getAvailableBytesForFile(localFilePath);
        // Requires more than size plus margin to be free. For example, a 5,000,000-byte file needs
        // over 6,048,576 available bytes. With no item info, the check is skipped.
        if (itemInfo != null && itemInfo.size + STORAGE_SPACE_MARGIN >= bytesAvailable) {
            throw new EpicException(EpicException.EpicErrorCode.NOT_ENOUGH_STORAGE_SPACE);
        }
        // Opened before the Session is obtained, so a write failure is reported before any network
        // work.
        OutputStream os = cloudFileSystem.getFileOutputStream(localFilePath);
        if (os == null) {
            throw new EpicException(EpicException.EpicErrorCode.CANT_WRITE_TO_LOCAL_FILE_SYSTEM);
        }

        com.melterio.pluginsInterfaces.Session session = (Session) theMapper.getValueForKey(Session.class);
        if (session == null) {
            GenSession.createSession(theMapper);
            session = (Session) theMapper.getValueForKey(Session.class);
        }
        try {
            // The final flag tells the Session the file is a deleted item, which only applies when
            // ItemsBrowser knows the item.
            session.downloadFile(path, os, downloadReport, itemInfo != null && itemInfo.isDeleted);
        } catch (EpicException e) {
            throw (e);
        } finally {
            // The stream is flushed and closed even when the download throws. An IOException here
            // becomes CANT_WRITE_TO_LOCAL_FILE_SYSTEM and replaces any exception from the
            // download.
            try {
                os.flush();
                os.close();
            } catch (IOException e) {
                throw new EpicException(EpicException.EpicErrorCode.CANT_WRITE_TO_LOCAL_FILE_SYSTEM);
            }
        }
        // updating local modified date to save network in next download attempt
        if (itemInfo != null) {
            // Sets the date on the ItemsBrowser item object, then stores it as metadata for the
            // path actually written, which may be the temp path.
            itemInfo.lastModified = cloudTime;
            cloudFileSystem.setFileMetaData(localFilePath, itemInfo);
        } else {// We are downloading a deleted file
            OfflineStorage offlineStorage = (OfflineStorage)theMapper.getValueForKey(OfflineStorage.class);
            // Strips ".tmp", when present, to find the offline record.
            String recordHref = localFilePath.endsWith(TEMPORARY_FILE_SUFFIX) ? localFilePath.substring(0, localFilePath.length() - TEMPORARY_FILE_SUFFIX.length()) : localFilePath;
            // The suffix is removed because offline records are keyed by the remote href. For
            // example, "docs/a.pdf.tmp" is looked up as "docs/a.pdf". With no record, no metadata
            // is written.
            ItemInfo deletedItemInfo = offlineStorage.getItemInfoForHref(recordHref);
            if(deletedItemInfo != null){
                deletedItemInfo.lastModified = cloudTime;
                cloudFileSystem.setFileMetaData(localFilePath,deletedItemInfo);
            }
        }


    }



    /**
     * Looks up the FileSystemManager in the Mapper and casts the file system registered under
     * CLOUD_FILE_SYSTEM_ID.
     */
    private static CloudFileSystem getCloudFileSystem(Mapper mapper) {
        return (CloudFileSystem) ((FileSystemManager) mapper.getValueForKey(FileSystemManager.class)).getFileSystemById(FileSystemManager.CLOUD_FILE_SYSTEM_ID);
    }


    /**
     * Asks the Session for the server's modification date of one file and parses it. A missing
     * date also deletes the offline record, and a found date is copied onto the ItemsBrowser item.
     */
    private static Date getCloudTime(Mapper mapper, String localFilePath) throws EpicException, ParseException {
        GetFilesDates.Request checkDatesRequest = new GetFilesDates.Request();
        ArrayList<ItemInfo> mCheckedArrayList = new ArrayList<ItemInfo>();
        ItemsBrowser mItemsBrowser = (ItemsBrowser) mapper.getValueForKey(ItemsBrowser.class);
        ItemInfo itemInfo = mItemsBrowser.getItemByHref(localFilePath);
        //checking for itemInfo in the items browser first, In cases we are downloading a deleted file we retrieve the itemInfo from the offline storage.
        OfflineStorage offlineStorage = (OfflineStorage)mapper.getValueForKey(OfflineStorage.class);
        // Deleted items are absent from ItemsBrowser, so their ItemInfo comes from OfflineStorage
        // instead.
        if(itemInfo == null){
            itemInfo = offlineStorage.getItemInfoForHref(localFilePath);
        }
        mCheckedArrayList.add(itemInfo);
        checkDatesRequest.files = mCheckedArrayList;
        com.melterio.pluginsInterfaces.Session mSession = (Session) mapper.getValueForKey(Session.class);
        if (mSession == null) {
            GenSession.createSession(mapper);
            mSession = (Session) mapper.getValueForKey(Session.class);
        }
        GetFilesDates.Response response = new GetFilesDates.Response();
        UserParamsStorage userStorage = (UserParamsStorage)mapper.getValueForKey(UserParamsStorage.class);
        String userRef = userStorage.getUserRef();
        // The result is a map from href to date string. The GetFilesDates request and response
        // objects only hold the list and the map here.
        response.filesDates = mSession.getFilesDates(checkDatesRequest.files,userRef);

        String cloudDate = response.filesDates.get(localFilePath);
        Date cloudTime;
        // A null here makes startRequest throw FILE_NOT_FOUND after the offline record has been
        // removed.
        if(cloudDate == null){
            // File is missing on the cloud: drop its offline record.
            offlineStorage.removeItemInfoAndDelete(localFilePath);
            cloudTime = null;
        } else{
            // Parses a date with no zone in the JVM default time zone. A string that does not
            // match the pattern throws ParseException.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            cloudTime = formatter.parse(cloudDate);
            // Keeps ItemsBrowser's date in line with the server, so later reads of that item see
            // the fresh time.
            if(mItemsBrowser.getItemByHref(localFilePath)!=null){
                mItemsBrowser.getItemByHref(localFilePath).lastModified = cloudTime;
            }
        }
        return cloudTime;
    }
}
