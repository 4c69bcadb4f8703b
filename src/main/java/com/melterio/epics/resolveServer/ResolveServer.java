/*
 * Request and response shapes for resolving a server address into its public server name and web
 * SSO flag.
 */
package com.melterio.epics.resolveServer;

import com.melterio.epics.Epic;

public interface ResolveServer extends Epic<ResolveServer.Request, ResolveServer.Response> {

	class Request {
		public String serverAddress;
	}

	class Response {
		public String serverName;
		public Boolean hasWebSSO;
	}

}
