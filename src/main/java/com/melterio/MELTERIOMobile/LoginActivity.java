/*
 * Runs the login screen: a splash fragment first, then a server-address, password or web sign-in
 * fragment, a welcome screen, or a jump to the file browser. onResume makes sure a LoginFlow
 * exists, picks the fragment to follow the splash, starts a slow-connection toast timer, records
 * the start time and calls loginFlowStartApp. The flow then calls back through the LoginUIActions
 * methods. Those callbacks cancel the toast and delay their switch so the splash stays up at least
 * SPLASH_SCREEN_DURATION_TIME ms from mStartTime. Fragment changes are skipped once
 * onSaveInstanceState has run, and onStart clears that flag.
 */
package com.melterio.MELTERIOMobile;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.preference.PreferenceManager;
import android.view.Menu;

import com.melterio.basic.EpicException;
import com.melterio.basic.Logger;
import com.melterio.config.Config;
import com.melterio.core.MelterioActivity;
import com.melterio.epics.signIn.SignIn;
import com.melterio.exteranlServices.ExternalServicesListener;
import com.melterio.fileBrowser.FileBrowserActivity;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.melterio.testUtils.IdlingResourceTestsSync;
import com.melterio.views.MelterioAlertDialog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends MelterioActivity  implements LoginFlow.LoginUIActions
{
    /**
     * Milliseconds (10 s) before the slow-connection toast appears, unless its handler is cleared
     * first.
     */
    public static final int CONNECTION_SLOW_MESSAGE_DELAY = 10000;
    /**
     * Minimum splash time in milliseconds, measured from mStartTime rather than from when the
     * splash was committed.
     */
    private static final int SPLASH_SCREEN_DURATION_TIME = 500;

    /**
     * Set in onResume just before the flow starts; getServerAddress and openFileBrowserUI subtract
     * it from the current time to size their delay.
     */
    private long mStartTime;
    /**
     * Chosen by setFirstFragmentAfterSplashScreen during onResume, then shown by the delayed
     * runnable that getServerAddress posts.
     */
    private Fragment mFirstFragmentAfterSplashScreen;
    private Fragment mSplashScreenFragment;
    /**
     * True from onSaveInstanceState until the next onStart. While set, changeFragment and
     * openWelcomeFragmentUI return without committing, because committing a transaction after
     * state is saved throws IllegalStateException.
     */
    private boolean mOnSaveInstanceStateWasCallled;

    /**
     * Carries the slow-connection toast runnable; getServerAddress, openFileBrowserUI,
     * onSaveInstanceState and resetActivity clear it.
     */
    private Handler mConnectionSlowHandler=null;

    private LoginFlow mLoginFlow;

    /**
     * Holds the handler from the latest getServerAddress call.
     */
    public LoginFlow.OnServerAddressResolvedHandler mServerAddressResolvedHandler;

    private static final String LOGOUT_EXPLANATION="logoutExplanation";
    private static final String HEADER="header";
    private static final String MESSAGE="message";
    private static final String BUTTON_TEXT="buttonText";

    /**
     * Builds an intent that reopens this activity with header, message and button text bundled
     * under LOGOUT_EXPLANATION. handleLogoutExplanation shows them as a dialog on the next resume.
     */
    public static Intent getLogoutExplanationIntent(final Context context, final String header, final String message, final String buttonText)
    {
        Bundle explanationBundle=new Bundle();
        explanationBundle.putString(HEADER, header);
        explanationBundle.putString(MESSAGE, message);
        explanationBundle.putString(BUTTON_TEXT, buttonText);

        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(LOGOUT_EXPLANATION, explanationBundle);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        // A pending transfer-file message ends the activity here, before any login UI is built.
        ExternalServicesListener externalServicesListener = (ExternalServicesListener) getMapper().getValueForKey(ExternalServicesListener.class);
        if (externalServicesListener.peekPendingMessage("com.good.gdservice.transfer-file"))
        {
            Logger.log(Logger.DEBUG, "GDTransferFileService", "LoginActivity finish");
            finish();
            return;
        }
        else if (!isAuthorized())
        {
            return;
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        mOnSaveInstanceStateWasCallled=false;

        // No flow is built while unauthorized or while a pin code is pending; onResume checks the
        // same conditions before it touches mLoginFlow.
        if (!isAuthorized() || shouldValidatePinCode())
        {
            return;
        }

        mLoginFlow = new LoginFlow(getMapper());
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (!isAuthorized() || shouldValidatePinCode())
        {
            return;
        }

        ExternalServicesListener externalServicesListener = (ExternalServicesListener) getMapper().getValueForKey(ExternalServicesListener.class);
        if (externalServicesListener.peekPendingMessage("com.good.gdservice.transfer-file"))
        {
            Logger.log(Logger.DEBUG, "GDTransferFileService", "Have pending transfer message, finish the LoginActivity");
            finish();
            return;
        }

        // Covers the case where onStart did not create the flow.
        if (null==mLoginFlow)
        {
            mLoginFlow = new LoginFlow(getMapper());
        }

        // Has to run after mLoginFlow exists, because it hands the chosen fragment to
        // mLoginFlow.setUserPasswordUIActions.
        setFirstFragmentAfterSplashScreen();
        handleLogoutExplanation();
        initSettingsDefualtValues();

        // A new instance on every resume; changeFragment compares against this exact instance to
        // leave the splash without a fade.
        mSplashScreenFragment = new SplashScreenFragment();
        if (!shouldValidatePinCode())
        {
            changeFragment(mSplashScreenFragment, false);
        }

        //Show toast message if the connection to the server is too slow
        mConnectionSlowHandler = new Handler();
        // The toast fires 10 s from now unless one of the flow callbacks, onSaveInstanceState or
        // resetActivity removes the callbacks first.
        mConnectionSlowHandler.postDelayed(new Runnable()
        {
             @Override
             public void run()
             {
                 showToastMessage(getString(R.string.connectionSlow));
             }
         }, CONNECTION_SLOW_MESSAGE_DELAY);

         // Taken right before the flow starts. For example, if the flow calls getServerAddress 200
         // ms later, the switch waits the remaining 300 ms.
         mStartTime=System.currentTimeMillis();
         mLoginFlow.loginFlowStartApp(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void onBackPressed()
    {
        // Pops entries such as the web login pushed by startWebLoginUI before finishing the
        // activity.
        if (getFragmentManager().getBackStackEntryCount()>0)
        {
            getFragmentManager().popBackStack();
        }
        else
        {
            finish();
        }
    }

    private Handler mPostDelayedHandler;
    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Pending runnables are removed too: both would otherwise fire after state is saved, and
        // the fragment switch would just be dropped.
        mOnSaveInstanceStateWasCallled=true;
        if (null!=mPostDelayedHandler)
        {
            mPostDelayedHandler.removeCallbacksAndMessages(null);
        }

        if (null!=mConnectionSlowHandler)
        {
            mConnectionSlowHandler.removeCallbacksAndMessages(null);
        }
    }

    public LoginFlow getLoginUIFlows()
    {
        return mLoginFlow;
    }

    /**
     * Restarts this activity with its same intent. Both handlers are cleared and nulled first so
     * no runnable fires on the finished instance, and the 0,0 transitions make the restart show no
     * animation.
     */
    public void resetActivity()
    {
        if (null!=mPostDelayedHandler)
        {
            mPostDelayedHandler.removeCallbacksAndMessages(null);
            mPostDelayedHandler=null;
        }
        if (null!=mConnectionSlowHandler)
        {
            mConnectionSlowHandler.removeCallbacksAndMessages(null);
            mConnectionSlowHandler=null;
        }

        final Intent intent = getIntent();
        this.overridePendingTransition(0,0);
        this.finish();
        this.overridePendingTransition(0,0);
        this.startActivity(intent);
    }

    private void changeFragment(final Fragment newFragmentToShow, final boolean addToBackStack)
    {
        // The switch is dropped, not queued; only a warning is logged, so the new screen never
        // appears unless something calls again.
        if (mOnSaveInstanceStateWasCallled)
        {
            Logger.log(Logger.WARNING, "Login", "onSaveInstanceStateWasCallled was called");
            return;
        }

        final FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Every fragment except the splash instance fades in and out.
        if (!mSplashScreenFragment.equals(newFragmentToShow))
        {
            fragmentTransaction.setCustomAnimations(R.animator.fade_in, R.animator.fade_out);
        }

        final String newFragmentToShowClassName = newFragmentToShow.getClass().getName();

        // A fresh transaction is started with a back-stack entry named after the fragment class.
        if (addToBackStack)
        {
            fragmentTransaction = fragmentManager.beginTransaction().addToBackStack(newFragmentToShowClassName);
        }

        fragmentTransaction.replace(R.id.loginFragment, newFragmentToShow, newFragmentToShowClassName);
        fragmentTransaction.commit();
        // Tells the test idling resource that the server-address screen has been committed.
        if (newFragmentToShowClassName.contains("LoginServerAddressFragment"))
        {
            IdlingResourceTestsSync testsSync = (IdlingResourceTestsSync) getMapper().getValueForKey(IdlingResourceTestsSync.class);
            testsSync.resourceIsReady("LoginServerAddressFragment");
        }
    }

    //implement LoginUIActions interface
    @Override
    public void setFirstFragmentAfterSplashScreen()
    {
        // With a known server address, the result is a web login fragment when SSO applies or a
        // password fragment otherwise, with showPrev true. Without one, the result is the
        // server-address fragment.
        final Bundle fragmentbundle = new Bundle();
        final UserParamsStorage userParamsStorage = (UserParamsStorage)getMapper().getValueForKey(UserParamsStorage.class);

        // The resource value is lowercased and compared with "true", so "TRUE" also forces web SSO
        // whatever the stored flag says.
        final Boolean predefinedServerAddressHasWebSso = getResources().getString(R.string.predefinedServerAddressHasWebSso, "false").toLowerCase().equals("true");
        final Boolean hasWebSso = predefinedServerAddressHasWebSso ? true : userParamsStorage.getHasSso();

        // A predefined address wins; the stored address is used only when the resource is null or
        // empty.
        String serverAddress = getResources().getString(R.string.predefinedServerAddress);
        if (serverAddress == null || serverAddress.isEmpty())
            serverAddress = userParamsStorage.getServerAddress();

        if (serverAddress != null && !serverAddress.isEmpty())
        {
            String httpsPrefix = "https://";
            serverAddress = serverAddress.replace(httpsPrefix, "");
            serverAddress = httpsPrefix + serverAddress;
            userParamsStorage.storeServerAddress(serverAddress);

            final LoginFlow.UserPasswordUIActions userPasswordUIActions;
            if (hasWebSso)
            {
                final Fragment webLoginFragment = new WebLoginFragment();
                userPasswordUIActions = (LoginFlow.UserPasswordUIActions) webLoginFragment;
                mFirstFragmentAfterSplashScreen = webLoginFragment;
            }
            else
            {
                final Fragment LoginUserPasswordFragment = new LoginUserPasswordFragment();
                userPasswordUIActions = (LoginFlow.UserPasswordUIActions) LoginUserPasswordFragment;
                mFirstFragmentAfterSplashScreen = LoginUserPasswordFragment;
            }
            // The flow gets the same fragment instance that will be shown, as its user/password UI
            // callbacks.
            mLoginFlow.setUserPasswordUIActions(userPasswordUIActions);
            fragmentbundle.putBoolean("showPrev", true);
            mFirstFragmentAfterSplashScreen.setArguments(fragmentbundle);
        }
        else
        {
            mFirstFragmentAfterSplashScreen=new LoginServerAddressFragment();
            // The postfix array is passed only when the resource has at least one entry.
            String[] serverAddressPostfixArray=getResources().getStringArray(R.array.serverAddressPostfixArray);
            if (null!=serverAddressPostfixArray && serverAddressPostfixArray.length>0)
            {
                fragmentbundle.putStringArray("mServerAddressPostfixArray",serverAddressPostfixArray);
            }
            mFirstFragmentAfterSplashScreen.setArguments(fragmentbundle);
        }
    }

    //implement LoginUIActions interface
    @Override
    public void getServerAddress(final LoginFlow.OnServerAddressResolvedHandler serverAddressResolvedHandler)
    {
        // The flow has answered, so the slow-connection toast is no longer needed.
        if (null != mConnectionSlowHandler)
        {
            mConnectionSlowHandler.removeCallbacksAndMessages(null);
        }

        //The splash screen is displayed for SPLASH_SCREEN_DURATION_TIME milliseconds from the beginning of the app
        final long nonBlockingTime=System.currentTimeMillis();
        // Example: with mStartTime 1000 and now 1200 the delay is 300 ms; with now 1800 it is
        // -300, which is clamped to 0 and the switch runs at once.
        long delayTime=SPLASH_SCREEN_DURATION_TIME-(nonBlockingTime-mStartTime);
        delayTime=Math.max(0, delayTime);

        mServerAddressResolvedHandler=serverAddressResolvedHandler;
        mPostDelayedHandler=new Handler();
        mPostDelayedHandler.postDelayed(new Runnable()
       {
          @Override
          public void run()
          {
              // Shows the fragment chosen during onResume; changeFragment drops it if state was
              // saved in the meantime.
              changeFragment(mFirstFragmentAfterSplashScreen, false);
          }
        }, delayTime);
    }

    @Override
    public void openFileBrowserUI()
    {
        if (null != mConnectionSlowHandler)
        {
            mConnectionSlowHandler.removeCallbacksAndMessages(null);
        }
        //The splash screen is displayed for SPLASH_SCREEN_DURATION_TIME milliseconds from the beginning of the app
        final long nonBlockingTime=System.currentTimeMillis();
        long delayTime=SPLASH_SCREEN_DURATION_TIME-(nonBlockingTime-mStartTime);
        delayTime=Math.max(0, delayTime);

        mPostDelayedHandler=new Handler();
        mPostDelayedHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The launching intent's data URI, if any, is passed on to the file browser.
                // Finishing afterwards keeps the login screen off the back stack.
                Intent intent = new Intent(getApplicationContext(), FileBrowserActivity.class);
                if(getIntent().getDataString() != null)
                {
                    intent.setData(Uri.parse(getIntent().getDataString()));
                }
                startActivity(intent);
                finish();
            }
        }, delayTime);
    }

    @Override
    public void handleException(final EpicException.EpicErrorCode code, final String errorMessage)
    {
        super.handleServerException(code, errorMessage);
    }

    /**
     * Set through setOnGotAttachCredentialsHandler; onGotAttachCredentialsHandler dereferences it,
     * so the setter must be called first.
     */
    private LoginFlow.OnGotAttachCredentialsHandler mOnGotAttachCredentialsHandler;

    @Override
    public void setOnGotAttachCredentialsHandler(final LoginFlow.OnGotAttachCredentialsHandler onGotAttachCredentialsHandler)
    {
        mOnGotAttachCredentialsHandler = onGotAttachCredentialsHandler;
    }

    /**
     * Passes the received credentials to the attach credentials handler.
     */
    public void onGotAttachCredentialsHandler(final String username, final String password, final String activationCode)
    {
        mOnGotAttachCredentialsHandler.gotAttachCredentials(username, password, activationCode);
    }

    @Override
    public void startWebLoginUI()
    {
        // Pushed onto the back stack, so onBackPressed returns to the previous screen instead of
        // finishing.
        changeFragment(new WebLoginFragment(), true);
    }

    @Override
    public void onLogoutHandler(final Intent intent)
    {
        logout(null);
    }

    @Override
    public void openWelcomeFragmentUI(final SignIn.Response signInResponse)
    {
        // Applies the same saved-state guard as changeFragment, since this commits its own
        // transaction.
        if (mOnSaveInstanceStateWasCallled)
        {
            Logger.log(Logger.WARNING, "Login", "onSaveInstanceStateWasCallled was called");
            return;
        }

        // The back stack is emptied before the welcome screen replaces the container.
        clearFragmentBackStack();

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.animator.fade_in, R.animator.fade_out);
        Fragment mainFragment = new WelcomeScreenFragment();

        Bundle welcomeScreenFragmentBundle = new Bundle();
        // The first name, last name and avatar bytes from the sign-in response become the welcome
        // fragment's arguments.
        welcomeScreenFragmentBundle.putString("userFirstName",signInResponse.userFirstName);
        welcomeScreenFragmentBundle.putString("userLastName",signInResponse.userLastName);
        welcomeScreenFragmentBundle.putByteArray("userAvatarRawData", signInResponse.avatarRawData);


        mainFragment.setArguments(welcomeScreenFragmentBundle);


        // Tagged "mainFragment" instead of the class name that changeFragment uses.
        fragmentTransaction.replace(R.id.loginFragment, mainFragment, "mainFragment");
        fragmentTransaction.commit();
    }

    private void initSettingsDefualtValues()
    {
        //Adding default values to the Preferences
        final boolean readAgain=false;
        // With readAgain false, Android applies the XML defaults only if they have not been
        // applied before, so values the user has set are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, readAgain);

    }

    private void handleLogoutExplanation()
    {
        // Present only on intents built by getLogoutExplanationIntent.
        final Bundle b = getIntent().getBundleExtra(LOGOUT_EXPLANATION);
        if (null!=b)
        {
            String header=b.getString(HEADER);
            String message=b.getString(MESSAGE);
            String buttonText=b.getString(BUTTON_TEXT);

            MelterioAlertDialog dialog = MelterioAlertDialog.newInstance(header, message, buttonText, null);
            dialog.show(getFragmentManager(), dialog.getClass().getSimpleName());
            // Shown once: a later resume finds no explanation.
            getIntent().removeExtra(LOGOUT_EXPLANATION);
        }
    }

    @Override
    protected boolean shouldNotifyOffline() {
        return false;
    }

    @Override
    public boolean hasRemoteConfiguration() {
        // Starts at "false", so an asset that is missing, unreadable, not valid JSON or lacks the
        // key prints a stack trace and yields false. parseBoolean accepts "true" in any case.
        String hasRemoteConfig = "false";
        String configString;
        try {
            configString = Config.readAssetsFile(this, "appConfig.json");
            JSONObject configJson = new JSONObject(configString);
            hasRemoteConfig = configJson.getString("has-remote-config");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Boolean.parseBoolean(hasRemoteConfig);
    }
}
