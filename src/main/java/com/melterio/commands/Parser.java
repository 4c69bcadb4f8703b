/*
 * Converts raw server replies into the client's model objects and turns failure replies into
 * EpicException codes. Replies come in two shapes. JSON bodies are read through toJsonObject and
 * the lenient static getters, which fall back to a caller-given default. Attribute-style text of
 * the form id="x"><val>…</val> is read with regular expressions through getSubString. Callers
 * usually pass the HTTP Response together with its body, and most methods check for a 2xx status
 * before reading the body. Folder listings and task cursors send each item through
 * parseResourceInfo and updateIinvitePermissions, and share listings chain getShares, getShare and
 * getCollaborator. The class has no fields, so its methods carry no state between calls.
 */
package com.melterio.commands;

import com.melterio.UseCases.collaboration.VerifyCollaborator;
import com.melterio.UseCases.collaboration.models.CollaborationSearchResults;
import com.melterio.UseCases.collaboration.models.Collaborator;
import com.melterio.UseCases.collaboration.models.CollaboratorType;
import com.melterio.UseCases.collaboration.models.FileAccessMode;
import com.melterio.UseCases.collaboration.models.ListSharesResult;
import com.melterio.UseCases.collaboration.models.ProtectionLevel;
import com.melterio.UseCases.collaboration.models.Share;
import com.melterio.basic.EpicException;
import com.melterio.basic.EpicException.EpicErrorCode;
import com.melterio.basic.FileManagerBackgroundTask;
import com.melterio.basic.FolderInfo;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.ItemInfo.ActionsAllowed;
import com.melterio.basic.ItemInfo.CloudFolderInfo;
import com.melterio.basic.ItemInfo.DefaultProtectionLevels;
import com.melterio.basic.ItemInfo.InvitationSettings;
import com.melterio.basic.ItemInfo.InvitePermissions;
import com.melterio.basic.ItemInfo.Permission;
import com.melterio.basic.ItemInfo.PreviewStatus;
import com.melterio.basic.ResourceActionCursor;
import com.melterio.basic.StringUtils;
import com.melterio.basic.TaskRunningStatus;
import com.melterio.commandexecutor.CommandExecutor.Response;
import com.melterio.epics.link.PublicLinkData;
import com.melterio.epics.navigation.ValidatePassphrase;
import com.melterio.epics.previousVersions.GetPreviousVersionsList.FileVersion;
import com.melterio.pluginsInterfaces.Server.AttachParams;
import com.melterio.pluginsInterfaces.Server.PublicInfoParams;
import com.melterio.pluginsInterfaces.Session.SessionInfo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parser
{
	/**
	 * Returns defVal when jObject is null, when the key is absent, or when getJSONObject throws
	 * because the value is not an object, for example a JSON null. Callers can therefore chain
	 * lookups on a possibly-null result without checking it.
	 */
	public static JSONObject getJsonObjectValue(JSONObject jObject, String key, JSONObject defVal) 
	{
		if (jObject != null && jObject.has(key)) {
			try {
				defVal = jObject.getJSONObject(key);
			} catch (JSONException e) {
			}
		} 
		return defVal;
	}

	/**
	 * Follows the same rule as the other getters: a null object, a missing key or a JSONException
	 * from the typed getter all yield defVal, so malformed fields never interrupt a parse.
	 */
	public static String getStringValue(JSONObject jObject, String key, String defVal) 
	{
		if (jObject != null && jObject.has(key)) {
			try {
				defVal = jObject.getString(key);
			} catch (JSONException e) {
			}
		} 
		return defVal;	
	}

	/**
	 * Returns a boxed Boolean, so a null default is passed through unchanged when the field cannot
	 * be read.
	 */
	public static Boolean getBoolValue(JSONObject jObject, String key, Boolean defVal) 
	{
		if (jObject != null && jObject.has(key)) {
			try {
				defVal = jObject.getBoolean(key);
			} catch (JSONException e) {
			}
		} 
		return defVal;	
	}

	/**
	 * Returns a boxed Long so that callers such as fillUserInfo and parseResourceInfo can pass
	 * null and use it to mean "not reported".
	 */
	public static Long getLongValue(JSONObject jObject, String key, Long defVal) 
	{
		if (jObject != null && jObject.has(key)) {
			try {
				defVal = jObject.getLong(key);
			} catch (JSONException e) {
			}
		} 
		return defVal;	
	}

	/**
	 * Unlike the Long variant, the result is a primitive int, so callers must pick a sentinel such
	 * as -1 in place of null.
	 */
	public static int getIntValue(JSONObject jObject, String key, int defVal) 
	{
		if (jObject != null && jObject.has(key)) {
			try {
				defVal = jObject.getInt(key);
			} catch (JSONException e) {
			}
		} 
		return defVal;	
	}

	/**
	 * Parses a second-precision timestamp in the JVM's default time zone. A non-string value or
	 * text that does not match the pattern yields defVal. DateFormat.parse reads from the start of
	 * the string and may leave trailing characters such as fractional seconds unused.
	 */
	public static Date getDateValue(JSONObject jObject, String key, Date defVal) 
	{
		if (jObject != null && jObject.has(key)) {
			String dateStr;
			try {
				dateStr = jObject.getString(key);
			} catch (JSONException e) {
				// A non-string value returns at once, so the parse below is only attempted on
				// string values.
				return defVal;
			}
			try {
				// A new formatter is built on every call because SimpleDateFormat keeps mutable
				// parse state and cannot be shared between threads.
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); 
				Date date;
				date = df.parse(dateStr); 
				defVal = date;
			} catch (ParseException e) {
			}
		}
		return defVal;	
	}

	
  /**
   * Returns capture group 1 of the first match, or an empty string when nothing matches. Every
   * regex passed in therefore needs at least one capturing group, and callers treat "" as "not
   * found". The pattern is compiled again on each call.
   */
  private String getSubString(String srcStr, String regex)
  {
	  Pattern pattern = Pattern.compile(regex); 
	  Matcher matcher = pattern.matcher(srcStr);
	  return matcher.find() ? matcher.group(1) : "";
  }
  
  /**
   * On a 2xx status the JSON body must contain "name"; if it does not, or the body is not JSON,
   * the result is MALFORMED_SERVER_RESPONSE. hasWebSSO defaults to false and version to "0.0.0".
   * Any other status is reported as UNKNOWN_HOST and the body is not read.
   */
  public PublicInfoParams publicInfoRes(Response cmdRes, String publicInfo) throws EpicException
  {
    PublicInfoParams publicInfoParams = new PublicInfoParams();

    if (cmdRes.status() >= 200 && cmdRes.status() < 300)
    {
		try {
			JSONObject json = toJsonObject(publicInfo);
			publicInfoParams.serverName = json.getString("name");
			publicInfoParams.hasWebSSO = getBoolValue(json, "hasWebSSO", false);
			publicInfoParams.serverVersion = getStringValue(json, "version", "0.0.0");
		} catch (JSONException e) {
			throw new EpicException(EpicErrorCode.MALFORMED_SERVER_RESPONSE);
		}
    }
    else
    {
      throw new EpicException(EpicErrorCode.UNKNOWN_HOST);
    }    
    return publicInfoParams;
  }
  
  public AttachParams attachServerRes(Response cmdRes, String attachRes) throws EpicException
  {
    AttachParams attachParams = new AttachParams();

    // Parse sharedSecret
    if (cmdRes.status() >= 200 && cmdRes.status() < 300)
    {
      // The lazy group stops at the first closing val tag after the attribute id. A body
      // containing id="sharedSecret"><val>abc</val> yields "abc", and a missing attribute leaves
      // "" in the field.
      attachParams.sharedSecret = getSubString(attachRes, "sharedSecret\"><val>(.+?(?=<\\/val>))");
      attachParams.devId = getSubString(attachRes, "deviceUID\"><val>(.+?(?=<\\/val>))");
    }
    else
    {
      // The msg text is matched against known server wordings in a fixed order: bad credentials, a
      // rejected device type, then the login lockout. An empty result means the body had no msg
      // attribute at all.
      String errorMessage = getSubString(attachRes, "msg\"><val>(.+?(?=<\\/val>))");
      if (errorMessage.equals("Invalid username or password") || errorMessage.equals("Invalid credentials"))
      {
        throw new EpicException(EpicErrorCode.INVALID_USER_OR_PASSWORD);        
      }
      else if (errorMessage.contains("Device of type") && errorMessage.contains("is not allowed to connect"))
      {
        throw new EpicException(EpicErrorCode.INTERNAL_ERROR);        
      }
      else if (errorMessage.equals("Too many failed login attempts. Login temporarily disabled"))
      {
        throw new EpicException(EpicErrorCode.TOO_MANY_TRIES);                
      }
      else if (errorMessage.equals(""))
      {
        throw new EpicException(EpicErrorCode.MALFORMED_SERVER_RESPONSE);        
      }
      // Any other non-empty message becomes NETWORK_ERROR, so a failed status never returns
      // normally.
      throw new EpicException(EpicErrorCode.NETWORK_ERROR);
    }

    return attachParams;
  }
  
  public String createPublicLinkRes(String createPublicLinkRes, Response response) throws EpicException {
    // A 500 status whose body contains the rc value 1 is an error reply. Removing that marker
    // first lets the greedy val group below capture the message value rather than the rc value.
    if (response.status() == 500 && createPublicLinkRes.contains("<val>1</val>")) {
      String tmp = createPublicLinkRes.replace("<val>1</val>", "");
      tmp = getSubString(tmp, "<val>(.*)<\\/val>");
      // Only these two messages raise an exception here. Any other error text falls through to the
      // JSON parse below, which fails on a non-JSON body.
      if (tmp.equals("Resource does not exist")) {
        throw new EpicException(EpicErrorCode.FILE_NOT_FOUND);
      } else if (tmp.equals("You do not have permission to manage the public links")) {
        throw new EpicException(EpicErrorCode.PERMISSION_DENIED, tmp);
      }
    }
    String publicLink = null;
    // When the body is not JSON or lacks "publicLink", the stack trace is printed and null is
    // returned, so callers must handle a null link.
    try {
      publicLink = toJsonObject(createPublicLinkRes).getString("publicLink");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return publicLink;
    
  }

	/**
	 * Reads the largest permission an invitee may receive, defaulting to "ReadOnly". valueOf needs
	 * the exact constant name; an unknown name throws IllegalArgumentException, which the
	 * JSONException handler below does not catch.
	 */
	public VerifyCollaborator.Response parseVerifyCollaboratorInfo(String response)
	{
		VerifyCollaborator.Response verifyCollaborator = new VerifyCollaborator.Response();

		try {
			JSONObject doc = toJsonObject(response);
			String allowedAccess = getStringValue(doc, "maxPermission", "ReadOnly");
			verifyCollaborator.maxPermission = ItemInfo.Permission.valueOf(allowedAccess);

			// Protection levels are read only when some access is allowed. For None the
			// protectionLevels and defaultProtectionLevels fields are not assigned here.
			if (verifyCollaborator.maxPermission != ItemInfo.Permission.None) { 
        // The array is required. If it is missing, a JSONException ends the parse, leaving
        // maxPermission set and the protection fields unassigned.
        JSONArray protectionLevelsArray = doc.getJSONArray("protectionLevels");
        verifyCollaborator.protectionLevels = new DefaultProtectionLevels[protectionLevelsArray.length()];
        for (int i = 0; i < protectionLevelsArray.length(); i++) {
          String level = protectionLevelsArray.getString(i);
          verifyCollaborator.protectionLevels[i] = DefaultProtectionLevels.lookupKey(level);
        }
        // The default is matched without regard to case against three known values. A missing key
        // counts as publicLink, and an unrecognised value leaves the field unassigned.
        String defaultProtectionLevel = getStringValue(doc, "defaultProtectionLevels", "publicLink");
        if (defaultProtectionLevel.toLowerCase().equals("publiclink")) {
          verifyCollaborator.defaultProtectionLevels = DefaultProtectionLevels.PublicLink;
        }
        if (defaultProtectionLevel.toLowerCase().equals("email")) {
          verifyCollaborator.defaultProtectionLevels = DefaultProtectionLevels.Email;
        }
        if (defaultProtectionLevel.toLowerCase().equals("textmessage")) {
          verifyCollaborator.defaultProtectionLevels = DefaultProtectionLevels.TextMessage;
        }
      } 
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return verifyCollaborator;
	}

	/**
	 * The optional capability flags default to false, while owner, shares, shouldSync, teamProject
	 * and showAllowReshare are required. Setters run in order, so a failure partway through leaves
	 * the earlier fields set.
	 */
	public ListSharesResult parseCollaborationShareInfo(String response) throws EpicException
	{
		 ListSharesResult info = new ListSharesResult();

		 try {
			 JSONObject doc = toJsonObject(response);
			 
			 info.setAllowReshare(getBoolValue(doc, "allowReshare", false));
			 info.setCanModifyShouldSync(getBoolValue(doc, "canModifyShouldSync", false));
			 info.setCanModifyWinAcl(getBoolValue(doc, "canModifySyncWinNtAcl", false));
			 info.setCanModifyTeamProject(getBoolValue(doc, "canModifyTeamProject", false));
			 info.setOwner(getCollaborator(doc.getJSONObject("owner")));
			 info.setShares(getShares(doc.getJSONArray("shares")));
			 info.setEnableSyncWinNtExtendedAttributes(getBoolValue(doc, "enableSyncWinNtExtendedAttributes", false));
			 info.setShouldSync(doc.getBoolean("shouldSync"));
			 info.setTeamProject(doc.getBoolean("teamProject"));
			 
			 info.setShowAllowReshare(doc.getBoolean("showAllowReshare"));
			 
		 } catch (ParseException e) {
			 e.printStackTrace();
		 } catch (JSONException e) {
			 String errorMessage = getSubString(response, "msg\"><val>(.+?(?=<\\/val>))");
		     throw new EpicException(EpicErrorCode.INTERNAL_ERROR, errorMessage);
		 }

		 return info;
	}

	/**
	 * Keeps the server's order. One malformed element throws, so the whole list is discarded
	 * rather than returned partially.
	 */
	public List<Share> getShares(JSONArray doc) throws JSONException, ParseException
	{
		List<Share> shares = new LinkedList<Share>();
		for (int i = 0; i < doc.length(); i++) {
			shares.add(getShare(doc.getJSONObject(i)));
		}
		return shares;
	}

	/**
	 * Every field except protectionLevel and expiration is required and throws JSONException when
	 * absent. Unlike getDateValue, unparseable dates here throw ParseException to the caller.
	 */
	public Share getShare(JSONObject doc) throws JSONException, ParseException
	{
		Share share = new Share();
		
		share.setId(doc.getInt("id"));
		share.setInvitee(getCollaborator(doc.getJSONObject("invitee")));
		share.setHref(doc.getString("href"));
		share.setIsDirectory(doc.getBoolean("isDirectory"));
		share.setResourceName(doc.getString("resourceName"));
		share.setAccessMode(FileAccessMode.lookupKey(doc.getString("accessMode")));
		share.setCanEdit(doc.getBoolean("canEdit"));
		share.setCreatedBy(getCollaborator(doc.getJSONObject("createdBy")));
		share.setKey(doc.getString("key"));
		
		if (doc.has("protectionLevel")) {
			share.setProtectionLevel(ProtectionLevel.lookupKey(doc.getString("protectionLevel")));
		}
		
		// Expiration carries only a calendar date, while createDate below uses the full
		// second-precision timestamp pattern.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd"); 
		if (doc.has("expiration")) {
			share.setExpiration(df.parse(doc.getString("expiration")));
		}

		DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); 
		share.setCreateDate(df1.parse(doc.getString("createDate")));
		
		return share;
	}

	public CollaborationSearchResults parseCollaborators(String res)
	{
		CollaborationSearchResults searchRes = new CollaborationSearchResults();
		// The list is created before parsing, so callers get a non-null list even when the body
		// fails to parse.
		searchRes.collaborators = new LinkedList<Collaborator>();

		try {
			JSONObject doc = toJsonObject(res);
			// hasMore tells the caller whether more search results exist beyond this page.
			searchRes.hasMore = doc.getBoolean("hasMore"); 
			JSONArray objects = doc.getJSONArray("objects");
			
			for (int i=0; i< objects.length(); ++i) {
				searchRes.collaborators.add(getCollaborator(objects.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return searchRes;
	}

	/**
	 * Only type and frequentlyUsed are required. Each identity field is copied only when present,
	 * so absent ones keep the Collaborator's initial values.
	 */
	public Collaborator getCollaborator(JSONObject doc) throws JSONException
	{
		Collaborator collaborator = new Collaborator();
		collaborator.setType(CollaboratorType.lookupKey(doc.getString("type")));

		collaborator.setFrequentlyUsed(doc.getBoolean("frequentlyUsed"));	
		if (doc.has("uid")) {
			collaborator.setUid(doc.getInt("uid"));
		}
		if (doc.has("name")) {
			collaborator.setName(doc.getString("name"));
		}
		if (doc.has("email")) {
			collaborator.setEmail(doc.getString("email"));
		}
		if (doc.has("userAvatarName")) {
			collaborator.setUserAvatarName(doc.getString("userAvatarName"));
		}
		if (doc.has("firstName")) {
			collaborator.setFirstName(doc.getString("firstName"));
		}
		if (doc.has("lastName")) {
			collaborator.setLastName(doc.getString("lastName"));
		}
		if (doc.has("dn")) {
			collaborator.setDn(doc.getString("dn"));
		}
		if (doc.has("domain")) {
			collaborator.setDomain(doc.getString("domain"));
		}
		
		return collaborator;
	}
	
  /**
   * Returns the session key from the Response when a 2xx body reports a successful login, and ""
   * for every other non-error outcome. 403 is the only status that throws, so callers must treat
   * "" as a failed login.
   */
  public String loginRes(String loginRes, Response response) throws EpicException
  {
    String s;
    if (response.status() >= 200 && response.status() < 300)
    {
      if (loginRes == null)
      	return "";

      // The greedy group spans from the first opening val tag to the last closing one on the line,
      // and the comparison ignores case, so "Login Succeed" is also accepted.
      if (getSubString(loginRes, "<val>(.*)<\\/val>").toLowerCase().equals("login succeed"))
        s = response.authKey();
      else
        s = "";
    } else if (403 == response.status()) {
      throw new EpicException(EpicErrorCode.INVALID_CREDENTIALS);
    } else {
      s = "";
    }
    return s;
  }

  /**
   * An upload counts as successful only when the status is 2xx and the body contains this exact rc
   * attribute with value 0. A 2xx body without it raises UPLOAD_ERROR carrying the server's msg
   * text.
   */
  public void uploadRes(Response cmdRes, String uploadRes) throws EpicException
  {
	if (cmdRes.status() >= 200 && cmdRes.status() < 300)
    {
      String okRc = "<att id=\"rc\"><val>0</val></att>";
      if (!uploadRes.contains(okRc))
      {
        String failureMessage = getSubString(uploadRes, "<att id=\"msg\"><val>(.*)</val></att>");
        throw new EpicException(EpicErrorCode.UPLOAD_ERROR, failureMessage);
      }
    }
	else
    {
      // A non-2xx status raises UPLOAD_ERROR with no message, since the body is not inspected.
      throw new EpicException(EpicErrorCode.UPLOAD_ERROR);
    }    
  }
  
  public FolderInfo fetchFolderRes(String fetchFolderRes) throws EpicException
  {
    FolderInfo folderInfo = new FolderInfo();
	// The hash of the raw body serves as a version id, so two identical listings always get the
	// same value and callers can compare ids to detect a change.
	folderInfo.versionId = fetchFolderRes.hashCode();
    try {
      JSONObject root = toJsonObject(fetchFolderRes);
      String errorType = root.optString("errorType", null);
      // An errorType field replaces the normal listing. These EpicExceptions are not
      // JSONExceptions, so they pass the catch below and reach the caller unchanged.
      if (errorType != null) {
        if (errorType.equals("PassphraseRequire"))
          throw new EpicException(EpicErrorCode.PASSPHRASE_REQUIRED, errorType);
        else if (errorType.equals("UserPasswordRequired"))
          throw new EpicException(EpicErrorCode.USER_PASSWORD_REQUIRED, errorType);
        else
          throw new EpicException(EpicErrorCode.FETCH_FOLDER_ERROR, errorType);
      }

      folderInfo.hasMore = getBoolValue(root, "hasMore", false);
      JSONObject folderRoot = root.getJSONObject("root");
      String folderName = getStringValue(folderRoot, "name", "");
      // The WebDAV prefix and the following leading slash are both removed. For example
      // "/ServicesPortal/webdav/Docs/a" becomes "/Docs/a" and then "Docs/a".
      String folderHref = getStringValue(folderRoot, "href", "").replace("/ServicesPortal/webdav", "").replaceFirst("/", "");
      folderInfo.name = folderName;
      folderInfo.href = folderHref;
      folderInfo.isDeleted = getBoolValue(folderRoot, "isDeleted", false);

      // Unknown or missing permission strings map to READ_ONLY through getFolderPermission.
      folderInfo.permission = getFolderPermission(getStringValue(folderRoot, "permission", "ReadOnly"));
      
      // The folder-level actionsAllowed object is required and its absence is reported as a
      // malformed response. Each flag inside it still defaults to false.
      JSONObject folderActionsAllowed = folderRoot.getJSONObject("actionsAllowed");
      folderInfo.actionsAllowed = new ActionsAllowed();
      folderInfo.actionsAllowed.delete = getBoolValue(folderActionsAllowed, "_delete", false);
      folderInfo.actionsAllowed.allowShowDeleted = getBoolValue(folderActionsAllowed, "allowShowDeleted", false);
      folderInfo.actionsAllowed.versioning = getBoolValue(folderActionsAllowed, "versioning", false);
      folderInfo.actionsAllowed.copy = getBoolValue(folderActionsAllowed, "copy", false);
      folderInfo.actionsAllowed.move = getBoolValue(folderActionsAllowed, "move", false);
      folderInfo.actionsAllowed.createFile = getBoolValue(folderActionsAllowed, "createFile", false);
      folderInfo.actionsAllowed.createFolder = getBoolValue(folderActionsAllowed, "createFolder", false);
      folderInfo.actionsAllowed.createPublicLink = getBoolValue(folderActionsAllowed, "createPublicLink", false);
      folderInfo.actionsAllowed.manageSharing = getBoolValue(folderActionsAllowed, "manageSharing", false);
      folderInfo.actionsAllowed.download = getBoolValue(folderActionsAllowed, "download", false);
      updateIinvitePermissions(folderInfo.actionsAllowed, folderActionsAllowed);
      
      // The items array is required. Each entry goes through the same per-item parsing used for
      // task cursors, and the items are appended in server order.
      JSONArray itemsArr = root.getJSONArray("items");
      Integer itemsCount = itemsArr.length();

      for (int i = 0; i < itemsCount; i++) {
        JSONObject jsonItem = itemsArr.getJSONObject(i);
        ItemInfo itemInfo = parseResourceInfo(jsonItem);
        folderInfo.items.add(itemInfo);
      }
    } catch (JSONException e) {
      // Any structural JSON problem, including one raised inside a single item, discards the whole
      // listing.
      throw new EpicException(EpicErrorCode.MALFORMED_SERVER_RESPONSE);
    }
	// Set only after a successful parse, recording when this listing was produced.
	folderInfo.lastSentTimeStamp = System.currentTimeMillis();
    return folderInfo;
  }
  
  /**
   * Builds one entry from a listing or cursor object. Every field has a default, so an item with
   * few keys still produces a complete ItemInfo.
   */
  private ItemInfo parseResourceInfo(JSONObject jsonItem) throws EpicException 
  {
	ItemInfo itemInfo = new ItemInfo();
	itemInfo.name = getStringValue(jsonItem, "name", "");
	itemInfo.isFolder = getBoolValue(jsonItem, "isFolder", false);
	itemInfo.isInEdit = getBoolValue(jsonItem, "isInEdit", false);
	
	itemInfo.actionsAllowed = new ActionsAllowed();
	JSONObject actionsAllowed = null;
	// A missing or non-object actionsAllowed leaves the local null. The finally block then runs
	// anyway, and because getBoolValue accepts null every flag ends up false.
	try {
		actionsAllowed = jsonItem.getJSONObject("actionsAllowed");
	} catch (JSONException e1) {
	}
	finally
	{
		itemInfo.actionsAllowed.delete = getBoolValue(actionsAllowed, "_delete", false);
		itemInfo.actionsAllowed.allowShowDeleted = getBoolValue(actionsAllowed, "allowShowDeleted", false);
		// The item-level undelete flag is read here but not in fetchFolderRes's folder-level
		// block.
		itemInfo.actionsAllowed.allowUndelete = getBoolValue(actionsAllowed, "undelete", false);
		itemInfo.actionsAllowed.versioning = getBoolValue(actionsAllowed, "versioning", false);
		itemInfo.actionsAllowed.copy = getBoolValue(actionsAllowed, "copy", false);
		itemInfo.actionsAllowed.move = getBoolValue(actionsAllowed, "move", false);
		itemInfo.actionsAllowed.createFile = getBoolValue(actionsAllowed, "createFile", false);
		itemInfo.actionsAllowed.createFolder = getBoolValue(actionsAllowed, "createFolder", false);
		itemInfo.actionsAllowed.createPublicLink = getBoolValue(actionsAllowed, "createPublicLink", false);
		itemInfo.actionsAllowed.manageSharing = getBoolValue(actionsAllowed, "manageSharing", false);
		itemInfo.actionsAllowed.download = getBoolValue(actionsAllowed, "download", false);
	}
	updateIinvitePermissions(itemInfo.actionsAllowed, actionsAllowed);
	itemInfo.actionsAllowed.previewStatus = new PreviewStatus();
	// previewStatus is nested inside actionsAllowed, so it is looked up there. A null parent
	// simply yields preview false.
	JSONObject previewStatus = getJsonObjectValue(actionsAllowed,"previewStatus", null);
	itemInfo.actionsAllowed.previewStatus.preview = getBoolValue(previewStatus, "preview", false);
	
	itemInfo.scope = getStringValue(jsonItem, "scope", "");
	// A null default keeps "size unknown" distinct from a real size of 0.
	itemInfo.size = getLongValue(jsonItem, "size", null);
	// The key is lowercase "lastmodified". An unparseable or missing timestamp leaves null.
	itemInfo.lastModified = getDateValue(jsonItem, "lastmodified", null);
	itemInfo.extension = getStringValue(jsonItem, "extension", null);
	// The extension is lower-cased so that later comparisons do not depend on the server's case.
	if (itemInfo.extension != null)
		itemInfo.extension = itemInfo.extension.toLowerCase();
	
	itemInfo.permission = getItemPermission(getStringValue(jsonItem, "permission", "ReadOnly"));
	// The prefix here includes the trailing slash, so the item href comes out without a leading
	// slash, matching the folder href form.
	itemInfo.href = getStringValue(jsonItem, "href", "").replace("/ServicesPortal/webdav/", "");
	
	JSONObject cloudFolderInfo = getJsonObjectValue(jsonItem, "cloudFolderInfo", null);
	if (cloudFolderInfo != null)
	{
		itemInfo.cloudFolderInfo = new CloudFolderInfo();
		// A numeric uid is turned into text. An absent uid becomes "-1".
		itemInfo.cloudFolderInfo.uid = getLongValue(cloudFolderInfo, "uid", (long)-1).toString();
		itemInfo.cloudFolderInfo.groupUid = getStringValue(cloudFolderInfo, "groupUid", "");
		itemInfo.cloudFolderInfo.isShared = getStringValue(cloudFolderInfo, "isShared", "");
		itemInfo.cloudFolderInfo.name = getStringValue(cloudFolderInfo, "name", "");
		itemInfo.cloudFolderInfo.ownerFriendlyName = getStringValue(cloudFolderInfo, "ownerFriendlyName", "");
		itemInfo.cloudFolderInfo.ownerUid = getStringValue(cloudFolderInfo, "ownerUid", "");
		itemInfo.cloudFolderInfo.passphraseProtected = getStringValue(cloudFolderInfo, "passphraseProtected", "");
		itemInfo.cloudFolderInfo.type = getStringValue(cloudFolderInfo, "type", "");
	}
	
	itemInfo.hasLinks = getBoolValue(jsonItem, "hasLinks", false);
	itemInfo.isAttachmentsFolder = getBoolValue(jsonItem, "isAttachmentsFolder", false);
	itemInfo.isCompleted = getBoolValue(jsonItem, "isCompleted", false);
	itemInfo.isDeleted = getBoolValue(jsonItem, "isDeleted", false);
	itemInfo.isShared = getBoolValue(jsonItem, "isShared", false);
	
	// The action and user are read only when the lastActionBy object exists, and otherwise keep
	// the ItemInfo's initial values.
	JSONObject lastActionBy = getJsonObjectValue(jsonItem, "lastActionBy", null);
	if (lastActionBy != null)
	{
		itemInfo.lastActionType = getStringValue(lastActionBy, "action", null);
		itemInfo.lastActionUser = getStringValue(lastActionBy, "user", null);
	}
	return itemInfo;
  }
  
  /**
   * Matching is exact and case-sensitive. Any unlisted string, for example "readwrite", falls to
   * ReadOnly.
   */
  private Permission getItemPermission(String stringValue) {
	  Permission permission;
	  switch (stringValue) {
	  case "ReadWrite":
		  permission = ItemInfo.Permission.ReadWrite;
		  break;
		  
	  case "ReadOnly":
		  permission = ItemInfo.Permission.ReadOnly;
		  break;
		  
	  case "PreviewOnly":
		  permission = ItemInfo.Permission.PreviewOnly;
		  break;
		  
	  default:
		  permission = ItemInfo.Permission.ReadOnly;
		  break;
	  }
	return permission;
  }
  
  /**
   * Applies the same mapping as getItemPermission, but to the FolderInfo enum constants.
   */
  private FolderInfo.Permission getFolderPermission(String stringValue) {
	  FolderInfo.Permission permission;
	  switch (stringValue) {
	  case "ReadWrite":
		  permission = FolderInfo.Permission.READ_WRITE;
		  break;
		  
	  case "ReadOnly":
		  permission = FolderInfo.Permission.READ_ONLY;
		  break;
		  
	  case "PreviewOnly":
		  permission = FolderInfo.Permission.PREVIEW_ONLY;
		  break;
		  
	  default:
		  permission = FolderInfo.Permission.READ_ONLY;
		  break;
	  }
	return permission;
  }
  /**
   * Maps public-link access strings with the same case-sensitive rule, also defaulting to
   * read-only.
   */
  private FileAccessMode getLinkAccessMode(String stringValue) {
	  FileAccessMode mode;
	  switch (stringValue) {
	  case "ReadWrite":
		  mode = FileAccessMode.READWRITE;
		  break;
		  
	  case "ReadOnly":
		  mode = FileAccessMode.READONLY;
		  break;
		  
	  case "PreviewOnly":
		  mode = FileAccessMode.PREVIEWONLY;
		  break;
		  
	  default:
		  mode = FileAccessMode.READONLY;
		  break;
	  }
	return mode;
}
  
  /**
   * Fills invitation rules only when invitePermissions exists. A null actionsAllowedJson or a
   * missing object leaves actionsAllowed.invitePermissions unassigned.
   */
  private void updateIinvitePermissions(ActionsAllowed actionsAllowed, JSONObject actionsAllowedJson) {
	  JSONObject invitePermissions = getJsonObjectValue(actionsAllowedJson, "invitePermissions", null);
	  if (invitePermissions != null) {
		  actionsAllowed.invitePermissions = new InvitePermissions();
		  String allowedAccess = getStringValue(invitePermissions, "allowedAccess", "ReadOnly");
		  actionsAllowed.invitePermissions.allowedAccess = Permission.lookupKey(allowedAccess);

      JSONObject invitationSettings = getJsonObjectValue(invitePermissions, "invitationSettings", null);
      if (invitationSettings != null) {
        actionsAllowed.invitePermissions.invitationSettings = new InvitationSettings();
        actionsAllowed.invitePermissions.invitationSettings.allowCollaboratorsToReshareContent = getBoolValue(invitationSettings, "allowCollaboratorsToReshareContent", false);
        // Both durations default to 0 and shareMaxValidityDuration defaults to -1 when the
        // settings omit them.
        actionsAllowed.invitePermissions.invitationSettings.inviteLifetime = getLongValue(invitationSettings, "inviteLifetime", (long) 0);
        actionsAllowed.invitePermissions.invitationSettings.allowedFrequentContactsTime = getLongValue(invitationSettings, "allowedFrequentContactsTime", (long) 0);
        actionsAllowed.invitePermissions.invitationSettings.shareMaxValidityDuration = getIntValue(invitationSettings, "shareMaxValidityDuration", -1);
        // Unlike parseVerifyCollaboratorInfo, a missing protectionLevels array only prints the
        // error. The default level below is still read, leaving the array unassigned.
        try {
          JSONArray protectionLevelsArray = invitationSettings.getJSONArray("protectionLevels");
          actionsAllowed.invitePermissions.invitationSettings.protectionLevels = new DefaultProtectionLevels[protectionLevelsArray.length()];
          for (int i = 0; i < protectionLevelsArray.length(); i++) {
            String level = protectionLevelsArray.getString(i);
            actionsAllowed.invitePermissions.invitationSettings.protectionLevels[i] = DefaultProtectionLevels.lookupKey(level);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
        // A missing key counts as publicLink. Comparison ignores case, and an unknown value leaves
        // defaultProtectionLevels unassigned.
        String defaultProtectionLevel = getStringValue(invitationSettings, "defaultProtectionLevels", "publicLink");
        if (defaultProtectionLevel.toLowerCase().equals("publiclink")) {
          actionsAllowed.invitePermissions.invitationSettings.defaultProtectionLevels = DefaultProtectionLevels.PublicLink;
        }
        if (defaultProtectionLevel.toLowerCase().equals("email")) {
          actionsAllowed.invitePermissions.invitationSettings.defaultProtectionLevels = DefaultProtectionLevels.Email;
        }
        if (defaultProtectionLevel.toLowerCase().equals("textmessage")) {
          actionsAllowed.invitePermissions.invitationSettings.defaultProtectionLevels = DefaultProtectionLevels.TextMessage;
        }
      }
    }
  }

  /**
   * Throws JSONException when the text is not a JSON object. Each caller decides whether that
   * becomes an EpicException, a printed trace or a null result.
   */
  public JSONObject toJsonObject(String userRefRes) throws JSONException
  {
    return new JSONObject(userRefRes);
  }

  /**
   * Copies profile data into the session. Names and email default to "", while quota and used size
   * stay null when their containing object or key is missing. All five fields are written together
   * at the end.
   */
  public void fillUserInfo(SessionInfo sessionInfo, JSONObject root)
  {
    String userFirstName = getStringValue(root, "firstName", "");
    String userLastName = getStringValue(root, "lastName", "");
    String userEmail = getStringValue(root, "email", "");

    Long calculatedQuota = null;
    JSONObject calculatedSla = getJsonObjectValue(root, "calculatedSla", null);
    if (calculatedSla != null)
    {
    	// The quota sits inside calculatedSla and the used size inside userStats, so each needs
    	// its parent object first.
    	calculatedQuota = getLongValue(calculatedSla, "calculatedQuota", null);
    }
    
    Long foldersSize = null;
    JSONObject userStats = getJsonObjectValue(root, "userStats", null);
    if (userStats != null)
    {
    	foldersSize = getLongValue(userStats, "foldersSize", null);
    }
    sessionInfo.userFirstName = userFirstName;
    sessionInfo.userLastName = userLastName;
    sessionInfo.userEmail = userEmail;
    sessionInfo.calculatedQuota = calculatedQuota;
    sessionInfo.foldersSize = foldersSize; 
  }

  /**
   * The body is compared with the JSON string literals "true" and "false", quotes included. Any
   * other reply, including extra whitespace, is reported as TOO_MANY.
   */
  public ValidatePassphrase.ValidType validatePasswordRes(String validatePasswordRes) {
    if (validatePasswordRes.equals("\"true\""))
      return ValidatePassphrase.ValidType.VALID;
    else if (validatePasswordRes.equals("\"false\""))
      return ValidatePassphrase.ValidType.NOT_VALID;
    return ValidatePassphrase.ValidType.TOO_MANY;
  }

  /**
   * Plain holder for a user reference and two server clock readings, with no behaviour of its own.
   */
  public static class SessionParams
  {
    public String userRef;
    public Date serverGMTTime;
    public Date serverLocalTime;
  }

  /**
   * Reads the first val value. "1" is the error rc, whose message is taken from the msg attribute
   * that follows it; any other value is returned unchanged. For example, rc 1 followed by msg
   * "busy" raises INTERNAL_ERROR carrying "busy".
   */
  public String parseBackgroundTask(String res) throws EpicException {
    String status = getSubString(res, "<val>(.+?(?=<\\/val>))");
    if (status.toLowerCase().equals("1")) {
      String info = getSubString(res, "<val>1<\\/val><\\/att><att id=\"msg\"><val>(.*)<\\/val>");
      throw new EpicException(EpicErrorCode.INTERNAL_ERROR, info);
    } else {
      return status;
    }
  }

  /**
   * Maps each normalised path to its lastModified string, or to null when the entry's status is
   * not "OK". The key stays present either way, so callers can tell a failed lookup from a path
   * that was never sent. A repeated path keeps the later entry.
   */
  public HashMap<String, String> filesDatesRes(String res) throws EpicException {
    HashMap<String, String> ret = new HashMap<>();
    JSONObject obj;
    try {
      JSONArray resArray = new JSONArray(res);

      for (int i = 0; i < resArray.length(); i++) {
        obj = resArray.getJSONObject(i);
        String path = getCorrectedPath(obj.getString("path"));
        if (obj.getString("status").equals("OK")) {
          ret.put(path, obj.getString("lastModified"));
        } else
          ret.put(path, null);
      }
    } catch (JSONException e) {
      throw new EpicException(EpicErrorCode.MALFORMED_SERVER_RESPONSE, e.getMessage());
    }
    return ret;
  }

  /**
   * Removes every occurrence of the WebDAV prefix, then passes the rest through
   * StringUtils.decodeString.
   */
  private String getCorrectedPath(String path) {
    return StringUtils.decodeString(path.replace("/ServicesPortal/webdav/", ""));
  }

  /**
   * Every key is required, and a missing one throws JSONException to the caller. The editor comes
   * from "modifier" and the size from "getcontentlength".
   */
  public ArrayList<FileVersion> filesVersionsRes(JSONArray versionsJson) throws JSONException {
    ArrayList<FileVersion> ret = new ArrayList<>();
    JSONObject versionJSON;
    for (int i = 0; i < versionsJson.length(); i++) {
      FileVersion fileVersion = new FileVersion();
      versionJSON = versionsJson.getJSONObject(i);
      fileVersion.current = versionJSON.getBoolean("current");
      fileVersion.deleted = versionJSON.getBoolean("deleted");
      fileVersion.fullUrl = versionJSON.getString("fullUrl");
      fileVersion.editor = versionJSON.getString("modifier");
      fileVersion.timeStamp = versionJSON.getString("timestamp");
      fileVersion.fileRelativeTime = versionJSON.getLong("fileRelativeTime");
      fileVersion.snapshotTime = versionJSON.getLong("snapshotTime");
      fileVersion.size = versionJSON.getLong("getcontentlength");

      ret.add(fileVersion);
    }
    return ret;
  }

  public ArrayList<FileVersion> folderVersionsRes(JSONArray versionsJson) throws JSONException {
    ArrayList<FileVersion> ret = new ArrayList<>();
    JSONObject versionJSON;
    for (int i = 0; i < versionsJson.length(); i++) {
      FileVersion folderVersion = new FileVersion();
      versionJSON = versionsJson.getJSONObject(i);
      folderVersion.current = versionJSON.getBoolean("current");
      // Builds the version URL by joining url and path directly, with no separator added.
      folderVersion.fullUrl = versionJSON.getString("url") + versionJSON.getString("path") ;
      folderVersion.timeStamp = versionJSON.getString("calculatedTimestamp");
      // Uses getDateValue's pattern in the default time zone. The result is dereferenced
      // immediately, so calculatedTimestamp must be parseable.
      folderVersion.fileRelativeTime= Parser.getDateValue(versionJSON, "calculatedTimestamp", null).getTime();
      folderVersion.isFolder = true;
      ret.add(folderVersion);
    }
    return ret;
  }

  public ArrayList<PublicLinkData> publicLinksRes(JSONArray linksJsonArray) throws JSONException {
    ArrayList<PublicLinkData> ret = new ArrayList<>();
    JSONObject linkJSON;
    for (int i = 0; i < linksJsonArray.length(); i++) {
    	PublicLinkData publicLinkData = new PublicLinkData();
      linkJSON = linksJsonArray.getJSONObject(i);
      // accessMode is required. Every other field is optional, with "" or false as its default.
      publicLinkData.accessMode = getLinkAccessMode(linkJSON.getString("accessMode"));
      // A missing or unparseable createDate falls back to the moment of parsing.
      publicLinkData.creationDate = Parser.getDateValue(linkJSON, "createDate", new Date(System.currentTimeMillis()));
      publicLinkData.expiration = Parser.getStringValue(linkJSON, "expiration", "");
      publicLinkData.href = Parser.getStringValue(linkJSON, "href", "");
      publicLinkData.id = Parser.getStringValue(linkJSON, "id", "");
      publicLinkData.isFolder = Parser.getBoolValue(linkJSON, "isDirectory", false);
      publicLinkData.key = Parser.getStringValue(linkJSON, "key", "");
      publicLinkData.protectionLevel = Parser.getStringValue(linkJSON, "protectionLevel", "");
      publicLinkData.link = Parser.getStringValue(linkJSON, "publicLink", "");
      publicLinkData.resourceName = Parser.getStringValue(linkJSON, "resourceName", "");
      ret.add(publicLinkData);
    }
    return ret;  
  }

  /**
   * Returns true for "ok" in the first val value, ignoring case. A name clash raises
   * FILE_WITH_THE_SAME_NAME_EXIST, and any other value returns false.
   */
  public Boolean parseCreateFolderRes(String res) throws EpicException {
    String status = getSubString(res, "<val>(.+?(?=<\\/val>))");
    if (status.toLowerCase().equals("ok"))
      return true;
    else if (status.toLowerCase().equals("filewiththesamenameexist"))
        throw new EpicException(EpicErrorCode.FILE_WITH_THE_SAME_NAME_EXIST, "Another item with the same name already exists");
    return false;
  }

  /**
   * An unreadable body raises MALFORMED_SERVER_RESPONSE. After that, field errors are only
   * printed, so a partly filled task can be returned, tagged with the given server.
   */
  public FileManagerBackgroundTask parseFileManagerBackgroundTask(String server, String res) throws EpicException {
    JSONObject backgroundTaskJSONObject = null;
    try {
      backgroundTaskJSONObject = new JSONObject(res);
    } catch (JSONException e) {
      throw new EpicException(EpicErrorCode.MALFORMED_SERVER_RESPONSE);
    }
    FileManagerBackgroundTask backgroundTaskStatus = new FileManagerBackgroundTask();

    try {
      backgroundTaskStatus.setServer(server);
      backgroundTaskStatus.setId(backgroundTaskJSONObject.getInt("id"));
      backgroundTaskStatus.setName(backgroundTaskJSONObject.getString("name"));
      backgroundTaskStatus.setStatus(TaskRunningStatus.toEnum(backgroundTaskJSONObject.getString("status")));
      backgroundTaskStatus.setPercentage(backgroundTaskJSONObject.getInt("percentage"));
      backgroundTaskStatus.setProgressMessage(backgroundTaskJSONObject.getString("progstring"));
      backgroundTaskStatus.setFilesProcessed(backgroundTaskJSONObject.getInt("filesProcessed"));
      // fileInProgress is optional and is set only when present.
      if (backgroundTaskJSONObject.has("fileInProgress"))
        backgroundTaskStatus.setFileInProgress(backgroundTaskJSONObject.getString("fileInProgress"));
      // cursor is required. If it is missing, getJSONObject throws, the catch below is reached and
      // setCursor is skipped, so the task keeps its initial cursor.
      JSONObject cursor = backgroundTaskJSONObject.getJSONObject("cursor");
      ResourceActionCursor resourceCursor = new ResourceActionCursor();
      if (cursor != null) {
        JSONObject src = getJsonObjectValue(cursor, "srcResource", null);
        // Source and destination resources reuse the folder-item parser, so they get the same
        // defaults as listing entries.
        if (src != null)
          resourceCursor.setSrcResource(parseResourceInfo(src));
        JSONObject dst = getJsonObjectValue(cursor, "destResource", null);
        if (dst != null)
          resourceCursor.setDestResource(parseResourceInfo(dst));
        // Counts and totals are kept as text, each defaulting to "".
        resourceCursor.bytesCount = getStringValue(cursor, "bytesCount", "");
        resourceCursor.filesCount = getStringValue(cursor, "filesCount", "");
        resourceCursor.newSuggestedName = getStringValue(cursor, "newSuggestedName", "");
        resourceCursor.newSuggestedNameDate = getStringValue(cursor, "newSuggestedNameDate", "");
        resourceCursor.totalBytes = getStringValue(cursor, "totalBytes", "");
        resourceCursor.totalFiles = getStringValue(cursor, "totalFiles", "");
        resourceCursor.upperLevelUrl = getStringValue(cursor, "upperLevelUrl", "");
      }
      backgroundTaskStatus.setCursor(resourceCursor);

    } catch (JSONException e) {
      e.printStackTrace();
    }
    return backgroundTaskStatus;
  }

}
