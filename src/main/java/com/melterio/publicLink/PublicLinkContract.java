/*
 * Defines both sides of public link handling. PublicLinkActionListener is called by the screen to
 * create, modify or delete links, and ViewHandler receives progress, results and errors in return;
 * ErrorType selects how a failure is reported.
 */
package com.melterio.publicLink;

import com.melterio.UseCases.collaboration.models.FileAccessMode;
import com.melterio.epics.link.PublicLinkData;

import java.util.Date;

public interface PublicLinkContract
{
    public interface PublicLinkActionListener
    {
        void doCreatePublicLink(String name, String href, FileAccessMode accessMode, Date expirationDate);
        /**
         * Receives the whole link data, with the changed fields already written into it.
         */
        void modifyPublicLink(PublicLinkData publicLinkData);

        /**
         * Deletes public link from server. It is called only if user has clicked Yes
         */
        void deletePublicLink(PublicLinkData data);
    }


    public enum ErrorType
    {
        RESOURCE_NOT_FOUND,
        PERMISSION_DENIED
    }

    public interface ViewHandler
    {
        void onCreatePublicLink();
        void onDeleteLinkCompleted();
        /**
         * The create flag picks the progress title: creating a link or saving changes.
         */
        void showCreatePublicLinkProgress(boolean create);

        void hideCreatePublicLinkProgress();

        void onCreatePublicLinkComplete(String resourceName, String publicLink);

        void onCreatePublicLinkError(ErrorType errorType, String errorMessage);
    }


}
