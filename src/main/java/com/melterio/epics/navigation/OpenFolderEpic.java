/*
 * Opens a folder by fetching a page of its items, or all of them, through the server's
 * FolderFetcher, or fetches home folders through the session. It reads the ItemsBrowser href
 * before the fetch and again after it, so a result for a folder that is no longer current is
 * rejected. When online and no session exists, one is created and stored in the Mapper. Offline,
 * the fetch is cache-only with an empty auth token. The request object is changed in place: a
 * REDIRECT is rewritten to a resolved path in START mode.
 */
package com.melterio.epics.navigation;

import com.melterio.basic.Constants;
import com.melterio.basic.EpicException;
import com.melterio.basic.FolderInfo;
import com.melterio.basic.GenSession;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.pluginsInterfaces.Connectivity;
import com.melterio.pluginsInterfaces.FolderFetcher;
import com.melterio.pluginsInterfaces.Server;
import com.melterio.pluginsInterfaces.Session;
import com.melterio.pluginsInterfaces.UserParamsStorage;

public class OpenFolderEpic implements OpenFolder {

  @Override
  public OpenFolder.Response startRequest(OpenFolder.Request theRequest, Mapper theMapper) throws EpicException {
    Response response = new Response();
    ItemsBrowser itemsBrowser = (ItemsBrowser) theMapper.getValueForKey(ItemsBrowser.class);
    String currentFolderHref = itemsBrowser.getHref();

    // Continuing only makes sense for the same folder when more items are pending
    if ((Mode.CONTINUE == theRequest.mode) && (currentFolderHref == null || !itemsBrowser.getHasMore() || !currentFolderHref.equals(theRequest.pathToOpen))) {
      // This early response carries a null folderInfo.
      return response;
    }

    Session session = ((Session) theMapper.getValueForKey(Session.class));
    Connectivity connectivity = (Connectivity) theMapper.getValueForKey(Connectivity.class);
    // The empty-path default applies only in this branch, so a null path with an existing session
    // is passed on as null.
    if (session == null && connectivity.haveInternetConnectivity()) {
      session = GenSession.createSession(theMapper);
      theMapper.addValueForKey(Session.class, session);
      if (theRequest.pathToOpen == null) {
        theRequest.pathToOpen = "";
      }
    }

    if (theRequest.mode == Mode.REDIRECT) {
      // Runs after session creation because the redirection lookup needs a session; it then
      // proceeds as a normal START. Offline there is no session and a link cannot be resolved.
      if (session == null) {
        throw new EpicException(EpicException.EpicErrorCode.NO_CONNECTIVITY);
      }
      // The resolved URL is turned into a path, so the rest of the method handles it like any
      // typed path.
      theRequest.pathToOpen = StringUtils.parseUrlToPath(session.getRedirection(theRequest.pathToOpen));
      theRequest.mode = Mode.START;
    }

    // Example: CONTINUE with 50 items already loaded starts at index 50, and every other mode
    // starts at 0.
    Integer startIndex = 0;
    if (Mode.CONTINUE == theRequest.mode) {
      startIndex = itemsBrowser.getNumberOfItems();
    }

    Integer numberOfItemToFetch = null;
    // ALL leaves the count null. CONTINUE uses the continue page size, and START and REFRESH use
    // the start page size.
    if (Mode.ALL != theRequest.mode) {
      numberOfItemToFetch = Mode.CONTINUE == theRequest.mode ? Constants.NUMBER_OF_FETCH_ITEMS_AT_CONTINUE : Constants.NUMBER_OF_FETCH_ITEMS_AT_START;
    }

    boolean shouldForceSend = false;
    if (Mode.REFRESH == theRequest.mode) {
      shouldForceSend = true;
    }

    //Fetch folder
    FolderInfo folderInfo;
    Server server = (Server) theMapper.getValueForKey(Server.class);
    // The listener is set on every call, even when the request's listener is null.
    server.setFolderChangeListener(theRequest.folderChangeListener);
    // Without a session, a home-folder request falls through to the normal fetch, with
    // getHomeFolder ignored.
    if (theRequest.getHomeFolder && session != null) {
      folderInfo = session.fetchHomeFolders(theRequest.pathToOpen, theRequest.getDeleted);
    } else {
      UserParamsStorage userParamsStorage = (UserParamsStorage) theMapper.getValueForKey(UserParamsStorage.class);
      Session.FetchFolderParams fetchFolderParams = new Session.FetchFolderParams();

      boolean cacheOnly = !connectivity.haveInternetConnectivity();
      fetchFolderParams.path = theRequest.pathToOpen;
      fetchFolderParams.startIndex = startIndex;
      fetchFolderParams.numberOfItemsToFetch = numberOfItemToFetch;
      fetchFolderParams.shouldForceSend = shouldForceSend;
      fetchFolderParams.sortMethod = userParamsStorage.getSortMethod();
      fetchFolderParams.sortAscending = userParamsStorage.getIsSortOrderAscending();
      // A missing folder type becomes the PERSONAL label, and a missing passphrase becomes an
      // empty string before the fetch.
      fetchFolderParams.folderType = theRequest.folderType == null ? FolderType.PERSONAL.toString() : theRequest.folderType.toString();
      fetchFolderParams.passphrase = theRequest.passphrase == null ? "" : theRequest.passphrase;
      fetchFolderParams.searchQuery = theRequest.searchQuery;
      fetchFolderParams.mapper = theMapper;
      fetchFolderParams.getDeleted = theRequest.getDeleted;
      fetchFolderParams.userPassword = theRequest.userPassword;

      FolderFetcher folderFetcher = server.getFolderFetcher();
      String authToken = "";
      if (session != null) {
        authToken = session.getAuthToken();
      }

      // The params object only gathers values; the fetcher receives them as positional arguments,
      // so their order must match fetchFolder's signature.
      folderInfo = folderFetcher.fetchFolder(fetchFolderParams.path, fetchFolderParams.startIndex,
              fetchFolderParams.numberOfItemsToFetch, authToken, fetchFolderParams.shouldForceSend,
              fetchFolderParams.folderType, fetchFolderParams.passphrase, fetchFolderParams.sortMethod, fetchFolderParams.sortAscending,
              fetchFolderParams.searchQuery, cacheOnly, fetchFolderParams.mapper, fetchFolderParams.getDeleted, fetchFolderParams.userPassword);
    }

    String afterHandlingCurrentFolderHref = itemsBrowser.getHref();
    // If the browser's href changed during the fetch, RESPONSE_TOO_LATE_PLEASE_IGNORE is thrown
    // instead of returning a stale result. A null href before the fetch skips the check.
    if (currentFolderHref != null && !currentFolderHref.equals(afterHandlingCurrentFolderHref)) {
      throw new EpicException(EpicException.EpicErrorCode.RESPONSE_TOO_LATE_PLEASE_IGNORE);
    }
    response.folderInfo = folderInfo;

    return response;
  }
}
