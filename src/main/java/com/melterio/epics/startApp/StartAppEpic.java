package com.melterio.epics.startApp;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.basic.VersionChangesHandler;
import com.melterio.pluginsInterfaces.ConfigResolver;
import com.melterio.pluginsInterfaces.Connectivity;
import com.melterio.pluginsInterfaces.EncryptionKeyStore;
import com.melterio.pluginsInterfaces.EncryptionUtils;
import com.melterio.pluginsInterfaces.OfflineUpdater;
import com.melterio.pluginsInterfaces.Server;
import com.melterio.pluginsInterfaces.ServerCertificateAndHostVerifier;
import com.melterio.pluginsInterfaces.Session;
import com.melterio.pluginsInterfaces.UserParamsStorage;

/**
 * Prepares keys and migrations, then logs in again with stored credentials when present.
 */
public class StartAppEpic implements StartApp {

	@Override
	public StartApp.Response startRequest(StartApp.Request theRequest, Mapper theMapper) throws EpicException {
		StartApp.Response response = new StartApp.Response();
		response.isSignedIn = false;

		EncryptionKeyStore encryptionKeyStore = (EncryptionKeyStore)theMapper.getValueForKey(EncryptionKeyStore.class);
		EncryptionUtils encryptionUtils = (EncryptionUtils)theMapper.getValueForKey(EncryptionUtils.class);

		// Ensure encryption key is generated.
		if (encryptionKeyStore.getEncryptionKey() == null) {
			// Runs before version handling and storage reads, which may depend on the key.
			encryptionUtils.generateSecretKey();
		}

		// Handle app version changes, if any.
		VersionChangesHandler versionChangesHandler = (VersionChangesHandler)theMapper.getValueForKey(VersionChangesHandler.class);
		versionChangesHandler.checkAndHandleVersionChange();

		UserParamsStorage userParamsStorage = (UserParamsStorage)theMapper.getValueForKey(UserParamsStorage.class);
		String storedServerAddress = userParamsStorage.getServerAddress();
		String sharedSecret;
		String devId;

		if (storedServerAddress == null) {
			if (theRequest.hasRemoteConfig) {
				ConfigResolver configResolver = (ConfigResolver)theMapper.getValueForKey(ConfigResolver.class);
				String remoteServerName = configResolver.getStringConfig("server", 5000L);
				// Re-reads the same mapper key; the value is unchanged.
				userParamsStorage = (UserParamsStorage)theMapper.getValueForKey(UserParamsStorage.class);
				userParamsStorage.storeServerAddress(remoteServerName);
				// Stored even if null; isSignedIn stays false on this path.
				response.remoteServerAddress = remoteServerName;
			}
		} else if ((sharedSecret = userParamsStorage.getSharedSecret()) != null && (devId = userParamsStorage.getDeviceId()) != null) {
			// If the user has already attached: retrieve server parameters, thumbprint etc.
			String storedThumbprint = userParamsStorage.getAllowedThumbprint();	// If non-null, user allowed a self-signed certificate, which we should configure.
			if (storedThumbprint != null) {
				ServerCertificateAndHostVerifier certificateAndHostVerifier = (ServerCertificateAndHostVerifier)theMapper.getValueForKey(ServerCertificateAndHostVerifier.class);
				// Must be set before the server is created and contacted so the self-signed
				// certificate is accepted.
				certificateAndHostVerifier.setAllowedCertificateThumbprint(storedThumbprint);
			}

			// Create the server and keep it in the mapper.
			Server.Factory serverFactory = (Server.Factory)theMapper.getValueForKey(Server.Factory.class);
			Server server = serverFactory.createServer(storedServerAddress);
			// Added before the connectivity check, so the server stays available even when
			// SIGNED_OFFLINE is thrown.
			theMapper.addValueForKey(Server.class, server);

			// Check for connectivity. Faster to fail right here.
			Connectivity connectivity = (Connectivity)theMapper.getValueForKey(Connectivity.class);	
			if (!connectivity.haveInternetConnectivity()) {
				// sharedSecret is always non-null here, so this always throws SIGNED_OFFLINE.
				if (sharedSecret != null) {
					throw new EpicException(EpicException.EpicErrorCode.SIGNED_OFFLINE);
				} else {
					throw new EpicException(EpicException.EpicErrorCode.NO_CONNECTIVITY);
				}
			}

			try {
				Session session = server.login(sharedSecret, devId);
				// An empty session cookie gives no session, which fails as GenSession's login does.
				if (session == null) {
					throw new EpicException(EpicException.EpicErrorCode.SESSION_CREATION_FAILED);
				}
				theMapper.addValueForKey(Session.class, session);
			} catch(EpicException exception) {
				EpicException.EpicErrorCode errorCode = exception.getErrorCode();
				// Only UNKNOWN_HOST becomes SIGNED_OFFLINE; other login errors are passed on to
				// the caller.
				if (errorCode == EpicException.EpicErrorCode.UNKNOWN_HOST) {
					// DNS cannot resolve the current server host, and there is a stored shared secret
					// We are probably offline.
					if (sharedSecret != null) {
						throw new EpicException(EpicException.EpicErrorCode.SIGNED_OFFLINE);
					}
				}
				throw exception;
			}

			// Schedule file updates.
			OfflineUpdater filesUpdater = (OfflineUpdater)theMapper.getValueForKey(OfflineUpdater.class);
			// Runs only after a successful login.
			filesUpdater.scheduleFilesUpdates(theMapper);

			response.isSignedIn = true;
		}

		return response;
	}

}
