/*
 * Request and response shapes for signing in with either a user name and password or an SSO
 * activation code.
 */
package com.melterio.epics.signIn;

import com.melterio.epics.Epic;

public interface SignIn extends Epic<SignIn.Request, SignIn.Response> {

	class Request {
		public String userName;
		public String password;
		public String ssoActivationCode;
	}

	class Response {
		public String userFirstName;
		public String userLastName;
		public byte[] avatarRawData;
	}

}
