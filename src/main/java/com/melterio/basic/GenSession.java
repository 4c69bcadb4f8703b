/*
 * Builds a logged-in session from stored user parameters and registers both the server and the
 * session in the Mapper. It then passes the stored certificate thumbprint to the verifier.
 */
package com.melterio.basic;

import com.melterio.pluginsInterfaces.Server;
import com.melterio.pluginsInterfaces.ServerCertificateAndHostVerifier;
import com.melterio.pluginsInterfaces.Session;
import com.melterio.pluginsInterfaces.UserParamsStorage;

public class GenSession {
    
    public static Session createSession(Mapper mapper) throws EpicException {
        Session session = null;
        UserParamsStorage storage = (UserParamsStorage)mapper.getValueForKey(UserParamsStorage.class);
        String serverAddress = storage.getServerAddress();
        String sharedSecret = storage.getSharedSecret();
        String devId = storage.getDeviceId();

        // All three stored values must be non-null and non-empty before any server work starts.
        if ( (!validValue(serverAddress)) || (!validValue(sharedSecret)) || (!validValue(devId)) )
            throw new EpicException(EpicException.EpicErrorCode.SESSION_CREATION_FAILED);

        Server server = (Server)mapper.getValueForKey(Server.class);
        // A Server already in the Mapper is reused, and the factory runs only when none is
        // registered.
        if(server == null){
            Server.Factory serverFactory = (Server.Factory) mapper.getValueForKey(Server.Factory.class);
            server = serverFactory.createServer(serverAddress);
        }
        if ( server == null )
            throw new EpicException(EpicException.EpicErrorCode.CREATE_SERVER_FAILED);
        // The server is stored before the login, so it stays registered and is reused if the login
        // then fails.
        mapper.addValueForKey(Server.class, server);
        
        session = server.login(sharedSecret,devId);
        if(session == null)
             throw new EpicException(EpicException.EpicErrorCode.SESSION_CREATION_FAILED);
        mapper.addValueForKey(Session.class, session);

        String allowedThumbPrint = storage.getAllowedThumbprint();
        ServerCertificateAndHostVerifier sslVerifier = (ServerCertificateAndHostVerifier)mapper.getValueForKey(ServerCertificateAndHostVerifier.class);
        sslVerifier.setAllowedCertificateThumbprint(allowedThumbPrint);
        return session;
    }
    
    /**
     * Returns true for any non-empty string, including one made only of spaces.
     */
    private static Boolean validValue(String value) {
        return (value != null && value.length() > 0);
    }
}
