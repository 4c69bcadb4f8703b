/*
 * Request and response shapes for restoring deleted items; the folder and multiple flags are set
 * by the caller, not by the constructor.
 */
package com.melterio.epics.restoreDeleted;

import com.melterio.basic.ItemInfo;
import com.melterio.epics.Epic;

public interface RestoreDeleted extends Epic<RestoreDeleted.Request, RestoreDeleted.Response> {

	class Request {
		public Request(ItemInfo[] itemsToRestore) {
			items = itemsToRestore;
		}

		public ItemInfo[] items;
		public boolean isFolder;
		public boolean isMultiple;
	}

	class Response {
		public String answer;
		public boolean isFolder;
		public int numOfItems;
	}

}
