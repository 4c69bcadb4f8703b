/*
 * Fetches the public links of an item. getLinksList builds a GetPublicLinks request for the href
 * and runs it through the AsyncEpicRunner taken from the mapper. The response's list is then
 * passed to the view handler.
 */
package com.melterio.publicLink;

import com.melterio.basic.Mapper;
import com.melterio.core.AsyncEpicRunner;
import com.melterio.epics.link.GetPublicLinks;
import com.melterio.pluginsInterfaces.EpicRunner;

import java.util.ArrayList;

public class PublicLinkListPresenter implements PublicLinkListContract.PublicLinkListActionListener
{
    private Mapper mMapper;
    private AsyncEpicRunner mEpicRunner;
    private final PublicLinkListContract.ViewHandler mUiHandler;

    public PublicLinkListPresenter(Mapper mapper, PublicLinkListContract.ViewHandler uiHandler)
    {
        mMapper = mapper;
        // The runner is looked up once by the EpicRunner key and cast to AsyncEpicRunner.
        mEpicRunner = (AsyncEpicRunner)mMapper.getValueForKey(EpicRunner.class);
        mUiHandler = uiHandler;
    }

    @Override
    public void getLinksList(String href)
    {
        GetPublicLinks.Request request = new GetPublicLinks.Request();
        request.href = href;

        mEpicRunner.handleRequest(request, mMapper, new EpicRunner.ResponseHandler()
        {
            @Override
            public void handleResponse(Object theResponse)
            {
                GetPublicLinks.Response response = (GetPublicLinks.Response)theResponse;
                // The raw cast succeeds only when response.publicLinks is an ArrayList at runtime.
                mUiHandler.updateList((ArrayList)response.publicLinks);
            }
        });
    }
}
