/*
 * Drives the login sequence by chaining epic requests through the EpicRunner taken from the
 * Mapper: start the app, resolve the server type, then sign in, handing each outcome to one of
 * three UI callback interfaces. loginFlowStartApp must run first because it stores the
 * LoginUIActions that the later response handlers call directly. The server-resolver and
 * user/password callbacks are registered separately by the screens that implement them. The
 * handlers in LoginFlowSteps carry control from the UI back into the flow: an entered server
 * address leads to resolveServerType, and credentials lead either straight to sign-in or first to
 * resolving the stored server address.
 */
package com.melterio.MELTERIOMobile;

import android.content.Context;
import android.content.Intent;

import com.melterio.basic.EpicException;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.Mapper;
import com.melterio.epics.getSessionParams.GetSessionParams;
import com.melterio.epics.navigation.OpenFolder;
import com.melterio.epics.resolveServer.ResolveServer;
import com.melterio.epics.signIn.SignIn;
import com.melterio.epics.startApp.StartApp;
import com.melterio.pluginsInterfaces.EpicRunner;
import com.melterio.pluginsInterfaces.UserParamsStorage;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

// contains all login flows needed for the different login UI.
public class LoginFlow {
	
	/**
	 * Assigned only in loginFlowStartApp, so that call must come before any other flow whose
	 * response handlers use it.
	 */
	private LoginUIActions mLoginUIActions;
	private ServerResolverUIActions mServerResolverUIActions;
	private UserPasswordUIActions mUserPasswordUIActions;
	
	private Mapper mMapper;
	/**
	 * Public so UI code can be handed these handlers; each one closes over this LoginFlow
	 * instance.
	 */
	public LoginFlowSteps mloginFlowSteps;

	public LoginFlow(Mapper mapper) {
		mMapper = mapper;
		mloginFlowSteps = new LoginFlowSteps();
	}
	
	public interface LoginUIActions {
		public void getServerAddress(OnServerAddressResolvedHandler handler);
		public void openWelcomeFragmentUI(SignIn.Response theResponse);
		public void startWebLoginUI();
		public void openFileBrowserUI();
		public void handleException(EpicException.EpicErrorCode errorCode, String errorData);
		public void setOnGotAttachCredentialsHandler(OnGotAttachCredentialsHandler handler);
		public void onLogoutHandler(Intent intent);
		public boolean hasRemoteConfiguration();
		public void setFirstFragmentAfterSplashScreen();
	}
	
	public interface ServerResolverUIActions {
		public void onServerTypeResolved();
		public void handleResolveServerException(EpicException.EpicErrorCode errorCode, String errorData);
		public void startUserAndPasswordUI();
	}
	
	public interface UserPasswordUIActions {
		public void onServerTypeResolved(boolean is_Melterio_Server);
		public void signInResponseHandler(SignIn.Response theResponse);
		public void exceptionHandler(EpicException.EpicErrorCode errorCode, String errorData);
	}
	
	public interface OnServerAddressResolvedHandler {
		public void serverAddressResolved(String serverAddress);
	}
	
	public interface OnGotAttachCredentialsHandler {
		public void gotAttachCredentials(String username, String password, String activationCode);
	}
	
	/**
	 * Non-static inner class so its handlers can call this LoginFlow's methods and read mMapper.
	 */
	public class LoginFlowSteps {
		public OnServerAddressResolvedHandler SERVER_ADDRESS_RESOLVED = new OnServerAddressResolvedHandler(){
			public void serverAddressResolved(String serverAddress){
				// Only an address is known here, so the credentials are null and resolveServerType
				// routes to the server-resolver UI rather than signing in.
				resolveServerType(serverAddress,null,null,null);
			}
		};

		public OnGotAttachCredentialsHandler GOT_ATTACHED_CREDENTIALS = new OnGotAttachCredentialsHandler(){
			public void gotAttachCredentials(String username, String password, String activationCode){
				startSignIn(username, password, activationCode);
			}
		};
		
		/**
		 * Used when credentials arrive before any server was resolved: the stored address is
		 * resolved first, and because credentials are then present, resolveServerType goes on to
		 * sign-in.
		 */
		public OnGotAttachCredentialsHandler GOT_ATTACHED_CREDENTIALS_NEED_TO_RESOLVE_SERVER = new OnGotAttachCredentialsHandler(){
			public void gotAttachCredentials(String userName, String password, String activationCode) {
				UserParamsStorage userParamsStorage = (UserParamsStorage) mMapper.getValueForKey(UserParamsStorage.class);
				String serverAddress = userParamsStorage.getServerAddress();
				resolveServerType(serverAddress,userName,password,activationCode);
			}
		};
	}

	public void setUserPasswordUIActions(UserPasswordUIActions userPasswordUIActions) {
		mUserPasswordUIActions = userPasswordUIActions;
	}

	public void setServerResolverUIActions(
			ServerResolverUIActions serverResolverUIActions) {
		mServerResolverUIActions = serverResolverUIActions;
	}
	
	public void loginFlowStartApp(final LoginUIActions loginUIActions){
	
		mLoginUIActions = loginUIActions;
		// Installed before the start request so early credentials still pass through server
		// resolution; resolveServerType later swaps in GOT_ATTACHED_CREDENTIALS once the server is
		// known.
		mLoginUIActions.setOnGotAttachCredentialsHandler(mloginFlowSteps.GOT_ATTACHED_CREDENTIALS_NEED_TO_RESOLVE_SERVER);
		
		EpicRunner epicRunner = (EpicRunner)mMapper.getValueForKey(EpicRunner.class);
		StartApp.Request startAppRequest = new StartApp.Request();
		startAppRequest.hasRemoteConfig = loginUIActions.hasRemoteConfiguration();

		epicRunner.handleRequest(startAppRequest, mMapper, new EpicRunner.ResponseHandler<StartApp.Response>() {
			public void handleResponse(StartApp.Response theResponse) {
				// Signed in means load session data and open the file browser; otherwise the UI is
				// asked for a server address, whose answer re-enters through
				// SERVER_ADDRESS_RESOLVED.
				if (theResponse.isSignedIn) {
					getSessionParams(loginUIActions);
					mLoginUIActions.openFileBrowserUI();
				} else {
					if (theResponse.remoteServerAddress != null) {
						mLoginUIActions.setFirstFragmentAfterSplashScreen();
					}
					mLoginUIActions.getServerAddress(mloginFlowSteps.SERVER_ADDRESS_RESOLVED);
				}
			}

			public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {

				// SIGNED_OFFLINE opens the file browser; every other code, INVALID_CREDENTIALS
				// included, asks the UI for a server address, and in all cases the error is then
				// passed to the UI.
				if (EpicException.EpicErrorCode.INVALID_CREDENTIALS != errorCode){
					if( EpicException.EpicErrorCode.SIGNED_OFFLINE == errorCode ){
						mLoginUIActions.openFileBrowserUI();
					} else {
					mLoginUIActions.getServerAddress(mloginFlowSteps.SERVER_ADDRESS_RESOLVED);
					}
				}else {
					mLoginUIActions.getServerAddress(mloginFlowSteps.SERVER_ADDRESS_RESOLVED);
				}
				mLoginUIActions.handleException(errorCode, errorData);
			}
		});
	}
	
	private void startSignIn(String userName, String password, String ssoActivationCode) {
		
		EpicRunner epicRunner = (EpicRunner)mMapper.getValueForKey(EpicRunner.class);
		SignIn.Request signInRequest = new SignIn.Request();
		signInRequest.ssoActivationCode = ssoActivationCode;
		signInRequest.userName = userName;
		signInRequest.password = password;

		epicRunner.handleRequest(signInRequest, mMapper, new EpicRunner.ResponseHandler<SignIn.Response>() {
			public void handleResponse(SignIn.Response theResponse) {
				
				// The user/password screen is told only if one has registered, while the welcome
				// screen is opened for every successful response.
				if (mUserPasswordUIActions != null) {
					mUserPasswordUIActions.signInResponseHandler(theResponse);
				}
				mLoginUIActions.openWelcomeFragmentUI(theResponse);
			}

			// Sign-in errors go only to the user/password screen; with none registered they are
			// not reported here.
			public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {
				if (mUserPasswordUIActions != null) {
					mUserPasswordUIActions.exceptionHandler(errorCode, errorData);
				}
			}
		});
	}
	
	public void resolveServerType(final String serverAddress, final String userName, final String password, final String activationCode) {
		EpicRunner epicRunner = (EpicRunner)mMapper.getValueForKey(EpicRunner.class);
		ResolveServer.Request resolveServerRequest = new ResolveServer.Request();
		resolveServerRequest.serverAddress = serverAddress;

		epicRunner.handleRequest(resolveServerRequest, mMapper, new EpicRunner.ResponseHandler<ResolveServer.Response>() {
			public void handleResponse(ResolveServer.Response theResponse) {
				// A null response is handled as a logout with no intent.
				if (null == theResponse) {
					mLoginUIActions.onLogoutHandler(null);
				} else {
					// A response with a server name counts as a MELTERIO server; web SSO is only
					// honoured for those.
					Boolean is_Melterio_Server = (null != theResponse) && (null != theResponse.serverName);

					// With credentials in hand (username and password, or an activation code
					// alone) sign-in follows at once; otherwise the UI is readied to collect them,
					// by web SSO when the server has a name and hasWebSSO is set, else by the
					// user/password screen.
					if (haveCredentials(userName, password,activationCode)) {
						mUserPasswordUIActions.onServerTypeResolved(is_Melterio_Server);
						mloginFlowSteps.GOT_ATTACHED_CREDENTIALS.gotAttachCredentials(userName, password, activationCode);
					} else {
						mLoginUIActions.setOnGotAttachCredentialsHandler(mloginFlowSteps.GOT_ATTACHED_CREDENTIALS);
						Boolean is_MELTERIO_Online_Portal = is_Melterio_Server && theResponse.hasWebSSO;
						mServerResolverUIActions.onServerTypeResolved();
						if (is_MELTERIO_Online_Portal) {
							mLoginUIActions.startWebLoginUI();
						} else {
							mServerResolverUIActions.startUserAndPasswordUI();
						}
					}
				}
			}			
			public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {
				// Errors go to the user/password screen when credentials were supplied, and to the
				// server-resolver screen when only an address was.
				if (haveCredentials(userName, password, activationCode)) {
					mUserPasswordUIActions.exceptionHandler(errorCode, errorData);
				} else {
					onServerResolvedError(errorCode, errorData);
				}
			}
		});
	}
	
	/**
	 * Sends two independent requests on the same runner without waiting for the first; only the
	 * session request reports errors, to the passed UI actions.
	 */
	public void getSessionParams(final LoginUIActions startAppUIActions) {
		EpicRunner epicRunner = (EpicRunner)mMapper.getValueForKey(EpicRunner.class);
		GetSessionParams.Request getSessionParamsRequest = new GetSessionParams.Request();
		epicRunner.handleRequest(getSessionParamsRequest, mMapper, new EpicRunner.ResponseHandler<GetSessionParams.Response>() {
			
			@Override
			public void handleResponse(GetSessionParams.Response theResponse) {
				
			}

			@Override
			public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {
				startAppUIActions.handleException(errorCode, errorData);
			}
		});

		// Asks for the personal home folder; the path is empty because getHomeFolder selects the
		// target.
		OpenFolder.Request getHomeFolder = new OpenFolder.Request();
		getHomeFolder.pathToOpen = "";
		getHomeFolder.getHomeFolder = true;
		getHomeFolder.folderType = OpenFolder.FolderType.PERSONAL;
		getHomeFolder.mode = OpenFolder.Mode.START;
		epicRunner.handleRequest(getHomeFolder, mMapper, new EpicRunner.ResponseHandler<OpenFolder.Response>() {
			
			@Override
			public void handleResponse(OpenFolder.Response theResponse) {
				// Stores the href of the first item that is a folder with scope exactly
				// "Personal"; the break ignores later matches.
				for(ItemInfo itemInfo : theResponse.folderInfo.items ){
					if(itemInfo.isFolder && itemInfo.scope.equals("Personal")) {
						UserParamsStorage userParamsStorage = (UserParamsStorage)mMapper.getValueForKey(UserParamsStorage.class);
						userParamsStorage.storeHomeFolder(itemInfo.href);
						break;
					}
				}
			}
		});
	}
	
	/**
	 * True when both username and password are non-null, or when an activation code is non-null by
	 * itself; ("u", null, null) gives false, (null, null, "x") gives true.
	 */
	private boolean haveCredentials(String userName, String password, String activationCode) {
		return ((null != userName && null != password) || (null != activationCode));
	}
	
	private void onServerResolvedError(EpicException.EpicErrorCode errorCode, String errorData) {
		mServerResolverUIActions.handleResolveServerException(errorCode, errorData);
	}

	public String loadServerAddress(Context context){
		 String ret = "";
		 try {
		     InputStream inputStream = context.openFileInput ("server.address");
		
		     if ( inputStream != null ) {
		         InputStreamReader inputStreamReader = new InputStreamReader ( inputStream );
		         BufferedReader bufferedReader = new BufferedReader ( inputStreamReader );
		         String receiveString = "";
		         StringBuilder stringBuilder = new StringBuilder ();
		
		         while ( (receiveString = bufferedReader.readLine()) != null ) {
		             stringBuilder.append ( receiveString );
		         }
		
		         inputStream.close ();
		         ret = stringBuilder.toString ();
		     }
		 }
		 catch (FileNotFoundException e) {
		 } catch (IOException e) {
		 }
		 return ret.replace("https://", "");
	}

}
