/*
 * Creates a public link by showing progress, building a PublicLink request from the given item
 * details, and running it through the inherited epic runner. The response callback hides progress
 * and hands the returned name and link to the view handler.
 */
package com.melterio.fileBrowser.publicLink;

import com.melterio.basic.Mapper;
import com.melterio.epics.link.PublicLink;
import com.melterio.fileBrowser.createNew.MelterioUIFlows;
import com.melterio.pluginsInterfaces.EpicRunner;

import java.util.Date;

public class PublicLinkUIFlow extends MelterioUIFlows<PublicLinkContract.ViewHandler> implements PublicLinkContract.PublicLinkActionListener {
	public PublicLinkUIFlow(Mapper mapper, PublicLinkContract.ViewHandler uiHandler) {
		super(mapper, uiHandler);
	}

	@Override
	public void doCreatePublicLink(String name, String href, boolean isDirectory, boolean allowEdit, Date expiration) {
        mUiHandler.showCreatePublicLinkProgress();

		PublicLink.Request request = new PublicLink.Request();
		request.name = name;
		request.href = href;
        // editing is only allowed for folders
        request.allowEdit = isDirectory && allowEdit;
		request.expiration = expiration;

		// Only handleResponse is overridden here, so this flow adds no failure handling of its
		// own.
		mEpicRunner.handleRequest(request, mMapper, new EpicRunner.ResponseHandler() {
			@Override
			public void handleResponse(Object theResponse) {
				mUiHandler.hideCreatePublicLinkProgress();
				PublicLink.Response response = (PublicLink.Response)theResponse;
				// The name shown comes from the response, not from the name passed into this
				// method.
				String name = response.name;
				String publicLink = response.publicLink;

				mUiHandler.onCreatePublicLinkComplete(name, publicLink);

			}
		});
	}

}
