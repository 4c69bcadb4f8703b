/*
 * Represents one server that a Factory builds from an address: attach exchanges a username, a
 * password and device details for AttachParams, login takes a shared secret and a device id and
 * returns a Session, and getPublicInfo returns the server name, version and SSO flag.
 */
package com.melterio.pluginsInterfaces;

import com.melterio.basic.EpicException;

public interface Server {

    public interface Factory {
        Server createServer(String serverAddress);
    }

    /**
     * sharedSecret and devId match the two arguments that login takes; the constants are fixed
     * error message texts.
     */
    public static class AttachParams {
        public String sharedSecret;
        public String devId;

        public static final String INVALID_USER_OR_PASSWORD = "Invalid username or password";
        public static final String NEW_INVALID_USER_OR_PASSWORD = "Invalid credentials";
        public static final String INVALID_DEVICE_TYPE = "Device of type is not allowed to connect";
        public static final String TOO_MANY_TRIES = "Too many failed login attempts. Login temporarily disabled";
        public static final String NETWORK_ERROR = "Network error occur";
    }

    public static class PublicInfoParams {
        public String serverName;
        public String serverVersion;
        /**
         * Boxed Boolean, so it can be null and must be checked before unboxing.
         */
        public Boolean hasWebSSO;
    }

    Session login(String sharedSecret, String deviceId) throws EpicException;
    AttachParams attach(String username, String password, String ssoActivationCode, String deviceMac,
                        String deviceType, String devHostname) throws EpicException;
    PublicInfoParams getPublicInfo() throws EpicException;
    FolderFetcher getFolderFetcher();
    void setFolderChangeListener(Session.FolderChangeListener folderChangeListener);
}
