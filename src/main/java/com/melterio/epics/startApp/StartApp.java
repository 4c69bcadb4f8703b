/*
 * Request and response shapes for app startup, reporting sign-in state and any remotely configured
 * server address.
 */
package com.melterio.epics.startApp;

import com.melterio.epics.Epic;

public interface StartApp extends Epic<StartApp.Request, StartApp.Response> {

	class Request {
		public boolean hasRemoteConfig;
	}

	class Response {
		public boolean isSignedIn;
		public String remoteServerAddress;
	}

}
