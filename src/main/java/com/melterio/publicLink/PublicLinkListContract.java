/*
 * Pairs a request for the public links of an href with the callback that receives the resulting
 * list.
 */
package com.melterio.publicLink;

import com.melterio.epics.link.PublicLinkData;

import java.util.ArrayList;

public interface PublicLinkListContract
{
    interface PublicLinkListActionListener
    {
        void getLinksList(String href);
    }

    interface ViewHandler
    {
        void updateList(ArrayList<PublicLinkData> publicLinks);
    }
}
