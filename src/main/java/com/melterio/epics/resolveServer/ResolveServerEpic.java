/*
 * Resolves a server address into its public info. After a connectivity check it builds a Server
 * from the mapper's factory and fetches its public info. On success it puts the server into the
 * mapper and persists the address and SSO flag. An SSL_ERROR carrying error data lets the user
 * accept the certificate; the data is then set as the allowed thumbprint, stored, and the request
 * retried once. An SSL_INVALID_PUBLIC_KEY error only notifies the UI, and a null server from the
 * factory gives a null response, while other exceptions propagate.
 */
package com.melterio.epics.resolveServer;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.Connectivity;
import com.melterio.pluginsInterfaces.Server;
import com.melterio.pluginsInterfaces.ServerCertificateAndHostVerifier;
import com.melterio.pluginsInterfaces.UILoginActionsHandler;
import com.melterio.pluginsInterfaces.UserParamsStorage;

public class ResolveServerEpic implements ResolveServer {

	@Override
	public Response startRequest(ResolveServer.Request theRequest, Mapper theMapper) throws EpicException {
		// Stays null when the factory returns no server or the SSL handling yields no public info,
		// so callers must handle a null response.
		ResolveServer.Response response = null;

		Connectivity connectivity = (Connectivity)theMapper.getValueForKey(Connectivity.class);	
		if (!connectivity.haveInternetConnectivity()) {
			throw new EpicException(EpicException.EpicErrorCode.NO_CONNECTIVITY);
		}

		Server.Factory serverFactory = (Server.Factory)theMapper.getValueForKey(Server.Factory.class);
		Server server = serverFactory.createServer(theRequest.serverAddress);
		if (server != null) {
			// Try to get server public info. Handle SSL errors appropriately.
			Server.PublicInfoParams publicInfoParams;
			try {
				publicInfoParams = server.getPublicInfo();
			} catch (EpicException epicException) {
				// Returns null for a declined certificate or a public-key error; otherwise it
				// returns the retried info or rethrows.
				publicInfoParams = handleInvalidCertificateOrRethrowException(epicException, theMapper, server);
				if (publicInfoParams == null) {
					return response;
				}
			}

			response = new ResolveServer.Response();
			response.serverName = publicInfoParams.serverName;
			response.hasWebSSO = publicInfoParams.hasWebSSO;

			// Keep the server in the mapper.
			theMapper.addValueForKey(Server.class, server);

			UserParamsStorage userParamsStorage = (UserParamsStorage)theMapper.getValueForKey(UserParamsStorage.class);
			// Persisted only after public info succeeded, so a failed resolve leaves the stored
			// address and SSO flag unchanged.
			userParamsStorage.storeServerAddress(theRequest.serverAddress);
			userParamsStorage.storeHasSso(response.hasWebSSO);
		}

		return response;
	}

	private Server.PublicInfoParams handleInvalidCertificateOrRethrowException(
			EpicException epicException, Mapper theMapper, Server server) throws EpicException {
		Server.PublicInfoParams params = null;

		// An SSL_ERROR whose error data is null fails both tests and reaches the final branch,
		// where it is rethrown.
		if (EpicException.EpicErrorCode.SSL_ERROR == epicException.getErrorCode() && epicException.getErrorData() != null) {
			// Give the user the option to accept invalid certificate.
			UILoginActionsHandler uiActionHandler = (UILoginActionsHandler)theMapper.getValueForKey(UILoginActionsHandler.class);
			// A false answer leaves params null, so no thumbprint is set or stored and the caller
			// returns a null response.
			boolean shouldContinue = uiActionHandler.handleSslError();
			if (shouldContinue) {
				// Notify the SSL handler we should allow the invalid certificate.
				ServerCertificateAndHostVerifier certificateAndHostVerifier = (ServerCertificateAndHostVerifier)theMapper.getValueForKey(ServerCertificateAndHostVerifier.class);
				certificateAndHostVerifier.setAllowedCertificateThumbprint(epicException.getErrorData());

				// Store allowed thumbprint so it could be configured during app restarts.
				UserParamsStorage userParamsStorage = (UserParamsStorage)theMapper.getValueForKey(UserParamsStorage.class);
				userParamsStorage.storeAllowedThumbprint(epicException.getErrorData());

				// Retry resolving server.
				params = server.getPublicInfo();	// Might throw exception again.
			}
		} else if (EpicException.EpicErrorCode.SSL_INVALID_PUBLIC_KEY == epicException.getErrorCode()) {
			UILoginActionsHandler uiActionHandler = (UILoginActionsHandler)theMapper.getValueForKey(UILoginActionsHandler.class);
			// Only notifies the UI; params stays null, so the caller returns a null response.
			uiActionHandler.handleSslPublicKeyError();
		} else {
			throw epicException;
		}

		return params;
	}

}
