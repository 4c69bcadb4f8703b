/*
 * Turns folder-listing requests into a command sent to the services portal API and parses the
 * response into a FolderInfo. fetchFolder and fetchHomeFolders both prefix the href, build a
 * parameter string through the shared formatter in a fixed chain of steps, then hand it to a
 * private helper that wraps it in a CommandExecutor.Command. That command is run through
 * ServerCommands, its body is collected in a StringOutputStream, and the parser turns that text
 * into the result. Searches take the same path but get a longer response timeout.
 */
package com.melterio.commands.folderFetcher;

import com.melterio.basic.EpicException;
import com.melterio.basic.FolderInfo;
import com.melterio.basic.Mapper;
import com.melterio.commandexecutor.CommandExecutor;
import com.melterio.commands.CommandHelper;
import com.melterio.commands.ServerCommands;
import com.melterio.commands.StringOutputStream;
import com.melterio.pluginsInterfaces.FolderFetcher;
import com.melterio.pluginsInterfaces.Session;

public class ServerFolderFetcher implements FolderFetcher {

    private static final String FETCH_FOLDER_ADDRESS = "/ServicesPortal/api?format=jsonext";
    private static final String HREF_PREFIX = "/ServicesPortal/webdav/";
    public static final int SEARCH_TIMEOUT = 600000; // 10 minutes

    private final ServerCommands mServer;
    private final CommandHelper mCommandHelper;

    public ServerFolderFetcher(ServerCommands server, CommandHelper commandHelper) {
        mServer = server;
        mCommandHelper = commandHelper;
    }

    @Override
    public FolderInfo fetchFolder(String href, Integer startIndex, Integer numberOfItemsToFetch, String authToken, boolean shouldForceSend, String folderType, String passphrase, int sortMethod, boolean sortAscending, String searchQuery, boolean cacheOnly, Mapper theMapper, boolean getDeleted, String userPassword) throws EpicException {
        href = getFullHref(href);
        // A search looks through the whole subtree, so depth becomes Infinity; a plain listing
        // asks only for the folder's direct children.
        String depth = (searchQuery == null) ? "1" : "Infinity";
        String fetchResourceParam = mCommandHelper.formatter.getCommonFetchResourceParam(href, startIndex, folderType, passphrase, depth, getDeleted, userPassword);

        // Limit and search query are appended only when given, while sort is appended
        // unconditionally, so every request carries a sort order.
        if (numberOfItemsToFetch != null) {
            fetchResourceParam = mCommandHelper.formatter.addLimitToFetchResourceParam(fetchResourceParam, numberOfItemsToFetch);
        }
        if (searchQuery != null){
            fetchResourceParam = mCommandHelper.formatter.addSearchQueryToFetchResourceParam(fetchResourceParam, searchQuery);
        }
        fetchResourceParam = mCommandHelper.formatter.addSortToFetchResourceParam(fetchResourceParam, sortMethod, sortAscending);
        return searchQuery != null ? getSearchFolderInfoFromServer(authToken, fetchResourceParam) : getFolderInfoFromServer(authToken, fetchResourceParam);
    }

    /**
     * The caller's path is appended as-is, so "Docs/a" becomes "/ServicesPortal/webdav/Docs/a",
     * and an href that already starts with a slash produces a doubled slash.
     */
    private String getFullHref(String href) {
        return HREF_PREFIX + href;
    }

    @Override
    public FolderInfo fetchHomeFolders(String href, String authToken, String folderType, boolean getDeleted) throws EpicException {
        href = getFullHref(href);
        String depth = "1";
        // Home folders always start at index 0 with an empty passphrase and no user password, then
        // get the quick-navigation-pane flag added.
        String commonFetchResourceParam = mCommandHelper.formatter.getCommonFetchResourceParam(href, 0, folderType, "", depth, getDeleted, null);
        String fetchResourceParam = mCommandHelper.formatter.addQuickNavigationPaneToFetchResourceParam(commonFetchResourceParam);
        return getFolderInfoFromServer(authToken, fetchResourceParam);
    }

    @Override
    public void setFolderChangeListener(Session.FolderChangeListener folderChangeListener) {

    }

    private FolderInfo getSearchFolderInfoFromServer(String authKey, String fetchResourceParam) throws EpicException {
        CommandExecutor.Command command = getFolderInfoCommand(authKey, fetchResourceParam);
        // Searches with Infinity depth can run long, so only this path raises the timeout; plain
        // fetches keep the command's default.
        command.responseTimeout = SEARCH_TIMEOUT;
        return getFolderInfoExcute(command);
    }

    private FolderInfo getFolderInfoFromServer(String authKey, String fetchResourceParam) throws EpicException {
        CommandExecutor.Command command = getFolderInfoCommand(authKey, fetchResourceParam);
        return getFolderInfoExcute(command);
    }

    private CommandExecutor.Command getFolderInfoCommand(String authKey, String fetchResourceParam) {
        CommandExecutor.Command command = new CommandExecutor.Command();
        command.authKey = authKey;
        command.cmdAddrress = FETCH_FOLDER_ADDRESS;
        command.cmdParams = mCommandHelper.formatter.fetchFolderCmd(fetchResourceParam);
        // A StringOutputStream must be attached before execution, because getFolderInfoExcute
        // reads the body by calling toString on this stream.
        command.responseBodyStream = new StringOutputStream();
        return command;
    }

    private FolderInfo getFolderInfoExcute(CommandExecutor.Command command) throws EpicException {
        mServer.executeWithExceptionHandling(command);
        String fetchFolderRes = command.responseBodyStream.toString();
        FolderInfo fetchResult = mCommandHelper.parser.fetchFolderRes(fetchFolderRes);
        return fetchResult;
    }

}
