/*
 * Signs a device in. After connectivity and credential checks it attaches to the mapped Server
 * with a device id, device type and host name, then persists the returned shared secret and device
 * id. It logs in to obtain a Session, stores it in the mapper and reports mobile info. Finally it
 * runs GetSessionParamsEpic on the same mapper to fill in the user's name and avatar. The Server
 * must already be in the mapper, which ResolveServerEpic does on success.
 */
package com.melterio.epics.signIn;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.epics.getSessionParams.GetSessionParams;
import com.melterio.epics.getSessionParams.GetSessionParamsEpic;
import com.melterio.pluginsInterfaces.Connectivity;
import com.melterio.pluginsInterfaces.Device;
import com.melterio.pluginsInterfaces.Server;
import com.melterio.pluginsInterfaces.Session;
import com.melterio.pluginsInterfaces.UserParamsStorage;

public class SignInEpic implements SignIn {

	@Override
	public Response startRequest(Request theRequest, Mapper theMapper) throws EpicException {
		SignIn.Response response = new SignIn.Response();

		// Check for connectivity. Faster to fail right here.
		Connectivity connectivity = (Connectivity)theMapper.getValueForKey(Connectivity.class);	
		if (!connectivity.haveInternetConnectivity()) {
			throw new EpicException(EpicException.EpicErrorCode.NO_CONNECTIVITY);
		}

		// An SSO code alone is enough; without one, both user name and password are needed, so a
		// user name with a null password and no code is rejected.
		if ((theRequest.ssoActivationCode == null) && (theRequest.userName == null || theRequest.password == null)) {
			// Insufficient credentials.
			throw new EpicException(EpicException.EpicErrorCode.PERMISSION_DENIED);
		}

		Server server = (Server)theMapper.getValueForKey(Server.class);
		Device device = (Device)theMapper.getValueForKey(Device.class);

		// Attempt to get unique id of device. Otherwise, generate a new one.
		String deviceMac = device.getDeviceUniqueId();
		if (deviceMac == null) {
			// Math.random() is in [0,1), so the floor of it times 9E9 is 0 to 8999999999; adding
			// 1000000000 gives a ten-digit number from 1000000000 to 9999999999.
			long randomNumber = (long)Math.floor(Math.random() * 9E9) + 1000000000L;
			deviceMac = Long.toString(randomNumber);
		}

		// Device type is currently Mobile
		String deviceType = "Mobile";

		// Get device's default name. Otherwise, use user name.
		String platform = device.getDeviceName();
		if (platform == null) {
			// With an SSO code the user name may be null, which leaves both platform and host name
			// null.
			platform = theRequest.userName;
		}
		String deviceHostName = platform;

		Server.AttachParams attachParams = server.attach(theRequest.userName, theRequest.password, theRequest.ssoActivationCode, deviceMac, deviceType, deviceHostName);

		// Store secret and id.
		UserParamsStorage userParamsStorage = (UserParamsStorage)theMapper.getValueForKey(UserParamsStorage.class);
		// Stored before login, so the secret and id persist even if the login call then fails.
		userParamsStorage.storeSharedSecret(attachParams.sharedSecret);
		userParamsStorage.storeDeviceId(attachParams.devId);

		// Create and store session.
		Session session = server.login(attachParams.sharedSecret, attachParams.devId);
		theMapper.addValueForKey(Session.class, session);

		// Update mobile info.
		String osName = device.getOSName();
		String appVer = device.getAppVersion();
		session.updateMobileInfo(attachParams.devId, appVer, deviceHostName, osName, deviceMac, platform);

		// Fetch the user's session params.
		GetSessionParams.Response sessionParams = (new GetSessionParamsEpic()).startRequest(new GetSessionParams.Request(), theMapper);
		response.userFirstName = sessionParams.userFirstName;
		response.userLastName = sessionParams.userLastName;
		response.avatarRawData = sessionParams.avatarRawData;

		return response;
	}

}
