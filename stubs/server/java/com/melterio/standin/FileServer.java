// Stand-in for the file server the app signs in to, written from the app's requests (its
// ServerCommands, SessionCommands, ServerFolderFetcher, Formatter and Parser). It is no part of the
// app: tests start it in-process, and the README starts it on its own.
package com.melterio.standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * HTTPS on 127.0.0.1 with a self-signed key made in the data folder on first start, one request
 * per connection; header names are written as given, since the app looks up "Set-Cookie" by its
 * exact name. Sign-in is attach (user and password give a device secret) then login (the device
 * secret gives a session cookie); a missing or expired cookie is sent to the login page with a 302.
 */
public final class FileServer {
    private static final long SESSION_IDLE_MILLIS = 30 * 60 * 1000L;
    private static final char[] KEY_PASSWORD = "standin".toCharArray();
    private static final String API = "/ServicesPortal/api";
    private static final String PUBLIC = "/ServicesPortal/public/";
    private static final String UPLOAD = "/ServicesPortal/upload/folders/";
    private static final String ACTIVATE = "/ServicesPortal/activate";
    private static final String LOGIN_PAGE = "/ServicesPortal/login.html";

    private final Store mStore;
    private SSLServerSocket mSocket;
    private final Commands mCommands;
    private final Map<String, Store.Session> mSessions = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private final Set<Socket> mConnections = ConcurrentHashMap.newKeySet();
    private volatile int mLinkSpeed;
    /** Activation codes the web sign-in page gave, each to its user, until a device attaches with it. */
    private final Map<String, String> mActivations = new HashMap<>();
    private volatile boolean mWebSignIn;

    private FileServer(File data, int port) throws Exception {
        mStore = new Store(data);
        seedIfEmpty();
        listen(port);
        mCommands = new Commands(mStore, "https://" + address());
    }

    private void listen(int port) throws Exception {
        final SSLServerSocket socket = (SSLServerSocket) sslContext(mStore.mRoot).getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        mSocket = socket;
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                accept(socket);
            }
        }, "file-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts on the port (0 for any free one) with its state in the data folder, seeding an empty one. */
    public static FileServer start(int port, File dataFolder) throws Exception {
        FileServer server = new FileServer(dataFolder, port);
        Properties seed = server.seed();
        System.out.println("File server stand-in on https://" + server.address() + " (data in " + dataFolder + ")");
        System.out.println("Sign in to " + server.address() + " as " + seed.getProperty("user") + ", password " + seed.getProperty("password"));
        System.out.println("Passphrase of the Vault folder: " + seed.getProperty("vaultPassphrase") + "; password of "
                + seed.getProperty("otherUser") + " (for Users/" + seed.getProperty("otherUser") + "): " + seed.getProperty("otherUserPassword"));
        return server;
    }

    /** Port and data folder from the arguments, or the standin.port and standin.data properties; standin.webSignIn=true for web sign-in. */
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("standin.port", "8443"));
        start(port, new File(args.length > 1 ? args[1] : System.getProperty("standin.data", "target/server-data")))
                .setWebSignIn(Boolean.getBoolean("standin.webSignIn"));
        Thread.currentThread().join();
    }

    /** Whether the public info says the server signs in on the web (hasWebSSO), so the app signs in through the activation page. */
    public void setWebSignIn(boolean webSignIn) {
        mWebSignIn = webSignIn;
    }

    public String address() {
        return "127.0.0.1:" + mSocket.getLocalPort();
    }

    /** The seeded secrets: user, password, vaultPassphrase, otherUser, otherUserPassword. */
    public Properties seed() {
        return Store.load(new File(mStore.mRoot, "seed.properties"));
    }

    public String userName() {
        return seed().getProperty("user");
    }

    public String password() {
        return seed().getProperty("password");
    }

    /** Where a user's item lives, such as ("alice", "files/My Files/Notes.txt"): for seeding and checks. */
    public File file(String user, String storagePath) {
        return mStore.file(user, storagePath);
    }

    /** The invitations sent so far, oldest first: each invitee's email, or a group's name. */
    public java.util.List<String> invitations() {
        return mCommands.invitations();
    }

    /** Where a user's deleted item lies until it is restored. */
    public File trash(String user, String storagePath) {
        return mStore.trash(user, storagePath);
    }

    /** Puts a file into a user's folders, such as put("alice", "My Files/a.txt", bytes): for tests to seed. */
    public void put(String user, String path, byte[] content) throws IOException {
        File file = mStore.file(user, "files/" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    /** The content of a user's file, such as read("alice", "My Files/a.txt"); null for none: for tests to check. */
    public byte[] read(String user, String path) throws IOException {
        File file = mStore.file(user, "files/" + path);
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    /** Shares an owner's item, such as "My Files/Team", with a user at an access mode (ReadWrite, ReadOnly or PreviewOnly). */
    public void share(String owner, String path, String user, String accessMode) {
        synchronized (mStore) {
            Properties share = new Properties();
            share.setProperty("file", new File(new File(mStore.mRoot, "shares"), mStore.nextId() + ".properties").getPath());
            share.setProperty("owner", owner);
            share.setProperty("path", "files/" + path);
            int n = mStore.nextId();
            share.setProperty("share." + n + ".type", "localUser");
            share.setProperty("share." + n + ".name", user);
            share.setProperty("share." + n + ".email", user + "@example.com");
            share.setProperty("share." + n + ".accessMode", accessMode);
            share.setProperty("share." + n + ".protectionLevel", "publicLink");
            share.setProperty("share." + n + ".key", secret());
            share.setProperty("share." + n + ".createDate", Store.date(System.currentTimeMillis()));
            mStore.saveRecord(share);
        }
    }

    /** The self-signed certificate the app is asked to accept. */
    public java.security.cert.Certificate certificate() throws Exception {
        return keyStore(mStore.mRoot).getCertificate("server");
    }

    /** Stops listening and drops the open connections, as when the network goes. */
    public void stop() throws IOException {
        mSocket.close();
        for (Socket connection : mConnections) {
            connection.close();
        }
    }

    /** After {@link #stop()}: listens on the same port again, keeping the signed-in sessions, as when the network comes back. */
    public void restart() throws Exception {
        listen(mSocket.getLocalPort());
    }

    /** How many bytes a second reach the server from the app (0, the start value, for no limit): a slow network. */
    public void setLinkSpeed(int bytesPerSecond) {
        mLinkSpeed = bytesPerSecond;
    }

    private static SSLContext sslContext(File data) throws Exception {
        File keystore = new File(data, "server.p12");
        if (!keystore.exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                    "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "3650", "-storetype", "PKCS12",
                    "-keystore", keystore.getPath(), "-storepass", new String(KEY_PASSWORD), "-keypass", new String(KEY_PASSWORD))
                    .redirectErrorStream(true).start();
            String output = new String(Wire.readAll(keytool.getInputStream()), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore(data), KEY_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private static KeyStore keyStore(File data) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(data, "server.p12"))) {
            store.load(in, KEY_PASSWORD);
        }
        return store;
    }

    // ---- requests

    /** An answer on its way: status, type and body (a file for downloads). */
    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final File file;

        Reply(int status, String type, byte[] body, File file) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.file = file;
        }

        static Reply of(Commands.Answer answer) {
            return new Reply(answer.status, answer.json ? "application/json" : "text/xml", answer.body.getBytes(StandardCharsets.UTF_8), null);
        }

        static Reply xml(int status, String body) {
            return of(Commands.xml(status, body));
        }
    }

    /** One request: method, decoded path, headers by lower-case name, body; and the reply's extra headers. */
    private static final class Request {
        String method;
        URI uri;
        final Map<String, String> headers = new HashMap<>();
        byte[] body;
        final Map<String, String> replyHeaders = new LinkedHashMap<>();
    }

    private void accept(SSLServerSocket server) {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                Thread connection = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, "file-server-connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                // closed by stop(), or a failed handshake
            }
        }
    }

    private void serve(Socket socket) {
        mConnections.add(socket);
        try (Socket connection = socket) {
            connection.setSoTimeout(60000);
            InputStream in = new BufferedInputStream(connection.getInputStream());
            Request request = new Request();
            String[] requestLine = readLine(in).split(" ");
            if (requestLine.length < 2) {
                return;
            }
            request.method = requestLine[0];
            request.uri = new URI(requestLine[1]);
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                int colon = header.indexOf(':');
                request.headers.put(header.substring(0, Math.max(colon, 0)).trim().toLowerCase(), header.substring(colon + 1).trim());
            }
            // Only Content-Length sets the body size here. A request sent with chunked transfer
            // coding, which HTTP/1.1 servers are required to accept, therefore gets its body left
            // unread and is routed as if it had an empty body.
            int length = Integer.parseInt(request.headers.containsKey("content-length") ? request.headers.get("content-length") : "0");
            request.body = new byte[length];
            for (int read = 0; read < length; ) {
                int linkSpeed = mLinkSpeed;
                int count = in.read(request.body, read, linkSpeed > 0 ? Math.min(length - read, linkSpeed / 10) : length - read);
                if (count < 0) {
                    return;
                }
                read += count;
                if (linkSpeed > 0) {
                    Thread.sleep(100);
                }
            }
            Reply reply;
            try {
                synchronized (mStore) {
                    reply = route(request);
                }
            } catch (Exception e) {
                e.printStackTrace();
                reply = Reply.xml(500, Wire.xmlError(e.toString()));
            }
            StringBuilder head = new StringBuilder("HTTP/1.1 " + reply.status + " Status\r\n");
            for (Map.Entry<String, String> header : request.replyHeaders.entrySet()) {
                head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            head.append("Content-Type: ").append(reply.type).append("\r\nContent-Length: ")
                    .append(reply.file != null ? reply.file.length() : reply.body.length).append("\r\nConnection: close\r\n\r\n");
            OutputStream out = connection.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            if (reply.file != null) {
                Files.copy(reply.file.toPath(), out);
            } else {
                out.write(reply.body);
            }
            out.flush();
        } catch (Exception e) {
            // the client went away, or sent what is no HTTP request
        } finally {
            mConnections.remove(socket);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    private Reply route(Request request) throws Exception {
        String method = request.method;
        String path = request.uri.getPath();
        byte[] body = request.body;
        if (path.equals(PUBLIC + "publicInfo")) {
            return Reply.of(Commands.json(200, Wire.obj("name", "Stand-in file server", "version", "6.0", "hasWebSSO", mWebSignIn)));
        } else if (path.startsWith(PUBLIC) && method.equals("POST")) {
            return attach(path.substring(PUBLIC.length()), Wire.map(Wire.map(Wire.readXml(body)).get("param")));
        } else if (path.startsWith(PUBLIC)) {
            String location = mCommands.linkLocation(path.substring(PUBLIC.length()));
            if (location == null) {
                return Reply.xml(404, Wire.xmlError(Commands.NOT_FOUND));
            }
            request.replyHeaders.put("Location", location);
            return Reply.xml(303, Wire.xmlValue(location));
        } else if (path.equals(API + "/login")) {
            return login(request, new String(body, StandardCharsets.UTF_8));
        } else if (path.equals(ACTIVATE)) {
            return activate(request);
        } else if (path.equals(LOGIN_PAGE)) {
            return loginPage();
        }

        Store.Session session = session(request);
        if (session == null) {
            request.replyHeaders.put("Location", "/ServicesPortal/login.html");
            return Reply.xml(302, Wire.xmlError("Session expired"));
        }
        if (path.startsWith(API + "/users/") && method.equals("GET")) {
            String user = path.substring((API + "/users/").length());
            if ((!user.equals(session.user) && !mStore.isAdmin(session.user)) || mStore.profile(user) == null) {
                return Reply.xml(404, Wire.xmlError(Commands.NOT_FOUND));
            }
            return Reply.of(Commands.json(200, mCommands.user(user)));
        } else if (path.equals(API) || path.startsWith(API + "/")) {
            return Reply.of(mCommands.run(session, path.substring(API.length()), Wire.map(Wire.readXml(body))));
        } else if (path.startsWith(Store.WEBDAV) && method.equals("PUT")) {
            return createFile(session, path.substring(Store.WEBDAV.length()));
        } else if (path.startsWith(Store.WEBDAV)) {
            Store.Place file = mStore.resolve(session, path.substring(Store.WEBDAV.length()));
            if (file == null || !file.exists() || file.isFolder()) {
                return Reply.xml(404, Wire.xmlError(Commands.NOT_FOUND));
            } else if (file.error != null) {
                return Reply.xml(403, Wire.xmlError(file.error));
            }
            return new Reply(200, "application/octet-stream", null, file.file);
        } else if (path.startsWith(UPLOAD) && method.equals("POST")) {
            return upload(session, path.substring(UPLOAD.length()), request.headers.get("content-type"), body);
        }
        return Reply.xml(404, Wire.xmlError(Commands.NOT_FOUND));
    }

    // ---- signing in

    private String secret() {
        String letters = "abcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder secret = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            secret.append(letters.charAt(mRandom.nextInt(letters.length())));
        }
        return secret.toString();
    }

    /** A user and password (or an activation code from the web sign-in page) give this device a secret for its logins. */
    private Reply attach(String account, Map<String, Object> params) {
        boolean byCode = account.isEmpty();
        String user = account.startsWith("users/") ? account.substring("users/".length())
                : byCode ? mActivations.remove(Wire.text(params.get("ssoActivationCode"))) : null;
        Properties profile = mStore.profile(user);
        if (profile == null || (!byCode && !profile.getProperty("password").equals(Wire.text(params.get("password"))))) {
            return Reply.xml(403, Wire.xmlError("Invalid username or password"));
        }
        String deviceId = String.valueOf(mStore.nextId());
        String sharedSecret = secret() + secret();
        File devicesFile = new File(mStore.userDir(user), "devices.properties");
        Properties devices = Store.load(devicesFile);
        devices.setProperty(deviceId, sharedSecret);
        Store.save(devicesFile, devices);
        return Reply.xml(200, "<obj class=\"AttachedMobileDeviceReturnValue\"><att id=\"deviceUID\"><val>" + deviceId
                + "</val></att><att id=\"sharedSecret\"><val>" + sharedSecret + "</val></att></obj>");
    }

    /** The device id and secret give a session cookie. */
    private Reply login(Request request, String form) throws IOException {
        Map<String, String> fields = form(form);
        String deviceId = fields.containsKey("j_username") ? fields.get("j_username").replaceFirst("^device\\\\", "") : "";
        for (String user : mStore.userNames()) {
            String secret = Store.load(new File(mStore.userDir(user), "devices.properties")).getProperty(deviceId);
            if (secret != null && secret.equals(fields.get("j_password"))) {
                String cookie = secret() + secret() + secret();
                mSessions.put(cookie, new Store.Session(user));
                request.replyHeaders.put("Set-Cookie", "JSESSIONID=" + cookie + "; Path=/; Secure; HttpOnly");
                return Reply.xml(200, Wire.xmlValue("login succeed"));
            }
        }
        return Reply.xml(403, Wire.xmlError("Invalid credentials"));
    }

    private static Map<String, String> form(String form) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String field : form == null ? new String[0] : form.split("&")) {
            int equals = field.indexOf('=');
            if (equals > 0) {
                fields.put(field.substring(0, equals), URLDecoder.decode(field.substring(equals + 1), "UTF-8"));
            }
        }
        return fields;
    }

    /**
     * The web sign-in page the app opens with ?scheme=S: a user name and password form; a right
     * pair sends the browser to S://activate?ActivationCode=CODE, and the app attaches with CODE.
     */
    private Reply activate(Request request) throws IOException {
        Map<String, String> fields = form(request.method.equals("POST") ? new String(request.body, StandardCharsets.UTF_8) : request.uri.getRawQuery());
        String scheme = fields.containsKey("scheme") ? fields.get("scheme") : "";
        String message = "";
        if (request.method.equals("POST")) {
            Properties profile = mStore.profile(fields.get("username"));
            if (profile != null && profile.getProperty("password").equals(fields.get("password")) && scheme.matches("[a-z]+")) {
                String code = secret() + secret();
                mActivations.put(code, fields.get("username"));
                request.replyHeaders.put("Location", scheme + "://activate?ActivationCode=" + code);
                return html(302, "Signed in");
            }
            message = "<p>Invalid username or password</p>";
        }
        return html(200, "<h1>Sign in</h1>" + message + "<form method=\"post\" action=\"" + ACTIVATE + "\">"
                + "<input type=\"hidden\" name=\"scheme\" value=\"" + Wire.xmlEscape(scheme) + "\">"
                + "<p><input name=\"username\" placeholder=\"User name\"></p><p><input name=\"password\" type=\"password\" placeholder=\"Password\"></p>"
                + "<p><button type=\"submit\">Sign in</button></p></form>");
    }

    /** The portal's sign-in page; its forgot-password part (#/forgot-password) names who resets passwords. */
    private Reply loginPage() {
        StringBuilder admins = new StringBuilder();
        for (String user : mStore.userNames()) {
            if (mStore.isAdmin(user)) {
                admins.append(admins.length() > 0 ? ", " : "").append(Wire.xmlEscape(mStore.profile(user).getProperty("email")));
            }
        }
        return html(200, "<h1>Stand-in file server</h1><p>Sign in with the app.</p><h2 id=\"/forgot-password\">Forgot your password?</h2>"
                + "<p>Passwords are reset by an administrator: " + admins + "</p>");
    }

    private static Reply html(int status, String body) {
        return new Reply(status, "text/html; charset=utf-8",
                ("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body>" + body + "</body></html>")
                        .getBytes(StandardCharsets.UTF_8), null);
    }

    private Store.Session session(Request request) {
        String cookies = request.headers.get("cookie");
        Matcher matcher = Pattern.compile("JSESSIONID=([^;\\s]+)").matcher(cookies == null ? "" : cookies);
        Store.Session session = matcher.find() ? mSessions.get(matcher.group(1)) : null;
        if (session != null && System.currentTimeMillis() - session.lastUse > SESSION_IDLE_MILLIS) {
            mSessions.remove(matcher.group(1));
            session = null;
        }
        if (session != null) {
            session.lastUse = System.currentTimeMillis();
        }
        return session;
    }

    // ---- files

    /** Why a folder takes no new item; null when it does. */
    private static String refusal(Store.Place folder) {
        if (folder == null || !folder.exists() || !folder.isFolder()) {
            return Commands.NOT_FOUND;
        }
        return folder.error != null ? folder.error : folder.container != null || folder.readOnly || folder.deleted ? Commands.NO_PERMISSION : null;
    }

    private Reply createFile(Store.Session session, String path) throws IOException {
        java.util.List<String> segments = Store.segments(path);
        String name = segments.isEmpty() ? "" : segments.remove(segments.size() - 1);
        Store.Place folder = mStore.resolve(session, Store.join(segments, 0));
        String refusal = refusal(folder);
        if (refusal != null || name.isEmpty()) {
            return Reply.xml(403, Wire.xmlError(refusal != null ? refusal : Commands.NO_PERMISSION));
        }
        Store.Place file = mStore.child(session, folder, name);
        if (file.exists() && !file.deleted) {
            return Reply.xml(409, Wire.xmlError("FileWithTheSameNameExist"));
        }
        File created = mStore.file(file.owner, file.storagePath);
        created.getParentFile().mkdirs();
        created.createNewFile();
        return Reply.xml(201, Wire.xmlValue("ok"));
    }

    /** A multipart upload: the "name" field names the file, the "file" part is its content; it must fit in the owner's quota. */
    private Reply upload(Store.Session session, String folderPath, String contentType, byte[] body) throws IOException {
        Store.Place folder = mStore.resolve(session, folderPath);
        String refusal = refusal(folder);
        Map<String, byte[]> parts = multipart(body, contentType == null ? "" : contentType);
        String name = parts.containsKey("name") ? new String(parts.get("name"), StandardCharsets.UTF_8) : "";
        if (refusal != null || name.isEmpty() || name.contains("/") || !parts.containsKey("file")) {
            return Reply.xml(200, Wire.xmlError(refusal != null ? refusal : "Malformed upload"));
        }
        Store.Place file = mStore.child(session, folder, name);
        if (file.exists() && file.isFolder() && !file.deleted) {
            return Reply.xml(200, Wire.xmlError("FileWithTheSameNameExist"));
        }
        if (mStore.folderSize(mStore.file(file.owner, "files")) + parts.get("file").length > Long.parseLong(mStore.profile(file.owner).getProperty("quota"))) {
            return Reply.xml(200, Wire.xmlError("Quota exceeded"));
        }
        mStore.keepVersion(file.owner, file.storagePath);
        File target = mStore.file(file.owner, file.storagePath);
        target.getParentFile().mkdirs();
        // Written aside and moved over the old content, so that a reader sees the old or the new file whole.
        File written = File.createTempFile("upload", null, mStore.mRoot);
        Files.write(written.toPath(), parts.get("file"));
        Files.move(written.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return Reply.xml(200, "<obj><att id=\"rc\"><val>0</val></att></obj>");
    }

    private static Map<String, byte[]> multipart(byte[] body, String contentType) {
        Map<String, byte[]> parts = new HashMap<>();
        int boundaryAt = contentType.indexOf("boundary=");
        if (boundaryAt < 0) {
            return parts;
        }
        byte[] delimiter = ("\r\n--" + contentType.substring(boundaryAt + "boundary=".length())).getBytes(StandardCharsets.ISO_8859_1);
        // The body starts with the delimiter without its leading line break.
        int start = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0) - 2;
        while (start >= -2 && start + delimiter.length + 2 <= body.length && body[start + delimiter.length] != '-') {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, Math.max(headersEnd, headersStart));
            if (headersEnd < 0 || next < 0) {
                break;
            }
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8));
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next));
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    // ---- the seeded state

    /** An empty data folder gets three users, two groups, some folders and files, a share and the secrets. */
    private void seedIfEmpty() throws IOException {
        if (new File(mStore.mRoot, "users").exists()) {
            return;
        }
        Properties seed = new Properties();
        seed.setProperty("user", "alice");
        seed.setProperty("password", secret());
        seed.setProperty("vaultPassphrase", secret());
        seed.setProperty("otherUser", "bob");
        seed.setProperty("otherUserPassword", secret());
        addUser("alice", seed.getProperty("password"), "Alice", "Adams", "ReadWriteAdmin");
        addUser("bob", seed.getProperty("otherUserPassword"), "Bob", "Brown", "EndUser");
        addUser("carol", secret(), "Carol", "Clark", "EndUser");
        Properties groups = new Properties();
        groups.setProperty("Design", "alice,bob");
        groups.setProperty("Sales", "carol");
        Store.save(new File(mStore.mRoot, "groups.properties"), groups);

        addFile("alice", "files/My Files/Notes.txt", "Things to do:\n- sort the photos\n- finish the plan\n");
        addFile("alice", "files/My Files/Projects/plan.txt", "The plan, first draft.\n");
        BufferedImage image = new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0x1E3A8A));
        graphics.fillRect(0, 0, 96, 64);
        graphics.setColor(new Color(0xF59E0B));
        graphics.fillOval(30, 14, 36, 36);
        graphics.dispose();
        File photo = mStore.file("alice", "files/My Files/Photos/sunset.png");
        photo.getParentFile().mkdirs();
        ImageIO.write(image, "png", photo);
        addFile("alice", "files/Vault/keys.txt", "The spare key is with Bob.\n");
        Properties aliceFolders = new Properties();
        aliceFolders.setProperty("files/Vault.passphrase", seed.getProperty("vaultPassphrase"));
        Store.save(new File(mStore.userDir("alice"), "cloudFolders.properties"), aliceFolders);
        addFile("bob", "files/My Files/Team/report.txt", "Quarterly report.\n");
        addFile("bob", "files/My Files/todo.txt", "Call Alice.\n");
        mStore.file("carol", "files/My Files").mkdirs();

        share("bob", "My Files/Team", "alice", "ReadOnly");
        Store.save(new File(mStore.mRoot, "seed.properties"), seed);
    }

    private void addUser(String user, String password, String firstName, String lastName, String role) {
        Properties profile = new Properties();
        profile.setProperty("password", password);
        profile.setProperty("firstName", firstName);
        profile.setProperty("lastName", lastName);
        profile.setProperty("email", user + "@example.com");
        profile.setProperty("role", role);
        profile.setProperty("quota", String.valueOf(5L * 1024 * 1024 * 1024));
        profile.setProperty("uid", String.valueOf(mStore.nextId()));
        Store.save(new File(mStore.userDir(user), "user.properties"), profile);
        mStore.file(user, "backups").mkdirs();
    }

    private void addFile(String user, String storagePath, String text) throws IOException {
        File file = mStore.file(user, storagePath);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
