// Stand-in for the file server, written from the app's requests: the commands the app posts to
// /ServicesPortal/api (the XML of its Formatter) and the answers its Parser reads.
package com.melterio.standin;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import static com.melterio.standin.Wire.array;
import static com.melterio.standin.Wire.list;
import static com.melterio.standin.Wire.map;
import static com.melterio.standin.Wire.obj;
import static com.melterio.standin.Wire.text;

/**
 * Runs one command of a signed-in session against the Store. Copy, move and delete run as
 * background tasks whose progress the app polls.
 */
final class Commands {
    static final String NOT_FOUND = "Resource does not exist";
    static final String NO_PERMISSION = "Permission denied";
    private static final int MAX_WRONG_PASSPHRASES = 5;

    private final Store mStore;
    private final String mBaseUrl;
    private final Map<Integer, Map<String, Object>> mTasks = new ConcurrentHashMap<>();
    private final List<String> mInvitations = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final SecureRandom mRandom = new SecureRandom();

    Commands(Store store, String baseUrl) {
        mStore = store;
        mBaseUrl = baseUrl;
    }

    /** An answer: its status and either JSON or XML text. */
    static final class Answer {
        final int status;
        final String body;
        final boolean json;

        Answer(int status, String body, boolean json) {
            this.status = status;
            this.body = body;
            this.json = json;
        }
    }

    static Answer json(int status, Object value) {
        return new Answer(status, Wire.json(value), true);
    }

    static Answer xml(int status, String body) {
        return new Answer(status, body, false);
    }

    static Answer error(String message) {
        return xml(500, Wire.xmlError(message));
    }

    String randomKey() {
        return new java.math.BigInteger(80, mRandom).toString(32);
    }

    /** The decoded path of a webdav address such as "/ServicesPortal/webdav/My%20Files". */
    static String path(Object address) {
        String text = text(address);
        int start = text.indexOf("/ServicesPortal/webdav");
        return Wire.decode(start >= 0 ? text.substring(start + "/ServicesPortal/webdav".length()) : text);
    }

    Answer run(Store.Session session, String ref, Map<String, Object> command) throws IOException {
        Object param = command.get("param");
        Map<String, Object> params = map(param);
        switch (text(command.get("name"))) {
            case "fetchResources":
                return fetchResources(session, params);
            case "get-multi":
                return sessionParams(session);
            case "updateMobileInfo":
                return xml(200, Wire.xmlValue("ok"));
            case "makeCollection":
                return makeCollection(session, params);
            case "copyResources":
            case "moveResources":
            case "deleteResources":
                return startTask(session, text(command.get("name")), params);
            case "getTaskStatus":
                Map<String, Object> task = mTasks.get(Integer.parseInt(text(param)));
                return task == null ? error(NOT_FOUND) : json(200, task);
            case "restoreResources":
                return restore(session, params);
            case "listVersions":
                return versions(session, path(param));
            case "listSnapshots":
                return snapshots(session, path(param));
            case "createShare":
                return createLink(session, params);
            case "listPublicShares":
                return links(session, path(param));
            case "updateShare":
            case "deleteShare":
                return changeLink(session, params, text(command.get("name")).equals("deleteShare"));
            case "getLastModifiedOfFiles":
                return filesDates(session, list(param));
            case "searchCollaborationMembers":
                return searchDirectory(session, params);
            case "preVerifySingleShare":
                return verifyInvitee(map(params.get("invitee")));
            case "shareResource":
                return share(session, params);
            case "listShares":
                return shares(session, path(param));
            case "resend":
                return resend(session, params);
            case "validatePassword":
                return validatePassphrase(session, ref.replace("/cloudFolders/", ""), text(param));
            default:
                return error("Unknown command");
        }
    }

    // ---- folders

    private Answer fetchResources(Store.Session session, Map<String, Object> params) {
        String path = path(params.get("root"));
        Store.Place folder = mStore.resolve(session, path);
        if (folder != null && Store.PASSPHRASE_REQUIRED.equals(folder.error)
                && text(params.get("passphrase")).equals(mStore.cloudFolders(folder.owner).getProperty(folder.top() + ".passphrase"))) {
            session.unlocked.add(folder.owner + "/" + folder.top());
            folder = mStore.resolve(session, path);
        }
        if (folder != null && Store.USER_PASSWORD_REQUIRED.equals(folder.error)
                && text(params.get("userPassword")).equals(mStore.profile(folder.owner).getProperty("password"))) {
            session.usersOpened.add(folder.owner);
            folder = mStore.resolve(session, path);
        }
        if (folder == null || !folder.exists() || !folder.isFolder()) {
            return json(404, obj("errorType", "ResourceNotFound"));
        }
        if (folder.error != null) {
            return json(403, obj("errorType", folder.error));
        }
        boolean deleted = "true".equals(text(params.get("includeDeleted")));
        List<Map<String, Object>> items = new ArrayList<>();
        if (params.get("searchCriteria") != null) {
            search(session, folder, text(params.get("searchCriteria")).toLowerCase(), items);
        } else {
            for (Store.Place child : listing(session, folder, deleted)) {
                items.add(item(session, child));
            }
        }
        Map<String, Object> sort = map(list(params.get("sort")).isEmpty() ? null : list(params.get("sort")).get(0));
        Collections.sort(items, order(text(sort.get("field")), !"false".equals(text(sort.get("ascending")))));

        int start = number(params.get("start"), 0);
        int end = Math.min(items.size(), start + number(params.get("limit"), items.size()));
        List<Map<String, Object>> page = new ArrayList<>(items.subList(Math.min(start, end), end));
        Map<String, Object> root = obj("name", folder.name, "href", Store.WEBDAV + folder.href, "isDeleted", folder.deleted,
                "permission", permission(folder), "actionsAllowed", actions(session, folder));
        return json(200, obj("hasMore", end < items.size(), "root", root, "items", page));
    }

    private static int number(Object value, int otherwise) {
        try {
            return Integer.parseInt(text(value));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /** Folders first, then by the field the app sorts on. */
    private static Comparator<Map<String, Object>> order(final String field, final boolean ascending) {
        return new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                int folders = Boolean.compare((Boolean) b.get("isFolder"), (Boolean) a.get("isFolder"));
                if (folders != 0) {
                    return folders;
                }
                int result;
                if (field.equals("size")) {
                    result = Long.compare(size(a), size(b));
                } else if (field.equals("lastmodified")) {
                    result = String.valueOf(a.get(field)).compareTo(String.valueOf(b.get(field)));
                } else {
                    result = String.CASE_INSENSITIVE_ORDER.compare((String) a.get("name"), (String) b.get("name"));
                }
                return ascending ? result : -result;
            }
        };
    }

    private static long size(Map<String, Object> item) {
        return item.containsKey("size") ? (Long) item.get("size") : 0;
    }

    private List<String> cloudFolders(String user) {
        String[] names = mStore.file(user, "files").list();
        List<String> list = new ArrayList<>();
        Collections.addAll(list, names == null ? new String[0] : names);
        return list;
    }

    /** What a folder or container holds. */
    List<Store.Place> listing(Store.Session session, Store.Place folder, boolean deleted) {
        List<String> names = new ArrayList<>();
        if ("Root".equals(folder.container)) {
            names.addAll(cloudFolders(session.user));
            names.add(Store.SHARED_WITH_ME);
            if (mStore.isAdmin(session.user)) {
                names.add(Store.USERS);
            }
        } else if ("SharedContainer".equals(folder.container)) {
            for (Properties shares : mStore.sharedWith(session.user)) {
                List<String> segments = Store.segments(shares.getProperty("path"));
                names.add(segments.get(segments.size() - 1));
            }
        } else if ("UsersContainer".equals(folder.container)) {
            names.addAll(mStore.userNames());
            names.remove(session.user);
        } else if ("UsersFoldersContainer".equals(folder.container)) {
            names.addAll(cloudFolders(folder.owner));
        } else {
            names.addAll(mStore.children(folder, deleted).keySet());
        }
        List<Store.Place> places = new ArrayList<>();
        for (String name : names) {
            Store.Place child = mStore.child(session, folder, name);
            if (child != null && child.exists()) {
                places.add(child);
            }
        }
        return places;
    }

    private void search(Store.Session session, Store.Place folder, String query, List<Map<String, Object>> found) {
        for (Store.Place child : listing(session, folder, false)) {
            if (child.name.toLowerCase().contains(query)) {
                found.add(item(session, child));
            }
            if (child.isFolder() && child.error == null && child.container == null) {
                search(session, child, query, found);
            }
        }
    }

    static String permission(Store.Place place) {
        return place.previewOnly ? "PreviewOnly" : place.container == null && !place.readOnly ? "ReadWrite" : "ReadOnly";
    }

    private boolean isOwn(Store.Session session, Store.Place place) {
        return place.container == null && place.owner.equals(session.user) && place.versionTime == null && !place.deleted;
    }

    Map<String, Object> actions(Store.Session session, Store.Place place) {
        boolean item = place.container == null;
        boolean writable = item && !place.readOnly && !place.deleted;
        boolean top = item && Store.segments(place.storagePath).size() <= 2;
        boolean own = isOwn(session, place);
        boolean folder = place.exists() && place.isFolder();
        Map<String, Object> actions = obj("_delete", writable && !top, "copy", item && !place.deleted, "move", writable && !top,
                "createFile", writable && folder, "createFolder", writable && folder, "createPublicLink", own,
                "manageSharing", own && place.storagePath.startsWith("files/"), "download", item && !folder,
                "versioning", (own || place.deleted && place.owner.equals(session.user)) && place.storagePath.startsWith("files/"), "allowShowDeleted", item && folder && place.versionTime == null,
                "undelete", place.deleted, "previewStatus", obj("preview", item && !folder));
        if (own) {
            actions.put("invitePermissions", obj("allowedAccess", "ReadWrite", "invitationSettings", obj(
                    "allowCollaboratorsToReshareContent", true, "inviteLifetime", 30, "allowedFrequentContactsTime", 30,
                    "shareMaxValidityDuration", 90, "protectionLevels", array("publicLink", "email"), "defaultProtectionLevels", "publicLink")));
        }
        return actions;
    }

    /** One item of a listing, as the app's Parser reads it. */
    Map<String, Object> item(Store.Session session, Store.Place place) {
        boolean folder = place.isFolder();
        Map<String, Object> item = obj("name", place.name, "href", Store.WEBDAV + place.href, "isFolder", folder,
                "isDeleted", place.deleted, "permission", permission(place), "actionsAllowed", actions(session, place));
        if (place.container != null) {
            item.put("scope", place.container);
            return item;
        }
        boolean backup = place.storagePath.startsWith("backups");
        item.put("scope", backup ? "Backup" : "Personal");
        item.put("lastmodified", Store.date(place.file.lastModified()));
        if (!folder) {
            item.put("size", place.file.length());
            if (place.name.lastIndexOf('.') > 0) {
                item.put("extension", place.name.substring(place.name.lastIndexOf('.') + 1));
            }
        }
        String top = place.top();
        Properties shares = mStore.shares(place.owner, place.storagePath);
        boolean shared = shares != null && !Store.shareNumbers(shares).isEmpty();
        item.put("hasLinks", !mStore.links(place.owner, place.storagePath).isEmpty());
        item.put("isShared", shared);
        item.put("lastActionBy", obj("action", "Modify", "user", mStore.friendlyName(place.owner)));
        item.put("cloudFolderInfo", obj("uid", Long.parseLong(mStore.cloudUid(place.owner, top)), "name", top.substring(top.indexOf('/') + 1),
                "ownerUid", mStore.profile(place.owner).getProperty("uid"), "ownerFriendlyName", mStore.friendlyName(place.owner),
                "passphraseProtected", String.valueOf(mStore.cloudFolders(place.owner).getProperty(top + ".passphrase") != null),
                "type", backup ? "Backup" : "Personal", "isShared", String.valueOf(shared), "groupUid", ""));
        return item;
    }

    private Answer makeCollection(Store.Session session, Map<String, Object> params) {
        String name = text(params.get("name"));
        Store.Place parent = mStore.resolve(session, path(params.get("parentPath")));
        if (parent == null || !parent.exists() || parent.error != null || parent.container != null) {
            return error(NOT_FOUND);
        }
        if (parent.readOnly || parent.deleted || name.isEmpty() || name.contains("/")) {
            return error(NO_PERMISSION);
        }
        Store.Place folder = mStore.child(session, parent, name);
        if (folder.exists() && !folder.deleted) {
            return xml(409, Wire.xmlValue("FileWithTheSameNameExist"));
        }
        mStore.file(folder.owner, folder.storagePath).mkdirs();
        return xml(200, Wire.xmlValue("ok"));
    }

    // ---- background tasks: copy, move (and rename) and delete

    private Answer startTask(final Store.Session session, final String name, Map<String, Object> params) {
        final int id = mStore.nextId();
        final Map<String, Object> task = new ConcurrentHashMap<>(obj("id", id, "name", name, "status", "running",
                "percentage", 0, "progstring", "", "filesProcessed", 0, "cursor", obj()));
        mTasks.put(id, task);
        final List<Object> urls = list(params.get("urls"));
        final Map<String, Object> cursor = map(params.get("startFrom"));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runTask(session, name, urls, cursor, task);
            }
        }, "task-" + id);
        thread.setDaemon(true);
        thread.start();
        return xml(200, Wire.xmlValue("/standin/bgTasks/" + id));
    }

    /**
     * Handles each source in turn. A name taken at the destination stops the task with a
     * "Conflict" and a cursor; the app sends the request again with that cursor and a handler
     * (Rename, Override or Skip), for that item or, with a resolution list, for all.
     */
    private void runTask(Store.Session session, String name, List<Object> urls, Map<String, Object> cursor, Map<String, Object> task) {
        String resumeAt = cursor.isEmpty() ? null : path(map(cursor.get("srcResource")).get("href"));
        List<Object> resolutions = list(cursor.get("fileMoveConflictResolutaion"));
        String handler = resolutions.isEmpty() ? text(cursor.get("skipHandler")) : text(map(resolutions.get(0)).get("handler"));
        int processed = 0;
        Map<String, Object> last = obj();
        for (int i = 0; i < urls.size(); i++) {
            String source = path(map(urls.get(i)).get("src"));
            String destination = path(map(urls.get(i)).get("dest"));
            if (resumeAt != null && !Store.segments(source).equals(Store.segments(resumeAt))) {
                continue;
            }
            String useHandler = resumeAt != null || !resolutions.isEmpty() ? handler : "";
            resumeAt = null;
            synchronized (mStore) {
                try {
                    String failure = name.equals("deleteResources") ? delete(session, source, last)
                            : copyOrMove(session, source, destination, name.equals("moveResources"), useHandler, last);
                    if (failure != null) {
                        last.put("filesCount", String.valueOf(processed));
                        last.put("totalFiles", String.valueOf(urls.size()));
                        task.put("cursor", last);
                        task.put("progstring", failure);
                        task.put("status", "failed");
                        return;
                    }
                } catch (IOException e) {
                    task.put("progstring", e.toString());
                    task.put("status", "failed");
                    return;
                }
                processed++;
                task.put("filesProcessed", processed);
                task.put("percentage", processed * 100 / urls.size());
                task.put("fileInProgress", Store.segments(source).isEmpty() ? "" : Store.segments(source).get(Store.segments(source).size() - 1));
            }
        }
        last.put("filesCount", String.valueOf(processed));
        task.put("cursor", last);
        task.put("status", "completed");
    }

    private String delete(Store.Session session, String source, Map<String, Object> last) throws IOException {
        Store.Place place = mStore.resolve(session, source);
        if (place == null || !place.exists() || place.container != null || place.error != null) {
            return NOT_FOUND;
        }
        if (place.readOnly || Store.segments(place.storagePath).size() <= 2) {
            return NO_PERMISSION;
        }
        last.put("srcResource", item(session, place));
        if (place.deleted) {
            Store.remove(place.file);
        } else {
            Store.move(place.file, mStore.trash(place.owner, place.storagePath));
        }
        return null;
    }

    private String copyOrMove(Store.Session session, String source, String destination, boolean move, String handler,
                              Map<String, Object> last) throws IOException {
        Store.Place from = mStore.resolve(session, source);
        List<String> parentSegments = Store.segments(destination);
        String name = parentSegments.isEmpty() ? "" : parentSegments.remove(parentSegments.size() - 1);
        Store.Place parent = mStore.resolve(session, Store.join(parentSegments, 0));
        if (from == null || !from.exists() || from.container != null || from.error != null
                || parent == null || !parent.exists() || parent.error != null) {
            return NOT_FOUND;
        }
        if (parent.container != null || parent.readOnly || parent.deleted || name.isEmpty()
                || (move && (from.readOnly || Store.segments(from.storagePath).size() <= 2))) {
            return NO_PERMISSION;
        }
        Store.Place to = mStore.child(session, parent, name);
        File fromFile = from.versionTime != null ? mStore.versionCopy(session, from) : from.file;
        if ((to.storagePath + "/").startsWith(from.storagePath + "/") && to.owner.equals(from.owner) && !to.storagePath.equals(from.storagePath)) {
            return "A folder cannot go into itself";
        }
        if (to.exists() && !to.deleted) {
            if (move && to.storagePath.equals(from.storagePath) && to.owner.equals(from.owner)) {
                return null;
            }
            String suggested = freeName(session, parent, name);
            if (handler.isEmpty()) {
                last.put("srcResource", item(session, from));
                last.put("destResource", item(session, to));
                last.put("newSuggestedName", suggested);
                last.put("upperLevelUrl", Store.WEBDAV + parent.href);
                return "Conflict";
            } else if (handler.equals("Skip")) {
                return null;
            } else if (handler.equals("Rename")) {
                to = mStore.child(session, parent, suggested);
            } else if (to.isFolder()) {
                Store.move(to.file, mStore.trash(to.owner, to.storagePath));
            } else {
                mStore.keepVersion(to.owner, to.storagePath);
            }
        }
        last.put("srcResource", item(session, from));
        File target = mStore.file(to.owner, to.storagePath);
        if (move) {
            Store.move(fromFile, target);
        } else {
            Store.copy(fromFile, target);
        }
        last.put("destResource", item(session, mStore.child(session, parent, target.getName())));
        return null;
    }

    /** "name (1).ext", "name (2).ext", ... the first that is free in the folder. */
    private String freeName(Store.Session session, Store.Place parent, String name) {
        int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        for (int n = 1; ; n++) {
            String candidate = name.substring(0, dot) + " (" + n + ")" + name.substring(dot);
            Store.Place place = mStore.child(session, parent, candidate);
            if (!place.exists() || place.deleted) {
                return candidate;
            }
        }
    }

    private Answer restore(Store.Session session, Map<String, Object> params) throws IOException {
        for (Object pair : list(params.get("urls"))) {
            Store.Place place = mStore.resolve(session, path(map(pair).get("src")));
            if (place == null || !place.deleted || place.readOnly) {
                return error(NOT_FOUND);
            }
            Store.move(place.file, mStore.file(place.owner, place.storagePath));
        }
        return xml(200, Wire.xmlValue("ok"));
    }

    // ---- versions

    private Answer versions(Store.Session session, String path) {
        Store.Place file = mStore.resolve(session, path);
        if (file == null || !file.exists() || file.error != null || file.container != null) {
            return error(NOT_FOUND);
        }
        String modifier = mStore.friendlyName(file.owner);
        List<Object> versions = array(obj("current", true, "deleted", file.deleted, "fullUrl", Store.WEBDAV + file.href,
                "modifier", modifier, "timestamp", Store.date(file.file.lastModified()), "fileRelativeTime", file.file.lastModified(),
                "snapshotTime", file.file.lastModified(), "getcontentlength", file.file.length()));
        String[] kept = mStore.versions(file.owner, file.storagePath).list();
        if (isOwn(session, file) || file.deleted) {
            for (String stamp : kept == null ? new String[0] : kept) {
                File version = new File(mStore.versions(file.owner, file.storagePath), stamp);
                versions.add(obj("current", false, "deleted", false, "fullUrl", Store.WEBDAV + versionHref(file, stamp),
                        "modifier", modifier, "timestamp", Store.date(version.lastModified()), "fileRelativeTime", version.lastModified(),
                        "snapshotTime", Long.parseLong(stamp), "getcontentlength", version.length()));
            }
        }
        return json(200, versions);
    }

    /** "My Files/docs/a.txt" at a time T is "My Files/PreviousVersions/T/docs/a.txt". */
    private static String versionHref(Store.Place place, String stamp) {
        List<String> segments = Store.segments(Store.Place.virtualPath(place.storagePath));
        segments.add(1, stamp);
        segments.add(1, Store.VERSIONS);
        return Store.href(segments);
    }

    private Answer snapshots(Store.Session session, String path) {
        Store.Place folder = mStore.resolve(session, path);
        if (folder == null || !folder.exists() || folder.error != null || !isOwn(session, folder) || !folder.storagePath.startsWith("files/")) {
            return error(NOT_FOUND);
        }
        TreeSet<String> stamps = new TreeSet<>();
        collectStamps(mStore.versions(folder.owner, folder.storagePath), stamps);
        List<Object> snapshots = array(obj("current", true, "url", "/ServicesPortal/webdav", "path", "/" + folder.href,
                "calculatedTimestamp", Store.date(System.currentTimeMillis())));
        for (String stamp : stamps) {
            String versionHref = versionHref(folder, stamp);
            int split = versionHref.indexOf(Store.VERSIONS) + Store.VERSIONS.length() + 1 + stamp.length();
            snapshots.add(obj("current", false, "url", Store.WEBDAV + versionHref.substring(0, split),
                    "path", versionHref.substring(split), "calculatedTimestamp", Store.date(Long.parseLong(stamp))));
        }
        return json(200, snapshots);
    }

    private static void collectStamps(File folder, TreeSet<String> stamps) {
        File[] children = folder.listFiles();
        for (File child : children == null ? new File[0] : children) {
            if (child.isDirectory()) {
                collectStamps(child, stamps);
            } else {
                stamps.add(child.getName());
            }
        }
    }

    // ---- public links

    private Answer createLink(Store.Session session, Map<String, Object> params) {
        Store.Place place = mStore.resolve(session, path(params.get("url")));
        if (place == null || !place.exists() || place.error != null || place.deleted) {
            return error(NOT_FOUND);
        }
        if (!isOwn(session, place)) {
            return error("You do not have permission to manage the public links");
        }
        Map<String, Object> share = map(params.get("share"));
        Properties link = new Properties();
        link.setProperty("file", new File(new File(mStore.mRoot, "links"), randomKey() + ".properties").getPath());
        link.setProperty("key", new File(link.getProperty("file")).getName().replace(".properties", ""));
        link.setProperty("id", String.valueOf(mStore.nextId()));
        link.setProperty("owner", place.owner);
        link.setProperty("path", place.storagePath);
        link.setProperty("accessMode", text(share.get("accessMode")));
        link.setProperty("expiration", text(share.get("expiration")));
        link.setProperty("createDate", Store.date(System.currentTimeMillis()));
        link.setProperty("isDirectory", String.valueOf(place.isFolder()));
        mStore.saveRecord(link);
        return json(200, linkJson(link));
    }

    private Map<String, Object> linkJson(Properties link) {
        String path = link.getProperty("path");
        boolean folder = Boolean.parseBoolean(link.getProperty("isDirectory"));
        Map<String, Object> json = obj("id", link.getProperty("id"), "key", link.getProperty("key"),
                "href", Store.WEBDAV + Store.href(Store.segments(Store.Place.virtualPath(path))),
                "accessMode", link.getProperty("accessMode"), "createDate", link.getProperty("createDate"),
                "isDirectory", folder, "protectionLevel", "publicLink",
                "publicLink", mBaseUrl + "/ServicesPortal/public/" + link.getProperty("key") + (folder ? "" : "?dl=1"),
                "resourceName", path.substring(path.lastIndexOf('/') + 1));
        if (!link.getProperty("expiration", "").isEmpty()) {
            json.put("expiration", link.getProperty("expiration"));
        }
        return json;
    }

    private Answer links(Store.Session session, String path) {
        Store.Place place = mStore.resolve(session, path);
        if (place == null || !place.exists() || place.container != null) {
            return error(NOT_FOUND);
        }
        List<Object> links = array();
        for (Properties link : mStore.links(place.owner, place.storagePath)) {
            links.add(linkJson(link));
        }
        return json(200, links);
    }

    private Answer changeLink(Store.Session session, Map<String, Object> params, boolean remove) {
        for (Properties link : mStore.links(session.user, null)) {
            if (link.getProperty("id").equals(text(params.get("id")))) {
                if (remove) {
                    new File(link.getProperty("file")).delete();
                } else {
                    link.setProperty("accessMode", text(params.get("accessMode")));
                    link.setProperty("expiration", text(params.get("expiration")));
                    mStore.saveRecord(link);
                }
                return json(200, linkJson(link));
            }
        }
        return error(NOT_FOUND);
    }

    /** The address a public link leads to: the item's place in the portal, with dl= for a file. */
    String linkLocation(String key) {
        for (Properties link : mStore.records("links")) {
            if (link.getProperty("key").equals(key) && !Store.expired(link)) {
                String href = Store.href(Store.segments(Store.Place.virtualPath(link.getProperty("path"))));
                return mBaseUrl + "/ServicesPortal/" + href + (Boolean.parseBoolean(link.getProperty("isDirectory")) ? "" : "?dl=1");
            }
        }
        return null;
    }

    // ---- sessions, dates and passphrases

    private Answer sessionParams(Store.Session session) {
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        long now = System.currentTimeMillis();
        return json(200, array(
                obj("username", session.user, "userRef", "/users/" + session.user, "role", mStore.profile(session.user).getProperty("role")),
                obj("GMTTime", gmt.format(new Date(now)), "localTime", Store.date(now)),
                obj("invitationSettings", obj("inviteLifetime", 30, "shareMaxValidityDuration", 90))));
    }

    /** The account at /users/NAME: names, email, quota and the space its files take. */
    Map<String, Object> user(String user) {
        Properties profile = mStore.profile(user);
        return obj("name", user, "firstName", profile.getProperty("firstName"), "lastName", profile.getProperty("lastName"),
                "email", profile.getProperty("email"), "role", profile.getProperty("role"),
                "calculatedSla", obj("calculatedQuota", Long.parseLong(profile.getProperty("quota"))),
                "userStats", obj("foldersSize", mStore.folderSize(mStore.file(user, "files"))));
    }

    /** Each path comes back as it was sent, with its date. */
    private Answer filesDates(Store.Session session, List<Object> files) {
        List<Object> dates = array();
        for (Object file : files) {
            String path = text(map(file).get("path"));
            Store.Place place = mStore.resolve(session, path(path));
            boolean found = place != null && place.exists() && place.error == null && !place.isFolder();
            dates.add(obj("path", path, "status", found ? "OK" : "NotFound",
                    "lastModified", found ? Store.date(place.file.lastModified()) : ""));
        }
        return json(200, dates);
    }

    private Answer validatePassphrase(Store.Session session, String uid, String passphrase) {
        String[] folder = mStore.cloudFolderOf(uid);
        if (folder == null) {
            return error(NOT_FOUND);
        }
        String key = folder[0] + "/" + folder[1];
        Integer wrong = session.wrongPassphrases.get(key);
        if (wrong != null && wrong >= MAX_WRONG_PASSPHRASES) {
            return json(200, "locked");
        }
        if (passphrase.equals(mStore.cloudFolders(folder[0]).getProperty(folder[1] + ".passphrase"))) {
            session.unlocked.add(key);
            session.wrongPassphrases.remove(key);
            return json(200, "true");
        }
        session.wrongPassphrases.put(key, wrong == null ? 1 : wrong + 1);
        return json(200, "false");
    }

    // ---- collaboration: the directory, shares and invitations

    Map<String, Object> collaborator(String user) {
        Properties profile = mStore.profile(user);
        return obj("type", "localUser", "frequentlyUsed", false, "uid", Integer.parseInt(profile.getProperty("uid")), "name", user,
                "email", profile.getProperty("email"), "firstName", profile.getProperty("firstName"), "lastName", profile.getProperty("lastName"));
    }

    private Answer searchDirectory(Store.Session session, Map<String, Object> params) {
        String term = text(params.get("searchTerm")).toLowerCase();
        int limit = number(params.get("countLimit"), 20);
        List<Object> found = array();
        if (text(params.get("searchType")).equals("users")) {
            for (String user : mStore.userNames()) {
                Map<String, Object> member = collaborator(user);
                String words = (user + " " + member.get("firstName") + " " + member.get("lastName") + " " + member.get("email")).toLowerCase();
                if (!user.equals(session.user) && words.contains(term)) {
                    found.add(member);
                }
            }
        } else {
            Properties groups = mStore.groups();
            for (String group : new TreeSet<>(groups.stringPropertyNames())) {
                if (group.toLowerCase().contains(term)) {
                    found.add(obj("type", "localGroup", "frequentlyUsed", false, "uid", 9000 + Math.abs(group.hashCode() % 1000), "name", group));
                }
            }
        }
        return json(200, obj("hasMore", found.size() > limit, "objects", found.subList(0, Math.min(limit, found.size()))));
    }

    private Answer verifyInvitee(Map<String, Object> invitee) {
        String type = text(invitee.get("type"));
        String name = text(invitee.get("name"));
        boolean known = type.equals("localUser") ? mStore.profile(name) != null
                : type.equals("localGroup") ? mStore.groups().getProperty(name) != null
                : text(invitee.get("email")).matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
        return known ? json(200, obj("maxPermission", "ReadWrite", "protectionLevels", array("publicLink", "email"),
                "defaultProtectionLevels", type.equals("external") ? "email" : "publicLink"))
                : json(200, obj("maxPermission", "None"));
    }

    private Store.Place ownItem(Store.Session session, String path) {
        Store.Place place = mStore.resolve(session, path);
        return place != null && place.exists() && isOwn(session, place) && place.storagePath.startsWith("files/") ? place : null;
    }

    private Answer shares(Store.Session session, String path) {
        Store.Place place = ownItem(session, path);
        if (place == null) {
            return error(NOT_FOUND);
        }
        Properties record = mStore.shares(place.owner, place.storagePath);
        List<Object> shares = array();
        for (int n : record == null ? Collections.<Integer>emptySet() : Store.shareNumbers(record)) {
            shares.add(shareJson(record, n));
        }
        Properties flags = record == null ? new Properties() : record;
        return json(200, obj("owner", collaborator(place.owner), "shares", shares,
                "shouldSync", Boolean.parseBoolean(flags.getProperty("shouldSync")), "teamProject", Boolean.parseBoolean(flags.getProperty("teamProject")),
                "allowReshare", Boolean.parseBoolean(flags.getProperty("allowReshare")), "showAllowReshare", true,
                "canModifyShouldSync", false, "canModifySyncWinNtAcl", false, "canModifyTeamProject", false,
                "enableSyncWinNtExtendedAttributes", false));
    }

    private Map<String, Object> shareJson(Properties record, int n) {
        String prefix = "share." + n + ".";
        String path = record.getProperty("path");
        Map<String, Object> invitee = obj("type", record.getProperty(prefix + "type"), "frequentlyUsed", false);
        for (String field : new String[]{"name", "email", "firstName", "lastName", "dn", "domain"}) {
            if (!record.getProperty(prefix + field, "").isEmpty()) {
                invitee.put(field, record.getProperty(prefix + field));
            }
        }
        if (!record.getProperty(prefix + "uid", "").isEmpty()) {
            invitee.put("uid", Integer.parseInt(record.getProperty(prefix + "uid")));
        }
        Map<String, Object> share = obj("id", n, "invitee", invitee, "href", Store.WEBDAV + Store.href(Store.segments(Store.Place.virtualPath(path))),
                "isDirectory", mStore.file(record.getProperty("owner"), path).isDirectory(), "resourceName", path.substring(path.lastIndexOf('/') + 1),
                "accessMode", record.getProperty(prefix + "accessMode"), "canEdit", "ReadWrite".equals(record.getProperty(prefix + "accessMode")),
                "createdBy", collaborator(record.getProperty("owner")), "key", record.getProperty(prefix + "key"),
                "protectionLevel", record.getProperty(prefix + "protectionLevel"), "createDate", record.getProperty(prefix + "createDate"));
        if (!record.getProperty(prefix + "expiration", "").isEmpty()) {
            share.put("expiration", record.getProperty(prefix + "expiration"));
        }
        return share;
    }

    /** Replaces the item's shares with the list sent; shares without an id are new ones. */
    private Answer share(Store.Session session, Map<String, Object> params) {
        String path = path(params.get("url"));
        Store.Place place = ownItem(session, path);
        if (place == null) {
            return error(NOT_FOUND);
        }
        Properties old = mStore.shares(place.owner, place.storagePath);
        Properties record = new Properties();
        record.setProperty("file", old != null ? old.getProperty("file")
                : new File(new File(mStore.mRoot, "shares"), mStore.nextId() + ".properties").getPath());
        record.setProperty("owner", place.owner);
        record.setProperty("path", place.storagePath);
        for (String flag : new String[]{"shouldSync", "teamProject", "allowReshare"}) {
            record.setProperty(flag, String.valueOf("true".equals(text(params.get(flag)))));
        }
        for (Object sent : list(params.get("shares"))) {
            Map<String, Object> share = map(sent);
            int n = number(share.get("id"), 0) > 0 ? number(share.get("id"), 0) : mStore.nextId();
            String prefix = "share." + n + ".";
            Map<String, Object> invitee = map(share.get("invitee"));
            if (number(share.get("id"), 0) <= 0) {
                invite(invitee);
            }
            for (String field : new String[]{"type", "name", "email", "firstName", "lastName", "uid", "dn", "domain"}) {
                record.setProperty(prefix + field, text(invitee.get(field)));
            }
            record.setProperty(prefix + "accessMode", text(share.get("accessMode")).isEmpty() ? "ReadOnly" : text(share.get("accessMode")));
            record.setProperty(prefix + "protectionLevel", text(share.get("protectionLevel")).isEmpty() ? "publicLink" : text(share.get("protectionLevel")));
            record.setProperty(prefix + "expiration", text(share.get("expiration")));
            record.setProperty(prefix + "key", old != null && old.getProperty(prefix + "key") != null ? old.getProperty(prefix + "key") : randomKey());
            record.setProperty(prefix + "createDate", old != null && old.getProperty(prefix + "createDate") != null
                    ? old.getProperty(prefix + "createDate") : Store.date(System.currentTimeMillis()));
        }
        mStore.saveRecord(record);
        return shares(session, path);
    }

    private Answer resend(Store.Session session, Map<String, Object> share) {
        for (Properties record : mStore.records("shares")) {
            if (record.getProperty("owner").equals(session.user) && record.getProperty("share." + text(share.get("id")) + ".type") != null) {
                invite(map(share.get("invitee")));
                return json(200, "ok");
            }
        }
        return error(NOT_FOUND);
    }

    /** "Sends" an invitation: the invitee's email (a group's name) goes to the list of invitations sent. */
    private void invite(Map<String, Object> invitee) {
        mInvitations.add(text(invitee.get("email")).isEmpty() ? text(invitee.get("name")) : text(invitee.get("email")));
    }

    List<String> invitations() {
        return new ArrayList<>(mInvitations);
    }
}
