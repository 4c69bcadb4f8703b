/*
 * Declares the two sides of public-link creation: an action listener that asks for a link to an
 * item with edit permission and expiry, and a view handler that shows progress and receives the
 * finished link.
 */
package com.melterio.fileBrowser.publicLink;

import java.util.Date;

public interface PublicLinkContract {
	interface PublicLinkActionListener {
		void doCreatePublicLink(String name, String href, boolean isFolder, boolean allowEdit, Date expiration);
	}

	interface ViewHandler {
		void onCreatePublicLink(String name, String href, boolean isFolder, boolean allowEdit, Date expiration);
		void onCreatePublicLinkComplete(String name, String publicLink);
        void showCreatePublicLinkProgress();
        void hideCreatePublicLinkProgress();
	}
}
