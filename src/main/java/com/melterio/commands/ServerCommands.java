/*
 * Implements the server-side commands: public info, attaching a user, and logging in to obtain a
 * session cookie that becomes a SessionCommands. Each command builds a Command, collects the body
 * in a StringOutputStream and hands body and Response to the parser. Every request goes through
 * executeWithExceptionHandling, which maps executor failures to EpicException. When a 302 points
 * to the login page, it logs in again with the secret and device id kept from login, then retries
 * once.
 */
package com.melterio.commands;

import com.melterio.basic.EpicException;
import com.melterio.basic.Logger;
import com.melterio.commandexecutor.CommandExecutor;
import com.melterio.commandexecutor.CommandExecutorException;
import com.melterio.pluginsInterfaces.FolderFetcher;
import com.melterio.pluginsInterfaces.Server;
import com.melterio.pluginsInterfaces.Session;

public class ServerCommands implements Server {
    final CommandHelper mCommandHelper;
    /**
     * Holds the session from the last successful login; renewal writes the new token into it.
     */
    private SessionCommands mSession;
    /**
     * The device id and shared secret are saved by login so a session can be renewed later without
     * the caller.
     */
    String mDeviceId;
    String mSharedSecret;
    private FolderFetcher mFolderFetcher;

    public ServerCommands(CommandHelper commandHelper) {
        mCommandHelper = commandHelper;
    }

    public void setFolderFetcher(FolderFetcher folderFetcher) { mFolderFetcher = folderFetcher; }

    public FolderFetcher getFolderFetcher() { return mFolderFetcher; }

    /**
     * Sends the login request and returns whatever the parser extracts as the cookie. login treats
     * an empty result as failure.
     */
    private String getCookie(String sharedSecret, String deviceId) throws EpicException {
        CommandExecutor.Command command = new CommandExecutor.Command();

        command.cmdAddrress = "/ServicesPortal/api/login";
        command.cmdParams = mCommandHelper.formatter.loginCmd(sharedSecret, deviceId);
        command.responseBodyStream = new StringOutputStream();

        CommandExecutor.Response cmdRes = executeWithExceptionHandling(command);
        return mCommandHelper.parser.loginRes(command.responseBodyStream.toString(), cmdRes);
    }

    @Override
    public PublicInfoParams getPublicInfo() throws EpicException {
        CommandExecutor.Command command = new CommandExecutor.Command();

        // Unlike the other requests, this one sends no auth key and needs no session, since
        // Command's auth key is left as its empty default.
        command.cmdAddrress = "/ServicesPortal/public/publicInfo?format=jsonext";
        command.cmdParams = new CommandExecutor.Request(CommandExecutor.Format.URLENCODE, null);

        command.responseBodyStream = new StringOutputStream();

        CommandExecutor.Response cmdRes = executeWithExceptionHandling(command);
        PublicInfoParams publicInfoParams = mCommandHelper.parser.publicInfoRes(cmdRes, command.responseBodyStream.toString());
        return publicInfoParams;
    }

    @Override
    public AttachParams attach(String theUserName, String thePassword, String ssoActivationCode, String deviceMac, String deviceType, String devHostname) throws EpicException {
        CommandExecutor.Command command = new CommandExecutor.Command();

        String userNameParam;
        // Maps the user name to a path. For example, "CORP\alice" becomes
        // "domains/CORP/adUsers/alice" and "alice" becomes "users/alice". A null name leaves just
        // "/ServicesPortal/public/".
        if (theUserName == null) {
            userNameParam = "";
        } else if (theUserName.contains("\\")) {
            // The regex "\\\\" matches one literal backslash; the part before it is the domain and
            // the part after it is the user.
            String [] parts = theUserName.split("\\\\");
            String username = parts[1];
            String domainName = parts[0];

            userNameParam = "domains/" + domainName + "/adUsers/" + username;
        } else {
            userNameParam = "users/" + theUserName;
        }
        command.cmdAddrress = "/ServicesPortal/public/" + userNameParam;

        command.cmdParams = mCommandHelper.formatter.attachServerCmd(thePassword, ssoActivationCode, deviceMac, deviceType, devHostname);

        command.responseBodyStream = new StringOutputStream();
        CommandExecutor.Response cmdRes = executeWithExceptionHandling(command);
        AttachParams attachParams = mCommandHelper.parser.attachServerRes(cmdRes, command.responseBodyStream.toString());
        return attachParams;
    }

    @Override
    public Session login(String sharedSecret, String deviceId) throws EpicException {
        mSharedSecret = sharedSecret;
        mDeviceId = deviceId;

        String sessionCookie = getCookie(sharedSecret, deviceId);
        // An empty cookie yields null. Otherwise a new SessionCommands replaces the remembered
        // session and is returned.
        return sessionCookie.length() == 0 ?
                null : (mSession = new SessionCommands(this, sessionCookie, mCommandHelper, mFolderFetcher));
    }

    @Override
    public void setFolderChangeListener(Session.FolderChangeListener folderChangeListener) {
        mFolderFetcher.setFolderChangeListener(folderChangeListener);
    }

    public void renewSession(Session session) throws EpicException {
        // This reuses the credentials stored by login and writes the new cookie into mSession, so
        // login must have succeeded first.
        String sessionCookie = getCookie(mSharedSecret, mDeviceId);
        mSession.setAuthToken(sessionCookie);
    }

    /**
     * Each client error is mapped to the EpicException code of the same name. Only the two SSL
     * cases pass on the detail data. MALFORMED_URL and INTERNAL_ERROR fall to the default and
     * become INTERNAL_ERROR.
     */
    private CommandExecutor.Response execute(CommandExecutor.Command command) throws EpicException {
        try {
            CommandExecutor.Response cmdRes = mCommandHelper.cmdExec.run(command);
            return cmdRes;
        } catch (CommandExecutorException e) {
            switch (e.getErrorCode()) {
                case CONNECTION_TIMEOUT:
                    throw new EpicException(EpicException.EpicErrorCode.CONNECTION_TIMEOUT);
                case NETWORK_ERROR:
                    throw new EpicException(EpicException.EpicErrorCode.NETWORK_ERROR);
                case SSL_ERROR:
                    throw new EpicException(EpicException.EpicErrorCode.SSL_ERROR, e.getErrorData());
                case SSL_INVALID_PUBLIC_KEY:
                    throw new EpicException(EpicException.EpicErrorCode.SSL_INVALID_PUBLIC_KEY, e.getErrorData());
                case UNKNOWN_HOST:
                    throw new EpicException(EpicException.EpicErrorCode.UNKNOWN_HOST);
                case CANCELED:
                    throw new EpicException(EpicException.EpicErrorCode.CANCELED);
                case NETWORK_ON_MAIN_THREAD:
                    throw new EpicException(EpicException.EpicErrorCode.NETWORK_ON_MAIN_THREAD);
                default:
                    throw new EpicException(EpicException.EpicErrorCode.INTERNAL_ERROR);
            }
        }
    }

    public CommandExecutor.Response executeWithExceptionHandling(CommandExecutor.Command command) throws EpicException {
        CommandExecutor.Response cmdRes = execute(command);
        // A 302 whose target is not the login page is returned to the caller unchanged.
        if (cmdRes.status() == 302) {
            Logger.log(Logger.DEBUG, "session", "redirectLocation: " + command.redirectLocation);
            // A redirect to the login page means the session expired: renew it and retry once
            if (command.redirectLocation.contains("login.html")) {
                renewSession(mSession);

                // The retry sends the same Command object, so it gets the renewed token, and the
                // old redirect target is cleared first. Whatever the second attempt returns is
                // passed back as is, even another 302.
                command.authKey = mSession.getAuthToken();
                command.redirectLocation = "";

                cmdRes = execute(command);
            }
        }

        return cmdRes;
    }
}
