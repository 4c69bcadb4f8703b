/*
 * Request and response for checking a passphrase against a uid; the result is VALID, NOT_VALID or
 * TOO_MANY.
 */
package com.melterio.epics.navigation;

import com.melterio.epics.Epic;

public interface ValidatePassphrase extends Epic<ValidatePassphrase.Request,ValidatePassphrase.Response> {
	public static class Request {
		public String passphrase;
        public String uid;
	}
	public static class Response {
		public ValidType isValid;
	}

	public enum ValidType {
		VALID, NOT_VALID, TOO_MANY
	}
}
