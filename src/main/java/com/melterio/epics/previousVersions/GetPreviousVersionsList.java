/*
 * Request and response for listing a file's or folder's earlier versions. The response echoes the
 * href and folder flag beside a list of FileVersion entries.
 */
package com.melterio.epics.previousVersions;

import com.melterio.epics.Epic;

import java.util.ArrayList;

public interface GetPreviousVersionsList extends Epic<GetPreviousVersionsList.Request, GetPreviousVersionsList.Response> {

	class Request {
		public String fileHref;
		public boolean isFolder;

		/**
		 * Only the href is set here; isFolder defaults to false, so callers must set it to list a
		 * folder's versions.
		 */
		public Request(String fileHref) {
			this.fileHref = fileHref;
		}
	}

	class Response {
		public String fileHref;
        public boolean isFolder;
		public ArrayList<FileVersion> versions;
	}

	class FileVersion {
		public String timeStamp;
		public boolean deleted;
		public boolean current;
		public String editor;
		public long snapshotTime;
		public long fileRelativeTime;
		public String fullUrl;
		public long size;
		public boolean isFolder;
		public String stringTimeStamp;
	}
}
