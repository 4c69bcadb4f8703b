/*
 * Every call goes through newCommand, which copies the current mAuthToken into the command, so a
 * token set by setAuthToken reaches only commands built after it. Each command gathers its answer
 * in a fresh StringOutputStream that the Parser reads as text. Downloads instead stream into the
 * caller's OutputStream. Copy, move, rename and delete return a task built from the path the
 * server answers with, and getBackgroundTask later reads a task's status by its id. JSON that
 * cannot be read becomes MALFORMED_SERVER_RESPONSE. checkStatus maps HTTP codes for the calls that
 * read no answer text.
 */
package com.melterio.commands;

import com.melterio.UseCases.collaboration.ResendCollaboration;
import com.melterio.UseCases.collaboration.SaveCollaboration;
import com.melterio.UseCases.collaboration.VerifyCollaborator;
import com.melterio.UseCases.collaboration.models.CollaborationSearchResults;
import com.melterio.UseCases.collaboration.models.FileAccessMode;
import com.melterio.UseCases.collaboration.models.ListSharesResult;
import com.melterio.UseCases.collaboration.models.SearchCollaborationMembersParam;
import com.melterio.basic.EpicException;
import com.melterio.basic.FileManagerBackgroundTask;
import com.melterio.basic.FolderInfo;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.Mapper;
import com.melterio.basic.ResourceActionCursor;
import com.melterio.basic.SourceDestinationParam;
import com.melterio.basic.StringUtils;
import com.melterio.commandexecutor.CommandExecutor;
import com.melterio.epics.copy.CopyResource;
import com.melterio.epics.link.PublicLinkData;
import com.melterio.epics.navigation.OpenFolder;
import com.melterio.epics.navigation.ValidatePassphrase;
import com.melterio.epics.previousVersions.GetPreviousVersionsList;
import com.melterio.epics.rename.RenameResourceParam;
import com.melterio.pluginsInterfaces.FolderFetcher;
import com.melterio.pluginsInterfaces.ProgressReporter;
import com.melterio.pluginsInterfaces.Session;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The authenticated calls of one login: each builds a command from the Formatter request, runs it
 * through ServerCommands (which renews an expired session) and reads the answer with the Parser.
 * Parameter names follow what the callers pass, where they differ from the interface's names.
 */
public class SessionCommands implements Session {
    /**
     * References such as userRef are appended to this directly with no separator added, so they
     * must bring their own leading slash.
     */
    private static final String API_ADDRESS = "/ServicesPortal/api";
    /**
     * Appended as the whole query string, so it always comes last in an address; calls using it
     * get answers the parser reads as JSON.
     */
    private static final String JSON_FORMAT = "?format=jsonext";
    /**
     * Ends in a slash, so hrefs are appended without one. It is also handed to the formatter,
     * which builds the paths for copy, move, delete, rename, links and shares.
     */
    private static final String WEBDAV_PREFIX = "/ServicesPortal/webdav/";
    /**
     * The parent folder's path is appended to this; the uploaded file's own name travels in the
     * multipart dispositions.
     */
    private static final String UPLOAD_ADDRESS = "/ServicesPortal/upload/folders/";

    private final ServerCommands mServer;
    private final CommandHelper mCommandHelper;
    private final FolderFetcher mFolderFetcher;
    /**
     * Not final: replaced by setAuthToken and read each time a command is built.
     */
    private String mAuthToken;

    /**
     * The session cookie from login serves as the first auth token.
     */
    public SessionCommands(ServerCommands server, String sessionCookie, CommandHelper commandHelper, FolderFetcher folderFetcher) {
        mServer = server;
        mAuthToken = sessionCookie;
        mCommandHelper = commandHelper;
        mFolderFetcher = folderFetcher;
    }

    /**
     * The server address of an href, e.g. "docs/a.txt" gives "/ServicesPortal/webdav/docs/a.txt".
     */
    public static String formatPath(String href) {
        return WEBDAV_PREFIX + href;
    }

    /**
     * Commands already built keep the token they were created with.
     */
    public void setAuthToken(String authToken) {
        mAuthToken = authToken;
    }

    @Override
    public String getAuthToken() {
        return mAuthToken;
    }

    /**
     * A fresh StringOutputStream per command keeps the answers of separate calls apart. Callers
     * that stream elsewhere replace it after this returns.
     */
    private CommandExecutor.Command newCommand(String address, CommandExecutor.Request request) {
        CommandExecutor.Command command = new CommandExecutor.Command();
        command.cmdAddrress = address;
        command.cmdParams = request;
        command.authKey = mAuthToken;
        command.responseBodyStream = new StringOutputStream();
        return command;
    }

    /**
     * Runs the command and returns the answer's body.
     */
    private String execute(CommandExecutor.Command command) throws EpicException {
        // The Response object is not used here; the body is read from the command's stream once
        // the run returns.
        mServer.executeWithExceptionHandling(command);
        return command.responseBodyStream.toString();
    }

    private String executeApi(CommandExecutor.Request request) throws EpicException {
        return execute(newCommand(API_ADDRESS, request));
    }

    private String executeJsonApi(CommandExecutor.Request request) throws EpicException {
        return execute(newCommand(API_ADDRESS + JSON_FORMAT, request));
    }

    /**
     * A URL-encoded request with no parameters, used for plain reads of an address.
     */
    private static CommandExecutor.Request getRequest() {
        return new CommandExecutor.Request(CommandExecutor.Format.URLENCODE, null);
    }

    /**
     * Hands the executor's (total, done) byte counts on unchanged, in the order the reporters
     * read them.
     */
    private static CommandExecutor.Report toReport(final ProgressReporter progressReporter) {
        // A null reporter yields a null report, so the executor gets no progress callback at all.
        return progressReporter == null ? null : new CommandExecutor.Report() {
            @Override
            public void onProgress(Long total, Long done) {
                progressReporter.onProgress(total, done);
            }
        };
    }

    /**
     * 404 gives FILE_NOT_FOUND; any other code outside 200 to 299, e.g. 302 or 500, gives
     * INTERNAL_ERROR; 200 to 299 pass.
     */
    private static void checkStatus(CommandExecutor.Response response) throws EpicException {
        if (response.status() == 404) {
            throw new EpicException(EpicException.EpicErrorCode.FILE_NOT_FOUND);
        } else if (response.status() < 200 || response.status() >= 300) {
            throw new EpicException(EpicException.EpicErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    public FolderInfo fetchFolder(FetchFolderParams params, boolean forceSentRequests) throws EpicException {
        // The request is forced when either the params flag or the caller's flag is true; the
        // literal false sits in the argument after the search query.
        return mFolderFetcher.fetchFolder(params.path, params.startIndex, params.numberOfItemsToFetch, mAuthToken,
                params.shouldForceSend || forceSentRequests, params.folderType, params.passphrase, params.sortMethod,
                params.sortAscending, params.searchQuery, false, params.mapper, params.getDeleted, params.userPassword);
    }

    @Override
    public FolderInfo fetchHomeFolders(String currentPath, boolean getDeleted) throws EpicException {
        // Home folders are always fetched with the PERSONAL folder type.
        return mFolderFetcher.fetchHomeFolders(currentPath, mAuthToken, OpenFolder.FolderType.PERSONAL.toString(), getDeleted);
    }

    /**
     * One get-multi round trip gives the session, the server times and the general settings; the
     * user object at userRef gives names, email, quota and used space.
     */
    @Override
    public SessionInfo getSessionInfo(Mapper mapper) throws EpicException {
        SessionInfo sessionInfo = new SessionInfo();
        // The answer is a JSON array whose entries 0, 1 and 2 are read as session, time and
        // settings. That order comes from the formatter's request.
        String sessionParams = executeJsonApi(mCommandHelper.formatter.getSessionParamsCmd());
        try {
            JSONArray values = new JSONArray(sessionParams);
            JSONObject currentSession = values.getJSONObject(0);
            JSONObject currentTime = values.getJSONObject(1);
            JSONObject invitationSettings = Parser.getJsonObjectValue(values.getJSONObject(2), "invitationSettings", null);
            sessionInfo.username = currentSession.getString("username");
            sessionInfo.userRef = currentSession.getString("userRef");
            // Enum valueOf throws IllegalArgumentException for an unknown role name; the catch
            // below turns it into a malformed response.
            sessionInfo.role = UserRole.valueOf(currentSession.getString("role"));
            sessionInfo.serverGMTTime = Parser.getDateValue(currentTime, "GMTTime", null);
            sessionInfo.serverLocalTime = Parser.getDateValue(currentTime, "localTime", null);
            sessionInfo.inviteLifetime = Parser.getIntValue(invitationSettings, "inviteLifetime", 0);
            // When the server gives no value, these fall back to 0 and -1.
            sessionInfo.invitationMaxValidityDuration = Parser.getIntValue(invitationSettings, "shareMaxValidityDuration", -1);

            // A second round trip to the user's object. It needs the userRef parsed just above, so
            // it must follow the first parse.
            String user = execute(newCommand(API_ADDRESS + sessionInfo.userRef + JSON_FORMAT, getRequest()));
            mCommandHelper.parser.fillUserInfo(sessionInfo, mCommandHelper.parser.toJsonObject(user));
        } catch (JSONException | IllegalArgumentException e) {
            throw new EpicException(EpicException.EpicErrorCode.MALFORMED_SERVER_RESPONSE);
        }
        // Runs outside the try, only after both answers parsed, so its exceptions reach the caller
        // as thrown.
        sessionInfo.rootFolderInfo = fetchHomeFolders("", false);
        return sessionInfo;
    }

    @Override
    public void updateMobileInfo(String deviceId, String appVersion, String hostname, String osName, String deviceMac, String platform) throws EpicException {
        // The formatter takes the values in its own order, with deviceId after osName.
        executeApi(mCommandHelper.formatter.updateMobileInfoCmd(appVersion, hostname, osName, deviceId, platform));
    }

    /**
     * A WebDAV read of the file into the caller's stream. The callers pass the decoded path, which
     * the executor encodes into the address; a deleted file is served from the trash by the same
     * address.
     */
    @Override
    public DownloadRes downloadFile(String path, OutputStream outputStream, ProgressReporter progressReporter, Boolean isDeleted) throws EpicException {
        CommandExecutor.Command command = newCommand(formatPath(path), getRequest());
        // Bytes go straight to the caller's stream, so no text of the answer is kept here.
        command.responseBodyStream = outputStream;
        command.receivingReport = toReport(progressReporter);
        // Unlike execute, the status is checked, so a missing file surfaces as FILE_NOT_FOUND
        // rather than an empty stream.
        checkStatus(mServer.executeWithExceptionHandling(command));
        return DownloadRes.OK;
    }

    /**
     * A multipart upload into the parent folder of path, the new file's decoded path.
     */
    @Override
    public void uploadFile(InputStream inputStream, String itemName, long length, String path, ProgressReporter progressReporter) throws EpicException {
        CommandExecutor.Request request = new CommandExecutor.Request(CommandExecutor.Format.MULTIPART_FORM_DATA, null);
        request.sendingContentInputStream = inputStream;
        request.sendingContentSize = length;
        request.proprietaryContentDisposition = Collections.singletonMap("name", itemName);
        // The file part's value is quoted and starts with a space; an itemName of a.txt gives '
        // filename="a.txt"'.
        request.standardContentDisposition = Collections.singletonMap("file", " filename=\"" + itemName + "\"");

        CommandExecutor.Command command = newCommand(UPLOAD_ADDRESS + StringUtils.getParentPath(path), request);
        command.sendingReport = toReport(progressReporter);
        CommandExecutor.Response response = mServer.executeWithExceptionHandling(command);
        // The parser is given both the response and the body text to judge the upload's outcome.
        mCommandHelper.parser.uploadRes(response, command.responseBodyStream.toString());
    }

    /**
     * Copy, move, rename and delete start a server task; the answer is the task's path.
     */
    private FileManagerBackgroundTask startBackgroundTask(CommandExecutor.Request request) throws EpicException {
        // The parser extracts the task's path from the answer, and the static getBackgroundTask
        // turns that path into a task object.
        String taskPath = mCommandHelper.parser.parseBackgroundTask(executeApi(request));
        return FileManagerBackgroundTask.getBackgroundTask(taskPath);
    }

    @Override
    public FileManagerBackgroundTask copyMoveResources(CopyResource.CopyMoveType type, List<SourceDestinationParam> params, ResourceActionCursor cursor) throws EpicException {
        return startBackgroundTask(mCommandHelper.formatter.copyMoveResourcesCommand(WEBDAV_PREFIX, params, cursor, type));
    }

    @Override
    public FileManagerBackgroundTask moveResources(List<SourceDestinationParam> params, ResourceActionCursor cursor) throws EpicException {
        // A move is the shared copy-move request with the MOVE type.
        return copyMoveResources(CopyResource.CopyMoveType.MOVE, params, cursor);
    }

    @Override
    public FileManagerBackgroundTask deleteResources(List<SourceDestinationParam> params) throws EpicException {
        return startBackgroundTask(mCommandHelper.formatter.deleteResourcesCommand(WEBDAV_PREFIX, params));
    }

    @Override
    public FileManagerBackgroundTask renameResource(RenameResourceParam params) throws EpicException {
        // The explicit type argument gives a list of the supertype, which compiles because
        // RenameResourceParam is a SourceDestinationParam.
        List<SourceDestinationParam> renameParams = Collections.<SourceDestinationParam>singletonList(params);
        // Rename passes no cursor.
        return startBackgroundTask(mCommandHelper.formatter.renameResourcesCommand(WEBDAV_PREFIX, renameParams, null));
    }

    @Override
    public FileManagerBackgroundTask getBackgroundTask(String server, int taskId) throws EpicException {
        // The id is sent as its decimal text; server is only handed on to the parser.
        String status = executeJsonApi(mCommandHelper.formatter.getTaskStatus(String.valueOf(taskId)));
        return mCommandHelper.parser.parseFileManagerBackgroundTask(server, status);
    }

    @Override
    public ArrayList<GetPreviousVersionsList.FileVersion> getFileVersions(String href) throws EpicException {
        try {
            // A non-array answer raises JSONException and becomes MALFORMED_SERVER_RESPONSE.
            return mCommandHelper.parser.filesVersionsRes(new JSONArray(executeJsonApi(mCommandHelper.formatter.getFileVersions(href))));
        } catch (JSONException e) {
            throw new EpicException(EpicException.EpicErrorCode.MALFORMED_SERVER_RESPONSE);
        }
    }

    @Override
    public ArrayList<GetPreviousVersionsList.FileVersion> getFolderVersions(String href) throws EpicException {
        try {
            return mCommandHelper.parser.folderVersionsRes(new JSONArray(executeJsonApi(mCommandHelper.formatter.getFolderVersions(href))));
        } catch (JSONException e) {
            throw new EpicException(EpicException.EpicErrorCode.MALFORMED_SERVER_RESPONSE);
        }
    }

    @Override
    public String restoreDeletedItem(ItemInfo... items) throws EpicException {
        // Unlike the other task calls, this returns the raw task path rather than a task object.
        return mCommandHelper.parser.parseBackgroundTask(executeApi(mCommandHelper.formatter.restoreDeletedItem(items)));
    }

    @Override
    public void createNewFolder(String parentFolder, String newFolderName) throws EpicException {
        // Only the parent is turned into a WebDAV path; the new name is sent as given. A false
        // from the parser becomes INTERNAL_ERROR.
        if (!mCommandHelper.parser.parseCreateFolderRes(executeApi(mCommandHelper.formatter.createNewFolderCmd(formatPath(parentFolder), newFolderName)))) {
            throw new EpicException(EpicException.EpicErrorCode.INTERNAL_ERROR);
        }
    }

    /**
     * A WebDAV PUT with no body makes an empty file at the given href (its folder part comes
     * encoded, as document ids are).
     */
    @Override
    public void createNewFile(String path) throws EpicException {
        CommandExecutor.Command command = newCommand(formatPath(StringUtils.decodeString(path)),
                new CommandExecutor.Request(CommandExecutor.Format.EMPTY_PUT, null));
        checkStatus(mServer.executeWithExceptionHandling(command));
    }

    /**
     * The flag the caller passes says whether the link expires; an expiration is sent as a date.
     */
    @Override
    public String createPublicLink(String href, FileAccessMode accessMode, boolean hasExpiration, Date expiration) throws EpicException {
        // The date is formatted in the device's default time zone. With no expiration, or a null
        // date, an empty text is sent.
        String expirationText = hasExpiration && expiration != null ? new SimpleDateFormat("yyyy-MM-dd").format(expiration) : "";
        CommandExecutor.Command command = newCommand(API_ADDRESS + JSON_FORMAT,
                mCommandHelper.formatter.createPublicLink(WEBDAV_PREFIX, href, String.valueOf(accessMode), expirationText));
        CommandExecutor.Response response = mServer.executeWithExceptionHandling(command);
        return mCommandHelper.parser.createPublicLinkRes(command.responseBodyStream.toString(), response);
    }

    @Override
    public ArrayList<PublicLinkData> getPublicLinks(String href) throws EpicException {
        try {
            return mCommandHelper.parser.publicLinksRes(new JSONArray(executeJsonApi(mCommandHelper.formatter.getPublicLinks(href))));
        } catch (JSONException e) {
            throw new EpicException(EpicException.EpicErrorCode.MALFORMED_SERVER_RESPONSE);
        }
    }

    @Override
    public String modifyPublicLink(PublicLinkData publicLink) throws EpicException {
        // Modifying reads the answer with the same parser method as creating, so both return the
        // same kind of result.
        CommandExecutor.Command command = newCommand(API_ADDRESS + JSON_FORMAT, mCommandHelper.formatter.modifyPublicLink(publicLink));
        CommandExecutor.Response response = mServer.executeWithExceptionHandling(command);
        return mCommandHelper.parser.createPublicLinkRes(command.responseBodyStream.toString(), response);
    }

    /**
     * Sent to the user's own object, whose reference the caller passes.
     */
    @Override
    public HashMap<String, String> getFilesDates(ArrayList<ItemInfo> files, String userRef) throws EpicException {
        // The reference is appended without a separator, as in getSessionInfo.
        String dates = execute(newCommand(API_ADDRESS + userRef + JSON_FORMAT, mCommandHelper.formatter.getFilesLastUpdate(files)));
        return mCommandHelper.parser.filesDatesRes(dates);
    }

    @Override
    public CollaborationSearchResults searchCollaborators(SearchCollaborationMembersParam searchParam) throws EpicException {
        return mCommandHelper.parser.parseCollaborators(executeJsonApi(mCommandHelper.formatter.searchCollaborators(searchParam)));
    }

    @Override
    public VerifyCollaborator.Response verifyCollaborator(VerifyCollaborator.Request verifyParam) throws EpicException {
        return mCommandHelper.parser.parseVerifyCollaboratorInfo(executeJsonApi(mCommandHelper.formatter.verifyCollaborator(verifyParam)));
    }

    @Override
    public ListSharesResult saveCollaboration(SaveCollaboration.Request saveCollaborationParam) throws EpicException {
        return mCommandHelper.parser.parseCollaborationShareInfo(executeJsonApi(mCommandHelper.formatter.saveCollaboration(saveCollaborationParam)));
    }

    @Override
    public void removeCollaborators(String path, boolean shouldSync, boolean teamProject) throws EpicException {
        // The parsed share list is discarded; only exceptions from the call or the parser reach
        // the caller.
        mCommandHelper.parser.parseCollaborationShareInfo(executeJsonApi(mCommandHelper.formatter.removeCollaborators(formatPath(path), shouldSync, teamProject)));
    }

    @Override
    public void resendCollaboration(ResendCollaboration.Request resendCollaborationParam) throws EpicException {
        CommandExecutor.Command command = newCommand(API_ADDRESS + JSON_FORMAT, mCommandHelper.formatter.resendCollaboration(resendCollaborationParam));
        // No answer text is read; only the status is checked.
        checkStatus(mServer.executeWithExceptionHandling(command));
    }

    @Override
    public ListSharesResult listShares(String path) throws EpicException {
        // The prefix is passed separately so the formatter builds the full path.
        return mCommandHelper.parser.parseCollaborationShareInfo(executeJsonApi(mCommandHelper.formatter.listShares(WEBDAV_PREFIX, path)));
    }

    /**
     * The passphrase is checked by the cloud folder it opens, named by the uid the caller passes.
     */
    @Override
    public ValidatePassphrase.ValidType validatePassword(String passphrase, String cloudFolderUid) throws EpicException {
        // The uid is placed into the address as given.
        String valid = execute(newCommand(API_ADDRESS + "/cloudFolders/" + cloudFolderUid + JSON_FORMAT,
                mCommandHelper.formatter.validatePassword(passphrase)));
        return mCommandHelper.parser.validatePasswordRes(valid);
    }

    /**
     * The server answers a link with a 303 whose location is where the link leads.
     */
    @Override
    public String getRedirection(String path) throws EpicException {
        CommandExecutor.Command command = newCommand(path, getRequest());
        // The response's text is taken as the redirect target; a null result is reported as
        // FILE_NOT_FOUND. The path is used as the address directly, without formatPath.
        String location = mServer.executeWithExceptionHandling(command).responseString();
        if (location == null) {
            throw new EpicException(EpicException.EpicErrorCode.FILE_NOT_FOUND);
        }
        return location;
    }
}
