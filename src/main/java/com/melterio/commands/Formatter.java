/*
 * Builds the request bodies that a CommandExecutor sends to the server. Each public method names a
 * server command and its parameters as nested obj, att, val and list elements, and wraps the XML
 * text in a CommandExecutor.Request tagged XML. The login request is the exception: it is
 * URL-encoded form data. Shared pieces are appended to a caller's StringBuilder by private
 * helpers: resource info, share entries, collaborators and source/destination lists. Fetch
 * parameters are built in steps: getCommonFetchResourceParam makes the base attributes, the add...
 * methods append optional ones, and fetchFolderCmd wraps the finished string. The class has no
 * fields, so every result depends only on the arguments of that call.
 */
package com.melterio.commands;

import com.melterio.UseCases.collaboration.ResendCollaboration;
import com.melterio.UseCases.collaboration.SaveCollaboration;
import com.melterio.UseCases.collaboration.VerifyCollaborator;
import com.melterio.UseCases.collaboration.models.CollaborationSearchType;
import com.melterio.UseCases.collaboration.models.Collaborator;
import com.melterio.UseCases.collaboration.models.ListSharesResult;
import com.melterio.UseCases.collaboration.models.SearchCollaborationMembersParam;
import com.melterio.UseCases.collaboration.models.Share;
import com.melterio.basic.Constants;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.ResourceActionCursor;
import com.melterio.basic.SourceDestinationParam;
import com.melterio.basic.StringUtils;
import com.melterio.commandexecutor.CommandExecutor;
import com.melterio.epics.copy.CopyResource;
import com.melterio.epics.link.PublicLinkData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Has no instance state; several methods create their own SimpleDateFormat on each call rather
 * than sharing one, so no formatter is reused between calls.
 */
public class Formatter {
    /**
     * Returns "" for null, so callers can pass absent values and still get an empty <val></val>.
     * "&" is replaced first so the entities added by the later replacements are not escaped again.
     * For example, "a<b&c" becomes "a&lt;b&amp;c".
     */
    private String xmlEscape(String str) {
        return (str == null) ? "" :
                str.replace("&", "&amp;")
                        .replace("\"", "&quot;")
                        .replace("'", "&apos;")
                        .replace("<", "&lt;")
                        .replace(">", "&gt;");
    }

    /**
     * Uses application/x-www-form-urlencoded rules, so characters that would split the form body
     * are escaped; for example "a b&c" becomes "a+b%26c".
     */
    private String urlEncode(String str) {
        // A null value is sent as "null", as it was before values were encoded.
        if (str == null) {
            return null;
        }
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java runtime must support UTF-8, so this branch is not expected to run; the
            // checked exception is rethrown unchecked so callers need not declare it.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds the attachMobileDevice command, whose AttachedMobileDeviceParams object carries five
     * attributes; each value is escaped, so a null argument gives an empty val element.
     */
    public CommandExecutor.Request attachServerCmd(String thePassword,
                                   String ssoActivationCode,
                                   String deviceMac,
                                   String deviceType,
                                   String devHostname) {

        String deviceMacAtt = "<att id=\"deviceMac\"><val>" + xmlEscape(deviceMac) + "</val></att>";
        // Spaces around "=" in id = "..." are ordinary XML attribute whitespace, so these
        // attributes parse the same as id="...".
        String deviceTypeAtt = "<att id = \"deviceType\"><val>" + xmlEscape(deviceType) + "</val></att>";
        String passwordAtt = "<att id = \"password\"><val>" + xmlEscape(thePassword) + "</val></att>";
        String ssoActivationCodeAtt = "<att id = \"ssoActivationCode\"><val>" + xmlEscape(ssoActivationCode) + "</val></att>";
        String hostnameAtt = "<att id = \"hostname\"><val>" + xmlEscape(devHostname) + "</val></att>";


        // The five attributes go in a fixed order: deviceMac, deviceType, password,
        // ssoActivationCode, hostname, which is not the order of the method parameters.
        return new CommandExecutor.Request(
                CommandExecutor.Format.XML,
                "<obj><att id = \"type\"><val>user-defined</val></att>" +
                        "<att id = \"name\"><val>attachMobileDevice</val></att>" +
                        "<att id=\"param\"><obj class = \"AttachedMobileDeviceParams\">" +
                        deviceMacAtt + deviceTypeAtt + passwordAtt + ssoActivationCodeAtt + hostnameAtt +
                        "</obj></att>" +
                        "</obj>"
        );
    }

    public CommandExecutor.Request loginCmd(String sharedSecret, String deviceId) {
        // %5c is the URL-encoded backslash, so the server receives the username as device\
        // followed by deviceId. deviceId and sharedSecret are URL-encoded before they are
        // concatenated.
        String usernameParam = "j_username=device%5c" + urlEncode(deviceId) + "&";
        String passwordParam = "j_password=" + urlEncode(sharedSecret);

        // For deviceId "pc 1" and sharedSecret "s" the body is
        // j_username=device%5cpc+1&j_password=s. Within this class, getAuthKey is set only on this
        // request.
        CommandExecutor.Request loginReq = new CommandExecutor.Request(CommandExecutor.Format.URLENCODE, usernameParam + passwordParam);
        loginReq.getAuthKey = true;
        return loginReq;
    }

    /**
     * The parameter string is inserted without escaping, so it must already be well-formed att
     * elements, such as the output of getCommonFetchResourceParam plus any add... calls.
     */
    public CommandExecutor.Request fetchFolderCmd(String fetchResourceParam) {
        return new CommandExecutor.Request(
                CommandExecutor.Format.XML,
                "<obj>" +
                        "<att id = \"type\"><val>user-defined</val></att>" +
                        "<att id=\"name\">" +
                        "<val>fetchResources</val>" +
                        "</att>" +
                        "<att id=\"param\">" +
                        "<obj class=\"FetchResourcesParam\">" +
                        fetchResourceParam +
                        "</obj>" +
                        "</att>" +
                        "</obj>"
        );
    }

    /**
     * Returns only att elements, not a full command; pass the result through any of the add...
     * methods, then to fetchFolderCmd. depth is inserted as given, and a null startIndex is
     * appended by StringBuilder as the text "null".
     */
    public String getCommonFetchResourceParam(String rootFolder, Integer startIndex, String folderType, String passphrase, String depth, boolean includeDeleted, String userPassword) {
        StringBuilder bodyBuilder = new StringBuilder();
        bodyBuilder.append("<att id=\"root\"><val>").append(xmlEscape(rootFolder)).append("</val></att>");
        bodyBuilder.append("<att id=\"depth\"><val>" + depth + "</val></att>");
        bodyBuilder.append("<att id=\"includeDeleted\"><val>" + includeDeleted + "</val></att>");
        bodyBuilder.append("<att id=\"passphrase\"><val>" + xmlEscape(passphrase) + "</val></att>");
        // userPassword is left out entirely when null, while passphrase is always sent, with an
        // empty val when null.
        if (userPassword != null) {
            bodyBuilder.append("<att id=\"userPassword\"><val>" + xmlEscape(userPassword) + "</val></att>");
        }
        // The folder type is sent as a one-element list, so the server receives a list even though
        // only one type can be passed here.
        bodyBuilder.append("<att id=\"cloudFolderType\">");
        bodyBuilder.append("<list>");
        bodyBuilder.append("<val>" + xmlEscape(folderType) + "</val>");
        bodyBuilder.append("</list></att>");
        bodyBuilder.append("<att id=\"start\"><val>").append(startIndex).append("</val></att>");
        return bodyBuilder.toString();
    }

    /**
     * Each add... method only appends to the end of the string, so they can be chained in any
     * order before the string goes to fetchFolderCmd.
     */
    public String addLimitToFetchResourceParam(String fetchResourceParam, int numberOfItemsToFetch){
        return fetchResourceParam + "<att id=\"limit\"><val>" + numberOfItemsToFetch + "</val></att>";
    }

    public String addQuickNavigationPaneToFetchResourceParam(String fetchResourceParam){
        return fetchResourceParam + "<att id=\"quickNavigationPane\"><val>true</val></att>";
    }

    /**
     * For the size sort constant and ascending false this appends a one-element sort list whose
     * Sort object holds field "size" and ascending "false".
     */
    public String addSortToFetchResourceParam(String fetchResourceParam, int sortMethod, boolean ascending){
        String method = convertSortMethodToString(sortMethod);
        return fetchResourceParam + "<att id=\"sort\"><list><obj class=\"Sort\"><att id=\"field\"><val>" + method + "</val></att><att id=\"ascending\"><val>" + ascending + "</val></att></obj></list></att>";
    }

    /**
     * The query is escaped, so a search for "a<b" is sent as "a&lt;b", and null gives an empty
     * val.
     */
    public String addSearchQueryToFetchResourceParam(String fetchResourceParam, String searchQuery){
        return fetchResourceParam + "<att id=\"searchCriteria\"><val>" + xmlEscape(searchQuery) + "</val></att>";
    }

    /**
     * Unlike most commands here, param holds a bare val element rather than a typed obj, with the
     * escaped passphrase as its text.
     */
    public CommandExecutor.Request validatePassword(String passphrase) {
        String s = "<val>" + xmlEscape(passphrase) + "</val>";

        return new CommandExecutor.Request(
                CommandExecutor.Format.XML,
                "<obj><att id = \"type\"><val>user-defined</val></att>" +
                        "<att id=\"name\"><val>validatePassword</val></att>" +
                        "<att id=\"param\">" +
                        s +
                        "</att>" +
                        "</obj>");
    }

    /**
     * The attributes go in the order version, hostname, platform, osName, uniqueId, not in
     * parameter order; all values are escaped, so nulls give empty vals.
     */
    public CommandExecutor.Request updateMobileInfoCmd(String melterioMobileVersion,
                                       String hostname,
                                       String osName,
                                       String uniqueId,
                                       String platform) {

        String melterioMobileVersionAtt = "<att id=\"melterioMobileVersion\"><val>" + xmlEscape(melterioMobileVersion) + "</val></att>";
        String hostnameAtt = "<att id=\"hostname\"><val>" + xmlEscape(hostname) + "</val></att>";
        String platformAtt = "<att id=\"platform\"><val>" + xmlEscape(platform) + "</val></att>";
        String osNameAtt = "<att id=\"osName\"><val>" + xmlEscape(osName) + "</val></att>";
        String uniqueIdAtt = "<att id=\"uniqueId\"><val>" + xmlEscape(uniqueId) + "</val></att>";

        return new CommandExecutor.Request(
                CommandExecutor.Format.XML,

                "<obj><att id = \"type\"><val>user-defined</val></att>" +
                        "<att id=\"name\"><val>updateMobileInfo</val></att>" +
                        "<att id=\"param\"><obj class=\"UpdateMobileInfoParams\">" +
                        melterioMobileVersionAtt + hostnameAtt + platformAtt + osNameAtt + uniqueIdAtt +
                        "</obj></att></obj>"
        );
    }

    /**
     * Sends the makeCollection command with the new folder's name and its parent path as two
     * escaped attributes of a makeCollectionParam object.
     */
    public CommandExecutor.Request createNewFolderCmd(String folderPath, String folderName) {
        String nameAtt = "<att id=\"name\"><val>" + xmlEscape(folderName) + "</val></att>";
        String parentPathAtt = "<att id=\"parentPath\"><val>" + xmlEscape(folderPath) + "</val></att>";

        return new CommandExecutor.Request(
                CommandExecutor.Format.XML,
                "<obj>" +
                        "<att id = \"type\"><val>user-defined</val></att>" +
                        "<att id=\"name\"><val>makeCollection</val></att>" +
                        "<att id=\"param\"><obj class=\"makeCollectionParam\">" +
                        nameAtt + parentPathAtt +
                        "</obj>" +
                        "</att>" +
                        "</obj>");
    }

    /**
     * The task identifier is the whole param, as a single escaped val element.
     */
    public CommandExecutor.Request getTaskStatus(String backgroundTask) {
        String s = "<val>" + xmlEscape(backgroundTask) + "</val>";

        return new CommandExecutor.Request(
                CommandExecutor.Format.XML,
                "<obj><att id=\"type\"><val>user-defined</val></att>" +
                        "<att id=\"name\"><val>getTaskStatus</val></att>" +
                        "<att id=\"param\">" +
                        s +
                        "</att>" +
                        "</obj>");

    }

    /**
     * A rename is sent as the moveResources command, the same name the MOVE copy type uses; the
     * list's destinations carry the new names.
     */
    public CommandExecutor.Request renameResourcesCommand(String baseUrl, List<SourceDestinationParam> moveResourceParams, ResourceActionCursor cursor){
        return getSourceDestinationCommand("moveResources", baseUrl, moveResourceParams, cursor);
    }

    /**
     * commandName starts empty and the switch sets it from the copy type; COPY gives copyResources
     * and MOVE gives moveResources.
     */
    public CommandExecutor.Request copyMoveResourcesCommand(String baseUrl, List<SourceDestinationParam> copyResourcesParam, ResourceActionCursor cursor, CopyResource.CopyMoveType copyMoveType){
        String commandName = "";

        switch (copyMoveType){
            case COPY:
                commandName = "copyResources";
                break;
            case MOVE:
                commandName = "moveResources";
                break;
        }

        return getSourceDestinationCommand(commandName, baseUrl, copyResourcesParam, cursor);
    }

    /**
     * Passes a null cursor, so a delete request never carries a startFrom conflict section.
     */
    public CommandExecutor.Request deleteResourcesCommand(String baseUrl, List<SourceDestinationParam> deleteResourcesParam){
        return getSourceDestinationCommand("deleteResources", baseUrl, deleteResourcesParam, null);
    }

    /**
     * Shared body for copy, move, rename and delete. Each list entry becomes one SrcDstParam whose
     * src and dest are baseUrl joined to the entry's path and then escaped. For example, baseUrl
     * "/a/" and source "x&y" give "/a/x&amp;y". The cursor, when present, resends the server's
     * conflict state so the action can resume with a chosen handler.
     */
    private CommandExecutor.Request getSourceDestinationCommand(String name, String baseUrl, List<SourceDestinationParam> params, ResourceActionCursor cursor){
        StringBuilder bodyBuilder = new StringBuilder();
        bodyBuilder.append("<obj>");
        bodyBuilder.append("<att id=\"type\"><val>user-defined</val></att>");
        bodyBuilder.append("<att id=\"name\">");
            bodyBuilder.append("<val>" + name + "</val>");
        bodyBuilder.append("</att>");
        bodyBuilder.append("<att id=\"param\">");
            bodyBuilder.append("<obj class=\"ActionResourcesParam\">");
                bodyBuilder.append("<att id=\"urls\">");
                    bodyBuilder.append("<list>");
                    // An empty params list yields an empty list element and no SrcDstParam
                    // objects; a null list throws NullPointerException from the loop.
                    for(SourceDestinationParam param: params){
                        bodyBuilder.append("<obj class=\"SrcDstParam\">");
                            bodyBuilder.append("<att id=\"src\">");
                                String srcName = param.getSource();
                                bodyBuilder.append("<val>" + xmlEscape(baseUrl + srcName) + "</val>");
                            bodyBuilder.append("</att>");
                            bodyBuilder.append("<att id=\"dest\">");
                                String dstName = param.getDestination();
                                bodyBuilder.append("<val>" + xmlEscape(baseUrl + dstName) + "</val>");
                            bodyBuilder.append("</att>");
                        bodyBuilder.append("</obj>");
                    }
                    bodyBuilder.append("</list>");
                bodyBuilder.append("</att>");
                // passphrase and userPassword are always sent as empty self-closing attributes.
                bodyBuilder.append("<att id=\"passphrase\"/>");
                bodyBuilder.append("<att id=\"userPassword\"/>");

                //Conflict cursor data:
                if(cursor != null) {
                    // startFrom is written only for a non-null cursor. Both of its resources go
                    // through buildResourceInfo, which reads fields of its argument directly, so
                    // getDestResource and getSrcResource must not return null here.
                    bodyBuilder.append("<att id=\"startFrom\">");
                        bodyBuilder.append("<obj class=\"ResourceActionCursor\">");
                            bodyBuilder.append("<att id=\"bytesCount\"><val>" + cursor.bytesCount + "</val></att>");
                            bodyBuilder.append("<att id=\"destResource\">");
                                bodyBuilder.append(buildResourceInfo(cursor.getDestResource()));
                            bodyBuilder.append("</att>");
                            bodyBuilder.append("<att id=\"filesCount\"><val>" + cursor.filesCount + "</val></att>");
                            bodyBuilder.append("<att id=\"newSuggestedName\"><val>" + xmlEscape(cursor.newSuggestedName) + "</val></att>");
                            bodyBuilder.append("<att id=\"newSuggestedNameDate\"><val>" + xmlEscape(cursor.newSuggestedNameDate) + "</val></att>");
                            bodyBuilder.append("<att id=\"srcResource\">");
                                bodyBuilder.append(buildResourceInfo(cursor.getSrcResource()));
                            bodyBuilder.append("</att>");
                            bodyBuilder.append("<att id=\"totalBytes\"><val>" + cursor.totalBytes + "</val></att>");
                            bodyBuilder.append("<att id=\"totalFiles\"><val>" + cursor.totalFiles + "</val></att>");
                            bodyBuilder.append("<att id=\"upperLevelUrl\"><val>" + xmlEscape(cursor.upperLevelUrl) + "</val></att>");
                            // With applyAll set, skipHandler is empty and a one-element
                            // fileMoveConflictResolutaion list pairs errorType with handler.
                            // Otherwise handler alone goes into skipHandler and no resolution list
                            // is written.
                            if(cursor.applyAll){
                                bodyBuilder.append("<att id=\"skipHandler\"></att>");
                                bodyBuilder.append("<att id=\"fileMoveConflictResolutaion\">");
                                    bodyBuilder.append("<list>");
                                        bodyBuilder.append("<obj class=\"FileMoveConflictResolutaion\">");
                                            bodyBuilder.append("<att id=\"errorType\"><val>" + cursor.errorType + "</val></att>");
                                            bodyBuilder.append("<att id=\"handler\"><val>" + cursor.handler + "</val></att>");
                                        bodyBuilder.append("</obj>");
                                    bodyBuilder.append("</list>");
                                bodyBuilder.append("</att>");
                            }
                            else{
                                bodyBuilder.append("<att id=\"skipHandler\"><val>" + cursor.handler + "</val></att>");
                            }
                        bodyBuilder.append("</obj>");
                    bodyBuilder.append("</att>");
                }
                bodyBuilder.append("</obj>");
            bodyBuilder.append("</att>");
        bodyBuilder.append("</obj>");
        return new CommandExecutor.Request(CommandExecutor.Format.XML, bodyBuilder.toString());
    }

    /**
     * Serialises an ItemInfo as a ResourceInfo object. itemInfo and its cloudFolderInfo must be
     * non-null, since their fields are read without checks. Names passed through String.valueOf
     * become the text "null" when null, while name itself gives an empty val.
     */
    private String buildResourceInfo(ItemInfo itemInfo){
        // SimpleDateFormat uses the default time zone, and this pattern writes no offset, so
        // lastmodified is local time to the second.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        StringBuilder bodyBuilder = new StringBuilder();
        bodyBuilder.append("<obj class=\"ResourceInfo\">");
            bodyBuilder.append("<att id=\"cloudFolderInfo\">");
                bodyBuilder.append("<obj class=\"CloudFolderInfo\">");
                    bodyBuilder.append("<att id=\"groupUid\"><val>" + itemInfo.cloudFolderInfo.groupUid + "</val></att>");
                    bodyBuilder.append("<att id=\"isShared\"><val>" + itemInfo.cloudFolderInfo.isShared + "</val></att>");
                    bodyBuilder.append("<att id=\"name\"><val>" + xmlEscape(String.valueOf(itemInfo.cloudFolderInfo.name)) + "</val></att>");
                    bodyBuilder.append("<att id=\"ownerFriendlyName\"><val>" + xmlEscape(String.valueOf(itemInfo.cloudFolderInfo.ownerFriendlyName)) + "</val></att>");
                    bodyBuilder.append("<att id=\"ownerUid\"><val>" + itemInfo.cloudFolderInfo.ownerUid + "</val></att>");
                    bodyBuilder.append("<att id=\"passphraseProtected\"><val>" + itemInfo.cloudFolderInfo.passphraseProtected + "</val></att>");
                    bodyBuilder.append("<att id=\"type\"><val>" + itemInfo.cloudFolderInfo.type + "</val></att>");
                    bodyBuilder.append("<att id=\"uid\"><val>" + itemInfo.cloudFolderInfo.uid + "</val></att>");
                bodyBuilder.append("</obj>");
            bodyBuilder.append("</att>");

            bodyBuilder.append("<att id=\"hasLinks\"><val>" + itemInfo.hasLinks + "</val></att>");
            bodyBuilder.append("<att id=\"href\"><val>" + xmlEscape(String.valueOf(itemInfo.href)) + "</val></att>");
            bodyBuilder.append("<att id=\"isAttachmentsFolder\"><val>" + itemInfo.isAttachmentsFolder + "</val></att>");
            bodyBuilder.append("<att id=\"isCompleted\"><val>" + itemInfo.isCompleted + "</val></att>");
            bodyBuilder.append("<att id=\"isDeleted\"><val>" + itemInfo.isDeleted + "</val></att>");
            bodyBuilder.append("<att id=\"isFolder\"><val>" + itemInfo.isFolder + "</val></att>");
            bodyBuilder.append("<att id=\"isShared\"><val>" + itemInfo.isShared + "</val></att>");
            bodyBuilder.append("<att id=\"isInEdit\"><val>" + itemInfo.isInEdit + "</val></att>");

            // lastActionBy is written only when both the action type and the user are present; if
            // either is missing, the whole ResourceRevision object is left out.
            if(itemInfo.lastActionType != null && itemInfo.lastActionUser != null) {
                bodyBuilder.append("<att id=\"lastActionBy\">");
                    bodyBuilder.append("<obj class=\"ResourceRevision\">");
                        bodyBuilder.append("<att id=\"action\"><val>" + itemInfo.lastActionType + "</val></att>");
                        bodyBuilder.append("<att id=\"user\"><val>" + xmlEscape(String.valueOf(itemInfo.lastActionUser)) + "</val></att>");
                    bodyBuilder.append("</obj>");
                bodyBuilder.append("</att>");
            }

            // lastmodified is left out rather than sent empty when the item has no date.
            if(itemInfo.lastModified != null) {
                bodyBuilder.append("<att id=\"lastmodified\"><val>" + df.format(itemInfo.lastModified) + "</val></att>");
            }

            // Uses xmlEscape directly, so a null name gives an empty val, unlike the
            // String.valueOf fields above, which give "null".
            bodyBuilder.append("<att id=\"name\"><val>" + xmlEscape(itemInfo.name) + "</val></att>");
            bodyBuilder.append("<att id=\"permission\"><val>" + itemInfo.permission + "</val></att>");
            bodyBuilder.append("<att id=\"scope\"><val>" + itemInfo.scope + "</val></att>");
            bodyBuilder.append("<att id=\"size\"><val>" + itemInfo.size + "</val></att>");
        bodyBuilder.append("</obj>");

        return bodyBuilder.toString();
    }

    /**
     * Sends createShare for baseUrl plus resourceHref with protection level publicLink. expiration
     * must be non-null because its length is read; an empty string leaves the expiration attribute
     * out. accessMode and expiration are inserted without escaping.
     */
    public CommandExecutor.Request createPublicLink(String baseUrl, String resourceHref, String accessMode, String expiration){
        StringBuilder bodyBuilder = new StringBuilder();
        bodyBuilder.append("<obj>");
        bodyBuilder.append("<att id=\"type\"><val>user-defined</val></att>");
        bodyBuilder.append("<att id=\"name\">");
            bodyBuilder.append("<val>createShare</val>");
        bodyBuilder.append("</att>");
        bodyBuilder.append("<att id=\"param\">");
            bodyBuilder.append("<obj class=\"CreateShareParam\">");
                bodyBuilder.append("<att id=\"url\">");
                    bodyBuilder.append("<val>" + xmlEscape(baseUrl + resourceHref) + "</val>");
                bodyBuilder.append("</att>");
                bodyBuilder.append("<att id=\"share\">");
                    bodyBuilder.append("<obj class=\"ShareConfig\">");
                        bodyBuilder.append("<att id=\"accessMode\">");
                            bodyBuilder.append("<val>" + accessMode + "</val>");
                        bodyBuilder.append("</att>");
                        bodyBuilder.append("<att id=\"protectionLevel\">");
                            bodyBuilder.append("<val>publicLink</val>");
                        bodyBuilder.append("</att>");
                        if(expiration.length() > 0){
                            bodyBuilder.append("<att id=\"expiration\">");
                                bodyBuilder.append("<val>" + expiration + "</val>");
                            bodyBuilder.append("</att>");
                        }
                        // The invitee of a public link is a Collaborator with only its type set to
                        // external, and no name or email.
                        bodyBuilder.append("<att id=\"invitee\">");
                            bodyBuilder.append("<obj class=\"Collaborator\">");
                                bodyBuilder.append("<att id=\"type\">");
                                    bodyBuilder.append("<val>external</val>");
                                bodyBuilder.append("</att>");
                            bodyBuilder.append("</obj>");
                        bodyBuilder.append("</att>");
                    bodyBuilder.append("</obj>");
                bodyBuilder.append("</att>");
            bodyBuilder.append("</obj>");
        bodyBuilder.append("</att>");
        bodyBuilder.append("</obj>");

        return new CommandExecutor.Request(CommandExecutor.Format.XML, bodyBuilder.toString());
    }

    /**
     * Builds searchCollaborationMembers; the param obj has no class attribute, and its fields are
     * searchType, searchTerm, resourceUid and countLimit.
     */
    public CommandExecutor.Request searchCollaborators(SearchCollaborationMembersParam param){
        StringBuilder bodyBuilder = new StringBuilder();
        bodyBuilder.append("<obj>");
        bodyBuilder.append("<att id=\"type\"><val>user-defined</val></att>");
        bodyBuilder.append("<att id=\"name\">");
            bodyBuilder.append("<val>searchCollaborationMembers</val>");
        bodyBuilder.append("</att>");
        bodyBuilder.append("<att id=\"param\">");
            bodyBuilder.append("<obj>"); //no class
                bodyBuilder.append("<att id=\"searchType\">");
                    String searchType;
                    // Any search type other than USERS, including null, is sent as the GROUPS
                    // value.
                    if(param.getSearchType() == CollaborationSearchType.USERS) {
                        searchType = CollaborationSearchType.USERS.getCollaborationSearchType();
                    }
                    else {
                        searchType = CollaborationSearchType.GROUPS.getCollaborationSearchType();
                    }
                    bodyBuilder.append("<val>" + searchType + "</val>");
                bodyBuilder.append("</att>");
                bodyBuilder.append("<att id=\"searchTerm\">");
                    // String.valueOf turns a null term into the text "null" before escaping, so it
                    // is not sent as an empty val.
                    bodyBuilder.append("<val>" + xmlEscape(String.valueOf(param.getSearchTerm())) + "</val>");
                bodyBuilder.append("</att>");
                bodyBuilder.append("<att id=\"resourceUid\">");
                    bodyBuilder.append("<val>" + param.getResourceUid() + "</val>");
                bodyBuilder.append("</att>");
                bodyBuilder.append("<att id=\"countLimit\">");
                    bodyBuilder.append("<val>" + param.getCountLimit() + "</val>");
                bodyBuilder.append("</att>");
            bodyBuilder.append("</obj>");
        bodyBuilder.append("</att>");
        bodyBuilder.append("</obj>");

        return new CommandExecutor.Request(CommandExecutor.Format.XML, bodyBuilder.toString());
    }

    /**
     * Converts any value with toString, then escapes it; for example Boolean.TRUE gives "true", a
     * null argument gives "", and "R&D" gives "R&amp;D".
     */
    private String safeString(Object str){
        return str == null ? "" : xmlEscape(str.toString());
    }

    /**
     * The url is built from a fixed "/ServicesPortal/webdav/" prefix plus request.href, not from a
     * baseUrl argument. request.invitee must be non-null because addInviteeAsXml reads its fields.
     */
    public CommandExecutor.Request verifyCollaborator(VerifyCollaborator.Request request){
        StringBuilder bodyBuilder = new StringBuilder();

        Collaborator invitee = request.invitee;
        bodyBuilder.append("<obj>");
        bodyBuilder.append("<att id=\"type\"><val>user-defined</val></att>");
        bodyBuilder.append("<att id=\"name\">");
            bodyBuilder.append("<val>preVerifySingleShare</val>");
        bodyBuilder.append("</att>");
        bodyBuilder.append("<att id=\"param\">");
            bodyBuilder.append("<obj class=\"PreVerifyShareParam\">");
                bodyBuilder.append("<att id=\"url\">");
                    bodyBuilder.append("<val>" + xmlEscape("/ServicesPortal/webdav/" + request.href) + "</val>");
                bodyBuilder.append("</att>");
                addInviteeAsXml(bodyBuilder, invitee, "<att id=\"invitee\">");
            bodyBuilder.append("</obj>");
        bodyBuilder.append("</att>");
        bodyBuilder.append("</obj>");

        return new CommandExecutor.Request(CommandExecutor.Format.XML, bodyBuilder.toString());
    }

    /**
     * Sends resend with a single share object of class Share, where saveCollaboration sends a list
     * of ShareConfig objects built by the same helper.
     */
    public CommandExecutor.Request resendCollaboration(ResendCollaboration.Request request){
        StringBuilder bodyBuilder = new StringBuilder();

        Share share = request.share;
        bodyBuilder.append("<obj>");
            bodyBuilder.append("<att id=\"type\"><val>user-defined</val></att>");
            bodyBuilder.append("<att id=\"name\">");
                bodyBuilder.append("<val>resend</val>");
            bodyBuilder.append("</att>");
            bodyBuilder.append("<att id=\"param\">");
                // This date-only format is used by the helper for expiration; createDate uses the
                // helper's own date-and-time format.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

                buildShareCommandParameter(bodyBuilder, df, share, "Share");
            bodyBuilder.append("</att>");
        bodyBuilder.append("</obj>");

        return new CommandExecutor.Request(CommandExecutor.Format.XML, bodyBuilder.toString());
    }

    /**
     * Sends shareResource with four boolean flags and the share list. Each share is serialised as
     * a ShareConfig; the server receives the complete list, not changes.
     */
    public CommandExecutor.Request saveCollaboration(SaveCollaboration.Request request){
        ListSharesResult listShares = request.info;
        StringBuilder bodyBuilder = new StringBuilder();

        bodyBuilder.append("<obj>");
            bodyBuilder.append("<att id=\"type\"><val>user-defined</val></att>");
            bodyBuilder.append("<att id=\"name\">");
                bodyBuilder.append("<val>shareResource</val>");
            bodyBuilder.append("</att>");
            bodyBuilder.append("<att id=\"param\">");
                bodyBuilder.append("<obj class=\"ShareResourceParam\">");
                    bodyBuilder.append("<att id=\"url\">");
                        bodyBuilder.append("<val>" + xmlEscape("/ServicesPortal/webdav/" + request.href) + "</val>");
                    bodyBuilder.append("</att>");
                    bodyBuilder.append("<att id=\"shouldSync\">");
                        bodyBuilder.append("<val>" + listShares.isShouldSync() + "</val>");
                    bodyBuilder.append("</att>");
                    bodyBuilder.append("<att id=\"enableSyncWinNtExtendedAttributes\">");
                        bodyBuilder.append("<val>" + listShares.isEnableSyncWinNtExtendedAttributes() + "</val>");
                    bodyBuilder.append("</att>");
                    bodyBuilder.append("<att id=\"allowReshare\">");
                        bodyBuilder.append("<val>" + listShares.isAllowReshare() + "</val>");
                    bodyBuilder.append("</att>");
                    bodyBuilder.append("<att id=\"teamProject\">");
                        bodyBuilder.append("<val>" + listShares.isTeamProject() + "</val>");
                    bodyBuilder.append("</att>");
                    bodyBuilder.append("<att id=\"shares\">");
                        bodyBuilder.append("<list>");
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                        // A null share list is sent as an empty list element rather than left out.
                        if(listShares.getShares() !=  null) {
                            for (Share share : listShares.getShares()) {
                                buildShareCommandParameter(bodyBuilder, df, share, "ShareConfig");
                            }
                        }
                        bodyBuilder.append("</list>");
                    bodyBuilder.append("</att>");
                bodyBuilder.append("</obj>");
            bodyBuilder.append("</att>");
        bodyBuilder.append("</obj>");

        return new CommandExecutor.Request(CommandExecutor.Format.XML, bodyBuilder.toString());
    }

    /**
     * Appends one share object of the given class, with its attributes in a fixed order.
     * share.getInvitee() must be non-null because addInviteeAsXml reads its fields. A
     * protectionLevel attribute is always present, but its val is written only when a level is
     * set; phoneNumber and expiresOnDummy are always sent empty.
     */
    private void buildShareCommandParameter(StringBuilder bodyBuilder, DateFormat df, Share share, String objClassName){
        bodyBuilder.append("<obj class=\"" + objClassName + "\">");
        bodyBuilder.append("<att id=\"accessMode\">");
        bodyBuilder.append("<val>" + safeString(share.getAccessMode()) + "</val>");
        bodyBuilder.append("</att>");
        bodyBuilder.append("<att id=\"canEdit\">");
        bodyBuilder.append("<val>" + safeString(share.isCanEdit()) + "</val>");
        bodyBuilder.append("</att>");

        // createDate gets its own date-and-time format, separate from the caller's df, which is
        // used only for expiration.
        DateFormat cdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        if(share.getCreateDate() != null) {
            bodyBuilder.append("<att id=\"createDate\">");
            share.getCreateDate();
            bodyBuilder.append("<val>" + safeString(cdf.format(share.getCreateDate())) + "</val>");
            bodyBuilder.append("</att>");
        }

        // createdBy uses the same Collaborator layout as invitee, but is left out when null.
        if(share.getCreatedBy() != null) {
            addInviteeAsXml(bodyBuilder, share.getCreatedBy(), "<att id=\"createdBy\">");
        }

        bodyBuilder.append("<att id=\"href\">");
        bodyBuilder.append("<val>" + safeString(share.getHref()) + "</val>");
        bodyBuilder.append("</att>");
        bodyBuilder.append("<att id=\"id\">");
        bodyBuilder.append("<val>" + safeString(share.getId()) + "</val>");
        bodyBuilder.append("</att>");
        addInviteeAsXml(bodyBuilder, share.getInvitee(), "<att id=\"invitee\">");
        bodyBuilder.append("<att id=\"isDirectory\">");
        bodyBuilder.append("<val>" + safeString(share.isDirectory()) + "</val>");
        bodyBuilder.append("</att>");
        bodyBuilder.append("<att id=\"key\">");
        bodyBuilder.append("<val>" + safeString(share.getKey()) + "</val>");
        bodyBuilder.append("</att>");
        bodyBuilder.append("<att id=\"protectionLevel\">");

        if(share.getProtectionLevel() != null) {
            bodyBuilder.append("<val>" + safeString(share.getProtectionLevel()) + "</val>");
        }
        bodyBuilder.append("</att>");
        bodyBuilder.append("<att id=\"resourceName\">");
        bodyBuilder.append("<val>" + safeString(share.getResourceName()) + "</val>");
        bodyBuilder.append("</att>");

        // expiration is formatted with the caller's df, so here it is date-only, such as
        // yyyy-MM-dd, and it is left out when null.
        if(share.getExpiration() != null) {
            bodyBuilder.append("<att id=\"expiration\">");
            bodyBuilder.append("<val>" + safeString(df.format(share.getExpiration())) + "</val>");
            bodyBuilder.append("</att>");
        }
        bodyBuilder.append("<att id=\"phoneNumber\">");
        bodyBuilder.append("</att>");

        bodyBuilder.append("<att id=\"expiresOnDummy\"/>");
        bodyBuilder.append("</obj>");
    }

    /**
     * rootAtt must be an opening att tag; this method writes the Collaborator object and then
     * closes it with </att>. dn, domain, firstName, lastName and name appear only when non-null
     * and non-empty. email, frequentlyUsed and type are always written, with an empty val for
     * null.
     */
    private void addInviteeAsXml(StringBuilder bodyBuilder, Collaborator invitee, String rootAtt){
        bodyBuilder.append(rootAtt);
            bodyBuilder.append("<obj class=\"Collaborator\">");

            if(invitee.getDn() != null && !invitee.getDn().isEmpty()) {
                bodyBuilder.append("<att id=\"dn\">");
                bodyBuilder.append("<val>" + safeString(invitee.getDn()) + "</val>");
                bodyBuilder.append("</att>");
            }

            if(invitee.getDomain() != null && !invitee.getDomain().isEmpty()) {
                bodyBuilder.append("<att id=\"domain\">");
                bodyBuilder.append("<val>" + safeString(invitee.getDomain()) + "</val>");
                bodyBuilder.append("</att>");
            }

            bodyBuilder.append("<att id=\"email\">");
            bodyBuilder.append("<val>" + safeString(invitee.getEmail()) + "</val>");
            bodyBuilder.append("</att>");

            if(invitee.getFirstName() != null && !invitee.getFirstName().isEmpty()) {
                bodyBuilder.append("<att id=\"firstName\">");
                bodyBuilder.append("<val>" + safeString(invitee.getFirstName()) + "</val>");
                bodyBuilder.append("</att>");
            }

            bodyBuilder.append("<att id=\"frequentlyUsed\">");
            bodyBuilder.append("<val>" + safeString(invitee.isFrequentlyUsed()) + "</val>");
            bodyBuilder.append("</att>");

            if(invitee.getLastName() != null && !invitee.getLastName().isEmpty()) {
                bodyBuilder.append("<att id=\"lastName\">");
                bodyBuilder.append("<val>" + safeString(invitee.getLastName()) + "</val>");
                bodyBuilder.append("</att>");
            }

            if(invitee.getName() != null && !invitee.getName().isEmpty()) {
                bodyBuilder.append("<att id=\"name\">");
                bodyBuilder.append("<val>" + safeString(invitee.getName()) + "</val>");
                bodyBuilder.append("</att>");
            }

            bodyBuilder.append("<att id=\"type\">");
            bodyBuilder.append("<val>" + safeString(invitee.getType()) + "</val>");
            bodyBuilder.append("</att>");

            // A uid of 0 is treated as absent and the attribute is left out.
            if(invitee.getUid() != 0) {
                bodyBuilder.append("<att id=\"uid\">");
                bodyBuilder.append("<val>" + safeString(invitee.getUid()) + "</val>");
                bodyBuilder.append("</att>");
            }

            // The avatar attribute is always present; it holds an untyped obj with initials, url
            // and href only when an avatar exists.
            bodyBuilder.append("<att id=\"avatar\">");
            if(invitee.getAvatar() != null) {
                bodyBuilder.append("<obj>");
                bodyBuilder.append("<att id=\"initials\">");
                bodyBuilder.append("<val>" + safeString(invitee.getAvatar().initials) + "</val>");
                bodyBuilder.append("</att>");
                bodyBuilder.append("<att id=\"url\">");
                bodyBuilder.append("<val>" + safeString(invitee.getAvatar().url) + "</val>");
                bodyBuilder.append("</att>");
                bodyBuilder.append("<att id=\"href\">");
                bodyBuilder.append("<val>" + safeString(invitee.getAvatar().href) + "</val>");
                bodyBuilder.append("</att>");
                bodyBuilder.append("</obj>");
            }
            bodyBuilder.append("</att>");
            bodyBuilder.append("</obj>");
        bodyBuilder.append("</att>");
    }

    /**
     * Asks for the shares of baseUrl plus href, sent as a single escaped val param.
     */
    public CommandExecutor.Request listShares(String baseUrl, String href) {
        String s = "<val>" + xmlEscape(baseUrl + href) + "</val>";

        return new CommandExecutor.Request(CommandExecutor.Format.XML,
                        "<obj>" +
                        "<att id=\"type\"><val>user-defined</val></att>" +
                        "<att id=\"name\"><val>listShares</val></att>" +
                        "<att id=\"param\">" +
                        s +
                        "</att>" +
                        "</obj>");
    }

    /**
     * Reuses the shareResource command that saveCollaboration sends, but with an empty shares list
     * and no allowReshare or extended-attribute flags. href is escaped but not prefixed, so the
     * caller supplies the full URL.
     */
    public CommandExecutor.Request removeCollaborators(String href, boolean shouldSync, boolean teamProject) {
        String urlVal = "<val>" + xmlEscape(href) + "</val>";
        String shouldSyncVal = "<val>" + shouldSync + "</val>";
        String teamProjectVal = "<val>" + teamProject + "</val>";

        return new CommandExecutor.Request(CommandExecutor.Format.XML,
                "<obj>" +
                        "<att id=\"type\"><val>user-defined</val></att>" +
                        "<att id=\"name\"><val>shareResource</val></att>" +
                        "<att id=\"param\"><obj class=\"ShareResourceParam\">" +
                        "<att id=\"url\">" + urlVal + "</att>" +
                        "<att id=\"shouldSync\">" + shouldSyncVal + "</att>" +
                        "<att id=\"teamProject\">" + teamProjectVal + "</att>" +
                        "<att id=\"shares\"><list /></att>" +
                        "</obj></att>" +
                        "</obj>");


    }

    /**
     * Fetches three server paths in one get-multi request instead of three round trips.
     */
    public CommandExecutor.Request getSessionParamsCmd() {
        List<String> multiCommands = new ArrayList<String>();
        multiCommands.add("/currentSession");
        multiCommands.add("/currentTime");
        multiCommands.add("/general");

        return getMultiCommands(multiCommands);
    }

    /**
     * Unlike the other commands here, the type is db, not user-defined. Each path becomes one
     * escaped val in the list, so an empty list sends an empty list element.
     */
    public CommandExecutor.Request getMultiCommands(List<String> multiCommands){
        StringBuilder bodyBuilder = new StringBuilder();
        bodyBuilder.append("<obj >");
            bodyBuilder.append("<att id=\"type\"><val>db</val></att>");
            bodyBuilder.append("<att id=\"name\"><val>get-multi</val></att>");
            bodyBuilder.append("<att id=\"param\">");
                bodyBuilder.append("<list>");
                    for(String command: multiCommands){
                        bodyBuilder.append("<val>" + xmlEscape(command) + "</val>");
                    }
                bodyBuilder.append("</list>");
            bodyBuilder.append("</att>");
        bodyBuilder.append("</obj>");
        return new CommandExecutor.Request(CommandExecutor.Format.XML, bodyBuilder.toString());
    }

    /**
     * For each item, sends its folder uid and its href with the webdav prefix. Every item's
     * cloudFolderInfo must be non-null.
     */
    public CommandExecutor.Request getFilesLastUpdate(ArrayList<ItemInfo> filesHrefs){
        StringBuilder bodyBuilder = new StringBuilder();
        bodyBuilder.append("<obj >");
        bodyBuilder.append("<att id = \"type\"><val>user-defined</val></att>");
        bodyBuilder.append("<att id=\"name\"><val>getLastModifiedOfFiles</val></att>");
        bodyBuilder.append("<att id=\"param\"><list>");
        for(ItemInfo item: filesHrefs) {
            bodyBuilder.append("<obj class=\"getLastModifiedOfFilesParam\">");
            bodyBuilder.append("<att id=\"folderUID\">");
            bodyBuilder.append("<val>" + item.cloudFolderInfo.uid  + "</val></att>");
            bodyBuilder.append("<att id=\"path\">");
            bodyBuilder.append("<val>" + xmlEscape(getHrefForRequest(item.href)) + "</val></att></obj>");
        }
        bodyBuilder.append("</list></att></obj>");
        return new CommandExecutor.Request(CommandExecutor.Format.XML, bodyBuilder.toString());
    }

    /**
     * s already holds the closing val, att and obj tags, so appending it after the param opening
     * completes the document.
     */
    public CommandExecutor.Request getFileVersions(String fileHref) {
        String s = "<val>" + xmlEscape("/ServicesPortal/webdav/" + fileHref) + "</val></att></obj>";

        return new CommandExecutor.Request(CommandExecutor.Format.XML,
                "<obj >" +
                        "<att id=\"name\"><val>listVersions</val></att>" +
                        "<att id=\"param\">" + s);
    }

    /**
     * Same layout as getFileVersions, but names listSnapshots; s again carries the closing tags.
     */
    public CommandExecutor.Request getFolderVersions(String fileHref) {
        String s = "<val>" + xmlEscape("/ServicesPortal/webdav/" + fileHref) + "</val></att></obj>";

        return new CommandExecutor.Request(CommandExecutor.Format.XML,
                "<obj >" +
                        "<att id=\"name\"><val>listSnapshots</val></att>" +
                        "<att id=\"param\">" + s);
    }

    /**
     * Restores each item by moving it from its formatted path to that path's parent. With no items
     * the urls list is empty.
     */
    public CommandExecutor.Request restoreDeletedItem(ItemInfo... items) {
        StringBuilder bodyBuilder = new StringBuilder();
        bodyBuilder.append("<obj >");
        bodyBuilder.append(" <att id=\"type\"> <val>user-defined</val> </att>");
        bodyBuilder.append(" <att id=\"name\"> <val>restoreResources</val></att>");
        bodyBuilder.append("<att id=\"param\"><obj class=\"ActionResourcesParam\"><att id=\"urls\"><list>");
        for(int i = 0; i < items.length; i++) {
            ItemInfo item = items[i];
            // Both src and dest come from this one formatted path, so dest is always computed from
            // src rather than read from the item.
            String path = SessionCommands.formatPath(item.href);

            bodyBuilder.append("<obj class=\"SrcDstParam\"><att id=\"src\">");
            bodyBuilder.append("<val>" + xmlEscape(path) + "</val>");
            bodyBuilder.append("</att> <att id=\"dest\">");
            bodyBuilder.append("<val>" + xmlEscape(StringUtils.getParentPath(path)) + "</val>");
            bodyBuilder.append("</att></obj>");
        }
        // Closes the urls list, adds empty passphrase, userPassword and startFrom attributes, and
        // closes the ActionResourcesParam object.
        bodyBuilder.append("</list></att><att id=\"passphrase\"></att><att id=\"userPassword\"></att><att id=\"startFrom\"></att></obj>");

        // Closes the param att and the outer obj opened at the start.
        bodyBuilder.append("</att></obj>");
        return new CommandExecutor.Request(CommandExecutor.Format.XML, bodyBuilder.toString());
    }

    /**
     * Prefixes a relative href with the webdav path; for example "docs/a.txt" becomes
     * "/ServicesPortal/webdav/docs/a.txt". The result is not escaped here.
     */
    private String getHrefForRequest(String href) {
        String prefix = "/ServicesPortal/webdav/";
        return prefix + href;
    }

    /**
     * Maps a sort constant to the server field name. Only the size and last-modified constants are
     * matched; any other value, including the name constant, gives "name".
     */
    private String convertSortMethodToString(int sortMethod){
        String s;
        switch (sortMethod){
            case Constants.SORT_METHOD_SIZE: {s="size";break;}
            case Constants.SORT_METHOD_LAST_MODIFIED: {s="lastmodified";break;}
            default:{s = "name";} //default sort
        }
        return s;
    }
    /**
     * Asks for the public shares of a resource under the fixed webdav prefix; s carries the
     * closing val, att and obj tags.
     */
    public CommandExecutor.Request getPublicLinks(String href){
        String s = "<val>" + xmlEscape("/ServicesPortal/webdav/" + href) + "</val></att></obj>";
        return new CommandExecutor.Request(CommandExecutor.Format.XML,
                "<obj > <att id=\"type\"> <val>user-defined</val> </att> " +
                        "<att id=\"name\"> <val>listPublicShares</val></att>" +
                        "<att id=\"param\">" + s);
    }

    /**
     * Sends updateShare, or deleteShare with an extra isRemove flag when remove is set. Every
     * other field comes from publicLinkData unchanged, and canEdit is always false.
     */
    public CommandExecutor.Request modifyPublicLink(PublicLinkData publicLinkData){
        StringBuilder bodyBuilder = new StringBuilder();
        // Locale.US keeps the createDate digits and format fixed whatever the device locale; the
        // pattern writes no time-zone offset.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        bodyBuilder.append("<obj >");
            bodyBuilder.append(" <att id=\"type\"> <val>user-defined</val> </att>");

            if(publicLinkData.remove) {
            bodyBuilder.append(" <att id=\"name\"> <val>deleteShare</val></att>");
            } else {
                bodyBuilder.append(" <att id=\"name\"> <val>updateShare</val></att>");
            }

            bodyBuilder.append(" <att id=\"param\"> <obj class=\"Share\">");
                bodyBuilder.append(" <att id=\"accessMode\"> <val>" + publicLinkData.accessMode + "</val> </att>");
                bodyBuilder.append(" <att id=\"canEdit\"><val>false</val></att>");
                bodyBuilder.append(" <att id=\"createDate\"><val>" + df.format(publicLinkData.creationDate) + "</val></att>");

                // A null or empty expiration is sent as an empty expiration attribute rather than
                // left out.
                if(publicLinkData.expiration != null && publicLinkData.expiration.length() > 0) {
                    bodyBuilder.append(" <att id=\"expiration\"><val>" + publicLinkData.expiration + "</val></att>");
                } else {
                    bodyBuilder.append(" <att id=\"expiration\"></att>");
                }

                bodyBuilder.append(" <att id=\"href\"><val>" + xmlEscape(publicLinkData.href) + "</val></att>");
                bodyBuilder.append(" <att id=\"id\"><val>" + publicLinkData.id + "</val></att>");
                // The invitee is the same fixed external Collaborator that createPublicLink sends.
                bodyBuilder.append(" <att id=\"invitee\"><obj class=\"Collaborator\"><att id=\"type\"><val>external</val></att></obj></att>");
                bodyBuilder.append(" <att id=\"isDirectory\"><val>" + publicLinkData.isFolder + "</val></att>");
                bodyBuilder.append(" <att id=\"key\"><val>" + publicLinkData.key + "</val></att>");
                bodyBuilder.append(" <att id=\"protectionLevel\"><val>" + publicLinkData.protectionLevel + "</val></att>");

                // The link text and the resource name are escaped. accessMode, id, key and
                // protectionLevel above are inserted as they are.
                bodyBuilder.append(" <att id=\"publicLink\"><val>" + xmlEscape(publicLinkData.link) + "</val></att>");
                bodyBuilder.append(" <att id=\"resourceName\"><val>" + xmlEscape(String.valueOf(publicLinkData.resourceName)) + "</val></att>");

                if(publicLinkData.remove) {
                    bodyBuilder.append(" <att id=\"isRemove\"><val>true</val></att>");
                }

            bodyBuilder.append("</obj></att></obj>");
        return new CommandExecutor.Request(CommandExecutor.Format.XML, bodyBuilder.toString());
    }

}
