// Stand-in for the file server, written from the app's requests: the state it keeps on disk and
// the paths the app sends, resolved to that state.
package com.melterio.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * The data folder: users/NAME/{user,devices,cloudFolders}.properties; users/NAME/files holds the
 * cloud folders and users/NAME/backups the backups; deleted items go to users/NAME/trash/PATH and
 * overwritten files to users/NAME/versions/PATH/TIME; links/ and shares/ hold one properties file
 * per public link and per shared item; groups.properties is the directory's groups.
 */
final class Store {
    static final String WEBDAV = "/ServicesPortal/webdav/";
    static final String SHARED_WITH_ME = "Shared With Me";
    static final String USERS = "Users";
    static final String BACKUPS = "backups";
    static final String VERSIONS = "PreviousVersions";
    static final String PASSPHRASE_REQUIRED = "PassphraseRequire";
    static final String USER_PASSWORD_REQUIRED = "UserPasswordRequired";

    final File mRoot;

    Store(File root) {
        mRoot = root;
    }

    /** What one signed-in device may open: the cloud folders it unlocked and the users' passwords it gave. */
    static final class Session {
        final String user;
        final Set<String> unlocked = new HashSet<>();
        final Set<String> usersOpened = new HashSet<>();
        final Map<String, Integer> wrongPassphrases = new HashMap<>();
        long lastUse = System.currentTimeMillis();

        Session(String user) {
            this.user = user;
        }
    }

    /**
     * Where a path leads: a container of the root, or an item in an owner's storage path such as
     * "files/My Files/a.txt" (its live copy, its copy in the trash, or a copy kept as a version).
     */
    static final class Place {
        String href;
        String name;
        String container;
        String owner;
        String storagePath;
        File file;
        boolean deleted;
        boolean readOnly;
        /** Shared for viewing in the web portal only (also read-only). */
        boolean previewOnly;
        Long versionTime;
        String error;

        boolean exists() {
            return container != null || (file != null && file.exists());
        }

        /** The cloud or backup folder the item is in, such as "files/My Files"; null for a container. */
        String top() {
            String[] parts = storagePath == null ? new String[0] : storagePath.split("/");
            return parts.length > 1 ? parts[0] + "/" + parts[1] : null;
        }

        /** The path the session's user sees for an item of its own. */
        static String virtualPath(String storagePath) {
            return storagePath.startsWith("files/") ? storagePath.substring("files/".length()) : storagePath;
        }

        boolean isFolder() {
            return container != null || file.isDirectory();
        }
    }

    static String date(long time) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(time));
    }

    static String join(List<String> segments, int from) {
        StringBuilder out = new StringBuilder();
        for (int i = from; i < segments.size(); i++) {
            out.append(out.length() > 0 ? "/" : "").append(segments.get(i));
        }
        return out.toString();
    }

    static List<String> segments(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    static String href(List<String> segments) {
        StringBuilder out = new StringBuilder();
        for (String segment : segments) {
            out.append(out.length() > 0 ? "/" : "").append(Wire.encode(segment));
        }
        return out.toString();
    }

    // ---- properties files

    static Properties load(File file) {
        Properties properties = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return properties;
    }

    static void save(File file, Properties properties) {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized int nextId() {
        File file = new File(mRoot, "server.properties");
        Properties properties = load(file);
        int id = Integer.parseInt(properties.getProperty("nextId", "100"));
        properties.setProperty("nextId", String.valueOf(id + 1));
        save(file, properties);
        return id;
    }

    // ---- users and the directory

    File userDir(String user) {
        return new File(new File(mRoot, "users"), user);
    }

    Properties profile(String user) {
        return user == null || user.contains("/") || user.startsWith(".") ? null
                : userDir(user).isDirectory() ? load(new File(userDir(user), "user.properties")) : null;
    }

    List<String> userNames() {
        String[] names = new File(mRoot, "users").list();
        List<String> list = names == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(names));
        java.util.Collections.sort(list);
        return list;
    }

    String friendlyName(String user) {
        Properties profile = profile(user);
        return profile.getProperty("firstName") + " " + profile.getProperty("lastName");
    }

    boolean isAdmin(String user) {
        return profile(user).getProperty("role").endsWith("Admin");
    }

    Properties groups() {
        return load(new File(mRoot, "groups.properties"));
    }

    Properties cloudFolders(String user) {
        return load(new File(userDir(user), "cloudFolders.properties"));
    }

    /** The uid of a cloud or backup folder such as "files/My Files", given on first use. */
    String cloudUid(String owner, String top) {
        Properties folders = cloudFolders(owner);
        if (folders.getProperty(top + ".uid") == null) {
            folders.setProperty(top + ".uid", String.valueOf(nextId()));
            save(new File(userDir(owner), "cloudFolders.properties"), folders);
        }
        return folders.getProperty(top + ".uid");
    }

    /** The owner and folder of a uid, as {owner, top}; null for none. */
    String[] cloudFolderOf(String uid) {
        for (String user : userNames()) {
            for (Map.Entry<Object, Object> entry : cloudFolders(user).entrySet()) {
                String key = (String) entry.getKey();
                if (key.endsWith(".uid") && entry.getValue().equals(uid)) {
                    return new String[]{user, key.substring(0, key.length() - ".uid".length())};
                }
            }
        }
        return null;
    }

    File file(String owner, String storagePath) {
        return new File(userDir(owner), storagePath);
    }

    File trash(String owner, String storagePath) {
        return new File(new File(userDir(owner), "trash"), storagePath);
    }

    File versions(String owner, String storagePath) {
        return new File(new File(userDir(owner), "versions"), storagePath);
    }

    // ---- paths

    /**
     * Resolves a decoded path, such as "My Files/docs" or "Users/bob/My Files", for the session's
     * user; null when it leads nowhere. A place behind a passphrase or another user's password
     * carries the error the app answers with a prompt.
     */
    Place resolve(Session session, String path) {
        List<String> segments = segments(path);
        Place place = new Place();
        place.href = href(segments);
        place.name = segments.isEmpty() ? "" : segments.get(segments.size() - 1);
        place.owner = session.user;
        if (segments.isEmpty()) {
            place.container = "Root";
            return place;
        }
        String first = segments.get(0);
        if (first.equals(BACKUPS)) {
            return item(session, place, "backups/" + join(segments, 1));
        }
        if (first.equals(SHARED_WITH_ME)) {
            if (segments.size() == 1) {
                place.container = "SharedContainer";
                return place;
            }
            Properties share = sharedWith(session.user, segments.get(1));
            if (share == null) {
                return null;
            }
            place.owner = share.getProperty("owner");
            place.readOnly = !"ReadWrite".equals(accessOf(share, session.user));
            place.previewOnly = "PreviewOnly".equals(accessOf(share, session.user));
            return item(session, place, share.getProperty("path") + (segments.size() > 2 ? "/" + join(segments, 2) : ""));
        }
        if (first.equals(USERS) && isAdmin(session.user)) {
            if (segments.size() == 1) {
                place.container = "UsersContainer";
                return place;
            }
            place.owner = segments.get(1);
            if (profile(place.owner) == null) {
                return null;
            }
            if (!session.usersOpened.contains(place.owner)) {
                place.error = USER_PASSWORD_REQUIRED;
            }
            if (segments.size() == 2) {
                place.container = "UsersFoldersContainer";
                return place;
            }
            return item(session, place, "files/" + join(segments, 2));
        }
        if (segments.size() >= 3 && segments.get(1).equals(VERSIONS)) {
            try {
                place.versionTime = Long.parseLong(segments.get(2));
            } catch (NumberFormatException e) {
                return null;
            }
            place.readOnly = true;
            segments.remove(2);
            segments.remove(1);
        }
        return item(session, place, "files/" + join(segments, 0));
    }

    private Place item(Session session, Place place, String storagePath) {
        place.storagePath = storagePath.endsWith("/") ? storagePath.substring(0, storagePath.length() - 1) : storagePath;
        File live = file(place.owner, place.storagePath);
        if (place.versionTime != null) {
            place.file = versionAt(place.owner, place.storagePath, place.versionTime);
        } else if (!live.exists() && trash(place.owner, place.storagePath).exists()) {
            place.file = trash(place.owner, place.storagePath);
            place.deleted = true;
        } else {
            place.file = live;
        }
        String top = place.top();
        if (place.error == null && top != null && cloudFolders(place.owner).getProperty(top + ".passphrase") != null
                && !session.unlocked.contains(place.owner + "/" + top)) {
            place.error = PASSPHRASE_REQUIRED;
        }
        return place;
    }

    /**
     * The content a path had at a time: the first copy kept after that time, else the live file
     * when it is older; folders are the live ones.
     */
    File versionAt(String owner, String storagePath, long time) {
        File live = file(owner, storagePath);
        if (live.isDirectory()) {
            return live;
        }
        String[] kept = versions(owner, storagePath).list();
        long best = Long.MAX_VALUE;
        for (String stamp : kept == null ? new String[0] : kept) {
            long keptTime = Long.parseLong(stamp);
            if (keptTime >= time && keptTime < best) {
                best = keptTime;
            }
        }
        if (best != Long.MAX_VALUE) {
            return new File(versions(owner, storagePath), String.valueOf(best));
        }
        return live.exists() && live.lastModified() <= time ? live : null;
    }

    /**
     * What a place in a version held at its time, copied to the scratch folder (which keeps only
     * the latest such copy): a folder with its items as they were then, those made later left out.
     */
    File versionCopy(Session session, Place place) throws IOException {
        File scratch = new File(mRoot, "scratch");
        remove(scratch);
        File copy = new File(scratch, place.name);
        copyVersion(session, place, copy);
        return copy;
    }

    private void copyVersion(Session session, Place place, File to) throws IOException {
        if (!place.file.isDirectory()) {
            copy(place.file, to);
            return;
        }
        to.mkdirs();
        for (String name : children(place, false).keySet()) {
            Place child = child(session, place, name);
            if (child.exists()) {
                copyVersion(session, child, new File(to, name));
            }
        }
    }

    /** The names in a folder; with deleted, also the deleted ones that have no live namesake. */
    Map<String, Boolean> children(Place folder, boolean deleted) {
        Map<String, Boolean> names = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (folder.versionTime != null || !folder.deleted) {
            String[] live = file(folder.owner, folder.storagePath).list();
            for (String name : live == null ? new String[0] : live) {
                names.put(name, false);
            }
        }
        String[] trashed = trash(folder.owner, folder.storagePath).list();
        if ((deleted || folder.deleted) && folder.versionTime == null && trashed != null) {
            for (String name : trashed) {
                if (!names.containsKey(name)) {
                    names.put(name, true);
                }
            }
        }
        return names;
    }

    Place child(Session session, Place folder, String name) {
        return resolve(session, Wire.decode(folder.href) + "/" + name);
    }

    // ---- changes

    /** Keeps a copy of the current content of a file before it is replaced, under the time of the change. */
    void keepVersion(String owner, String storagePath) throws IOException {
        File live = file(owner, storagePath);
        if (live.isFile()) {
            File kept = new File(versions(owner, storagePath), String.valueOf(System.currentTimeMillis()));
            while (kept.exists()) {
                kept = new File(kept.getParentFile(), String.valueOf(Long.parseLong(kept.getName()) + 1));
            }
            kept.getParentFile().mkdirs();
            Files.copy(live.toPath(), kept.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (String name : from.list()) {
                copy(new File(from, name), new File(to, name));
            }
        } else {
            to.getParentFile().mkdirs();
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    static void remove(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            remove(child);
        }
        file.delete();
    }

    /** Moves a file or folder, merging a folder into a deleted namesake already there. */
    static void move(File from, File to) throws IOException {
        if (to.isDirectory() && from.isDirectory()) {
            for (String name : from.list()) {
                move(new File(from, name), new File(to, name));
            }
            from.delete();
        } else {
            remove(to);
            to.getParentFile().mkdirs();
            Files.move(from.toPath(), to.toPath());
        }
    }

    long folderSize(File file) {
        File[] children = file.listFiles();
        long size = file.isFile() ? file.length() : 0;
        for (File child : children == null ? new File[0] : children) {
            size += folderSize(child);
        }
        return size;
    }

    // ---- public links and shares

    List<Properties> records(String kind) {
        List<Properties> records = new ArrayList<>();
        File[] files = new File(mRoot, kind).listFiles();
        for (File file : files == null ? new File[0] : files) {
            Properties record = load(file);
            record.setProperty("file", file.getPath());
            records.add(record);
        }
        return records;
    }

    void saveRecord(Properties record) {
        Properties copy = new Properties();
        copy.putAll(record);
        copy.remove("file");
        save(new File(record.getProperty("file")), copy);
    }

    List<Properties> links(String owner, String storagePath) {
        List<Properties> links = new ArrayList<>();
        for (Properties link : records("links")) {
            if (link.getProperty("owner").equals(owner) && (storagePath == null || link.getProperty("path").equals(storagePath)) && !expired(link)) {
                links.add(link);
            }
        }
        return links;
    }

    /** A link past its expiration day is gone: not listed, not changed, not followed. */
    static boolean expired(Properties link) {
        String expiration = link.getProperty("expiration", "");
        return !expiration.isEmpty() && expiration.compareTo(new SimpleDateFormat("yyyy-MM-dd").format(new Date())) < 0;
    }

    Properties shares(String owner, String storagePath) {
        for (Properties shares : records("shares")) {
            if (shares.getProperty("owner").equals(owner) && shares.getProperty("path").equals(storagePath)) {
                return shares;
            }
        }
        return null;
    }

    /** The numbers of the shares a record holds, share.N.*. */
    static Set<Integer> shareNumbers(Properties shares) {
        Set<Integer> numbers = new TreeSet<>();
        for (String key : shares.stringPropertyNames()) {
            if (key.startsWith("share.")) {
                numbers.add(Integer.parseInt(key.split("\\.")[1]));
            }
        }
        return numbers;
    }

    /** The access a user has through one of a record's shares, directly, by email or by group; null for none. */
    String accessOf(Properties shares, String user) {
        Properties profile = profile(user);
        for (int n : shareNumbers(shares)) {
            String prefix = "share." + n + ".";
            String name = shares.getProperty(prefix + "name", "");
            String type = shares.getProperty(prefix + "type");
            boolean member = type.equals("localGroup") && Arrays.asList(groups().getProperty(name, "").split(",")).contains(user);
            if (name.equals(user) || member || shares.getProperty(prefix + "email", "").equalsIgnoreCase(profile.getProperty("email"))) {
                return shares.getProperty(prefix + "accessMode");
            }
        }
        return null;
    }

    /** The item another user shares with this one under the given name; null for none. */
    Properties sharedWith(String user, String name) {
        for (Properties shares : sharedWith(user)) {
            if (segments(shares.getProperty("path")).get(segments(shares.getProperty("path")).size() - 1).equals(name)) {
                return shares;
            }
        }
        return null;
    }

    List<Properties> sharedWith(String user) {
        List<Properties> shared = new ArrayList<>();
        for (Properties shares : records("shares")) {
            if (!shares.getProperty("owner").equals(user) && accessOf(shares, user) != null
                    && file(shares.getProperty("owner"), shares.getProperty("path")).exists()) {
                shared.add(shares);
            }
        }
        return shared;
    }
}
