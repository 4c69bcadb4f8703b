/*
 * Keeps a most-recent-first history of at most 100 finished uploads in UserParamsStorage, stored
 * as a set of colon-joined strings. startRequest parses the stored strings into Recent models,
 * optionally prepends one built from UploadManager.TaskData, and writes the list back only when
 * something was added. The static getRecentUploads lets other use cases read the same history
 * without going through a Mapper.
 */
package com.melterio.UseCases.upload;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.basic.UploadManager;
import com.melterio.pluginsInterfaces.UserParamsStorage;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class RecentUploadsUseCase implements RecentUploads
{
	private static final int MAX_NUMBER_OF_ENTRIES = 100;

	@Override
	public Response startRequest(Request request, Mapper mapper) throws EpicException
	{
		Response response = new RecentUploads.Response();


		UserParamsStorage userParamsStorage = (UserParamsStorage) mapper.getValueForKey(UserParamsStorage.class);

		ArrayList<FileUploadModel.Recent> recentUploads = getRecentUploads(userParamsStorage);

		if (null != request.addRecentUpload)
		{
			// At exactly 100 entries the last, oldest one is dropped before the new entry goes to
			// index 0, so the count stays at 100.
			if (recentUploads.size() == MAX_NUMBER_OF_ENTRIES)
			{
				recentUploads.remove(recentUploads.size() - 1);
			}

			recentUploads.add(0, getUploadFromTaskData(request.addRecentUpload));
			// Unlike recent searches, an upload is not compared with existing entries; only
			// identical strings collapse when the set is built.
			userParamsStorage.storeRecentUploads(uploadsToStrings(recentUploads));
		}

		response.recentUploads = recentUploads.toArray(new FileUploadModel.Recent[recentUploads.size()]);

		return response;
	}

	private FileUploadModel.Recent getUploadFromTaskData(UploadManager.TaskData addRecentUpload)
	{
		FileUploadModel.Recent ret = new FileUploadModel.Recent();
		ret.time = addRecentUpload.uploadTime;
		ret.name = addRecentUpload.fileName;
		ret.uploadId = addRecentUpload.uploadId;
		ret.targetPath = addRecentUpload.targetPath;

		return ret;
	}

	private Set<String> uploadsToStrings(ArrayList<FileUploadModel.Recent> recentUploads)
	{
		Set<String> ret = new LinkedHashSet<String>();
		String uploadString;

		for (FileUploadModel.Recent recentUpload : recentUploads)
		{
			// Example: name report.pdf, targetPath docs/report.pdf, time 1700 and uploadId 7 give
			// report.pdf:docs/report.pdf:1700:7.
			uploadString = recentUpload.name + ":" + recentUpload.targetPath + ":" + recentUpload.time + ":" + recentUpload.uploadId;
			ret.add(uploadString);
		}

		return ret;
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<FileUploadModel.Recent> getRecentUploads(UserParamsStorage userParamsStorage)
	{
		Set<String> recentUploadsSet = userParamsStorage.getRecentUploads();

		// A missing stored set is treated as empty, which yields an empty list.
		if (null == recentUploadsSet)
		{
			recentUploadsSet = new LinkedHashSet<String>();
		}

		return stringsToUploads(recentUploadsSet);
	}

	private static ArrayList<FileUploadModel.Recent> stringsToUploads(Set<String> recentUploadsSet)
	{
		ArrayList<FileUploadModel.Recent> ret = new ArrayList<FileUploadModel.Recent>();
		FileUploadModel.Recent recentUpload;

		for (String recentUploadString : recentUploadsSet)
		{
			recentUpload = new FileUploadModel.Recent();
			// Fields are in the order written by uploadsToStrings; time and uploadId are read from the
			// end, and the name is as long as the last part of targetPath, which it ends with.
			int idStart = recentUploadString.lastIndexOf(':');
			int timeStart = recentUploadString.lastIndexOf(':', idStart - 1);
			String nameAndPath = recentUploadString.substring(0, timeStart);
			// Tracing report.pdf:docs/report.pdf:1700:7: idStart is 31 and timeStart is 26, so
			// nameAndPath has length 26 with its last slash at 15. That gives nameLength 10, so
			// name is report.pdf and targetPath, read from index 11, is docs/report.pdf.
			int nameLength = nameAndPath.length() - nameAndPath.lastIndexOf('/') - 1;

			recentUpload.name = nameAndPath.substring(0, nameLength);
			recentUpload.targetPath = nameAndPath.substring(nameLength + 1);
			// Non-numeric time or id text makes parseLong or parseInt throw NumberFormatException,
			// which is not caught here.
			recentUpload.time = Long.parseLong(recentUploadString.substring(timeStart + 1, idStart));
			recentUpload.uploadId = Integer.parseInt(recentUploadString.substring(idStart + 1));

			ret.add(recentUpload);
		}

		return ret;
	}


	@Override
	public UseCaseType getUseCaseType()
	{
		return UseCaseType.FOREGROUND_USE_CASE_TYPE;
	}
}
