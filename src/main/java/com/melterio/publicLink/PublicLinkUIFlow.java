/*
 * Turns public-link UI actions into PublicLink requests for the inherited epic runner and reports
 * the outcome back to the view handler. Create, modify and delete all send the same
 * PublicLink.Request type. Modify and delete set edit to true, and delete also marks the link data
 * for removal. Each success and error callback hides the handler's progress indicator. Failures
 * first go to the base ResponseHandler and are then mapped to a contract ErrorType, but only for
 * the codes each method recognizes.
 */
package com.melterio.publicLink;

import com.melterio.UseCases.collaboration.models.FileAccessMode;
import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.epics.link.PublicLink;
import com.melterio.epics.link.PublicLinkData;
import com.melterio.fileBrowser.createNew.MelterioUIFlows;
import com.melterio.pluginsInterfaces.EpicRunner;

import java.util.Date;

public class PublicLinkUIFlow extends MelterioUIFlows<PublicLinkContract.ViewHandler> implements
    PublicLinkContract.PublicLinkActionListener {

  public PublicLinkUIFlow(Mapper mapper, PublicLinkContract.ViewHandler uiHandler) {
    super(mapper, uiHandler);
  }

  @Override
  public void doCreatePublicLink(String name, String href, FileAccessMode accessMode, Date expiration) {
    mUiHandler.showCreatePublicLinkProgress(true);

    PublicLink.Request request = new PublicLink.Request();
    request.name = name;
    request.href = href;
    request.accessMode = accessMode;
    // hasExpiration is derived, not passed in: a null expiration gives hasExpiration false and
    // leaves expiration null, while any date gives true.
    request.hasExpiration = expiration != null;
    request.expiration = expiration;

    mEpicRunner.handleRequest(request, mMapper, new EpicRunner.ResponseHandler() {
      @Override
      public void handleResponse(Object theResponse) {
        mUiHandler.hideCreatePublicLinkProgress();

        // The cast assumes the runner answers a PublicLink.Request with a PublicLink.Response. The
        // returned name and link go to the view unchanged.
        PublicLink.Response response = (PublicLink.Response) theResponse;
        String resourceName = response.name;
        String publicLink = response.publicLink;

        mUiHandler.onCreatePublicLinkComplete(resourceName, publicLink);
      }

      @Override
      public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {
        super.handleException(errorCode, errorData);
        mUiHandler.hideCreatePublicLinkProgress();
        // Only FILE_NOT_FOUND and PERMISSION_DENIED reach the view as an error. Any other code
        // gets only the base handler call and the hidden progress, with no error callback.
        if (errorCode == EpicException.EpicErrorCode.FILE_NOT_FOUND) {
          mUiHandler.onCreatePublicLinkError(PublicLinkContract.ErrorType.RESOURCE_NOT_FOUND, errorData);
        } else if (errorCode == EpicException.EpicErrorCode.PERMISSION_DENIED) {
          mUiHandler.onCreatePublicLinkError(PublicLinkContract.ErrorType.PERMISSION_DENIED, errorData);
        }
      }
    });
  }

  @Override
  public void modifyPublicLink(PublicLinkData data) {
    mUiHandler.showCreatePublicLinkProgress(false);

    PublicLink.Request request = new PublicLink.Request();
    request.name = data.resourceName;
    // edit marks this as an update of existing link data rather than a new link. The name is taken
    // from that data, so the request and the data point at the same resource.
    request.edit = true;
    request.publicLinkData = data;

    mEpicRunner.handleRequest(request, mMapper, new EpicRunner.ResponseHandler() {
      @Override
      public void handleResponse(Object theResponse) {
        mUiHandler.hideCreatePublicLinkProgress();
      }

      @Override
      public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {
        super.handleException(errorCode, errorData);
        mUiHandler.hideCreatePublicLinkProgress();
        // Unlike creation, only FILE_NOT_FOUND is mapped to a view error here.
        if (errorCode == EpicException.EpicErrorCode.FILE_NOT_FOUND) {
          mUiHandler.onCreatePublicLinkError(PublicLinkContract.ErrorType.RESOURCE_NOT_FOUND, errorData);
        }
      }
    });
  }

  @Override
  public void deletePublicLink(PublicLinkData data) {
    // The flag is set on the caller's own PublicLinkData object, so the caller sees remove as true
    // after this call.
    data.remove = true;

    PublicLink.Request request = new PublicLink.Request();
    request.name = data.resourceName;
    request.publicLinkData = data;
    request.edit = true;

    mEpicRunner.handleRequest(request, mMapper, new EpicRunner.ResponseHandler() {
      @Override
      public void handleResponse(Object theResponse) {
        mUiHandler.hideCreatePublicLinkProgress();
        mUiHandler.onDeleteLinkCompleted();
      }

      @Override
      public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {
        super.handleException(errorCode, errorData);
        mUiHandler.hideCreatePublicLinkProgress();
        if (errorCode == EpicException.EpicErrorCode.FILE_NOT_FOUND) {
          // Delete failures use the same create-error callback and ErrorType as the other flows.
          mUiHandler.onCreatePublicLinkError(PublicLinkContract.ErrorType.RESOURCE_NOT_FOUND, errorData);
        }
      }
    });
  }
}
