/*
 * Uploads a file held in an external file system. startRequest copies the file into the cloud file
 * system under the destination folder, records the source file's metadata for that copy, hands the
 * copy to BackgroundUploadHandler, and finally deletes the source. An EpicException from the copy
 * propagates and skips all later steps, including the delete.
 */
package com.melterio.UseCases.upload;

import com.melterio.basic.EpicException;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.Logger;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.basic.fileSystemManager.CloudFileSystem;
import com.melterio.basic.fileSystemManager.FileSystem;
import com.melterio.basic.fileSystemManager.FileSystemManager;
import com.melterio.pluginsInterfaces.BackgroundUploadHandler;
import com.melterio.pluginsInterfaces.UploadContentParamsRetriever;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class UploadFromExternalFileSytemUseCase implements UploadFromCamera {

	/**
	 * Copy buffer of 32 * 1024 = 32768 bytes; a larger file is moved in several read-write rounds.
	 */
	public static final int BUFFER_SIZE = 32 * 1024;

	@Override
	public Response startRequest(Request request, Mapper mapper) throws EpicException {
		Response response = new Response();

		FileSystemManager fileSystemManager = (FileSystemManager) mapper.getValueForKey(FileSystemManager.class);
		FileSystem externalFileSystem = fileSystemManager.getFileSystemById(request.externalFileSystemId);
		// file system id 0 is the cloud file system
		CloudFileSystem cloudFileSystem = (CloudFileSystem) fileSystemManager.getFileSystemById(FileSystemManager.CLOUD_FILE_SYSTEM_ID);

		String cloudFilePath = copyFileToCloudFileSystem(request, externalFileSystem, cloudFileSystem);
		setFileMetaDataInCloudFileSystem(request, externalFileSystem, cloudFileSystem, cloudFilePath);

		uploadFileFromCloudFileSystem(request, mapper, cloudFilePath);

		// Deletion comes last, so the source is removed only after the copy, the metadata step and
		// the upload start have all returned without throwing.
		deleteCopyFormExternalFileSystem(request, externalFileSystem);

		return response;
	}

	private void deleteCopyFormExternalFileSystem(Request request, FileSystem externalFileSystem) {
		externalFileSystem.delete(request.externalFilePath);
	}

	private void uploadFileFromCloudFileSystem(Request request, Mapper mapper, String cloudFilePath) {
		UploadContentParamsRetriever.Factory factory = (UploadContentParamsRetriever.Factory) mapper.getValueForKey(UploadContentParamsRetriever.Factory.class);
		UploadContentParamsRetriever uploadContentParamsRetriever = factory.createNewInstance(cloudFilePath);
		BackgroundUploadHandler backgroundUploadHandler = (BackgroundUploadHandler) mapper.getValueForKey(BackgroundUploadHandler.class);
		// The upload target is the decoded destination folder plus the content name, whereas the
		// cloud copy path uses destinationFolder undecoded plus the file name taken from the
		// source href.
		String targetPath = StringUtils.decodeString(request.destinationFolder) + "/" + uploadContentParamsRetriever.getContentName();
		backgroundUploadHandler.startUploadFile(cloudFilePath,targetPath);
	}

	private String copyFileToCloudFileSystem(Request request, FileSystem externalFileSystem, CloudFileSystem cloudFileSystem) throws EpicException {
		InputStream inputStream = externalFileSystem.getFileInputStream(request.externalFilePath);

		String cloudFilePath = request.destinationFolder + "/" + StringUtils.hrefToFileName(request.externalFilePath);
		OutputStream outputStream = cloudFileSystem.getFileOutputStream(cloudFilePath);

		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int readBytes;
			// read returns -1 at end of stream, which ends the loop. Only the readBytes bytes just
			// read are written, because the final chunk may not fill the buffer.
			while((readBytes = inputStream.read(buffer)) > 0)
			{
				outputStream.write(buffer, 0, readBytes);
			}

		} catch (IOException e) {
			// Any read or write IOException becomes an UPLOAD_ERROR EpicException, but the finally
			// block still closes both streams before it propagates.
			throw new EpicException(EpicException.EpicErrorCode.UPLOAD_ERROR);
		} finally {
			// The flush and each close have their own try, so a failure is logged and the
			// remaining cleanup still runs; none of them rethrows.
			try {
				inputStream.close();
			} catch (IOException e) {
				Logger.log(Logger.ERROR, "UploadFromExternalFileSytemUseCase", "Failed close external file system input stream");
			}
			try {
				// Flushing before close pushes any buffered bytes to the cloud output stream.
				outputStream.flush();
			} catch (IOException e) {
				Logger.log(Logger.ERROR, "UploadFromExternalFileSytemUseCase", "Failed flush cloud file system output stream");
			}

			try {
				outputStream.close();
			} catch (IOException e) {
				Logger.log(Logger.ERROR, "UploadFromExternalFileSytemUseCase", "Failed close cloud file system output stream");
			}
		}

		return cloudFilePath;
	}

	private void setFileMetaDataInCloudFileSystem(Request request, FileSystem externalFileSystem, CloudFileSystem cloudFileSystem, String cloudFilePath) throws EpicException {
		// Metadata is read from the external source file, not from the copy: its name, extension,
		// size in bytes and last-modified time. href, however, points at the cloud copy.
		File externalFile = externalFileSystem.newFile(request.externalFilePath);
		ItemInfo itemInfo = new ItemInfo();
		itemInfo.name = externalFile.getName();
		itemInfo.extension = StringUtils.getFileExtension(itemInfo.name);
		itemInfo.isFolder = false;
		itemInfo.href = cloudFilePath;
		itemInfo.size = externalFile.length();
		itemInfo.lastModified = new Date(externalFile.lastModified());

		cloudFileSystem.setFileMetaData(cloudFilePath, itemInfo);
	}

	@Override
	public UseCaseType getUseCaseType() {
		return UseCaseType.BACKGROUND_USE_CASE_TYPE;
	}
}
