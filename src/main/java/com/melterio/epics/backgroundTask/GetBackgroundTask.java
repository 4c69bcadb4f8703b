/*
 * Request and response types for the epic that fetches one background task from a named server.
 */
package com.melterio.epics.backgroundTask;

import com.melterio.basic.FileManagerBackgroundTask;
import com.melterio.epics.Epic;

public interface GetBackgroundTask extends Epic<GetBackgroundTask.Request, GetBackgroundTask.Response>
{
	public static class Request
	{
		/**
		 * Passed with server to the session's background-task lookup.
		 */
		public int     backgroundTaskId;
		public String  server;
	}

	public static class Response
	{
		public FileManagerBackgroundTask backgroundTask;
	}
}
