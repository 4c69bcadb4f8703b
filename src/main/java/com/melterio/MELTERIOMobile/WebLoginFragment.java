/*
 * Signs in through the server's web page inside a WebView instead of a native form. A random
 * eight-letter scheme is generated and appended to the server's activate URL. The WebView client
 * watches for a navigation that starts with that scheme and carries an ActivationCode, then hands
 * the code to the activity in place of a user name and password. The loading mask stays up from
 * view creation until the first page finishes. The login-flow callbacks are implemented with no
 * action.
 */
package com.melterio.MELTERIOMobile;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.core.MelterioActivity;
import com.melterio.epics.signIn.SignIn;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.melterio.views.SecureWebViewClient;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Login Fragment that handle the Web UI
 */
public class WebLoginFragment extends Fragment implements LoginFlow.UserPasswordUIActions {

    /**
     * Eight lowercase letters drawn in onCreateView. Navigations starting with them are treated as
     * the login result.
     */
    private String mRandomScheme;
    private WebView mWebView;
    private LoginActivity mLoginActivity;
	private View mLoginMask;
	private ProgressBar mLoginProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the fragment layout
        View fragmentView = inflater.inflate(R.layout.web_login, container, false);

        mLoginMask = fragmentView.findViewById(R.id.loginMask);
        mLoginMask.setVisibility(View.VISIBLE);
        mLoginProgressBar = (ProgressBar)fragmentView.findViewById(R.id.loginProgressBar);
        mLoginProgressBar.setVisibility(View.VISIBLE);

        // The URL is the stored server address followed by "/ServicesPortal/activate?scheme=" and
        // the eight letters. It relies on mLoginActivity, which onCreate has already set, because
        // onCreate runs before onCreateView.
        mRandomScheme = genRandomScheme(8);
        mWebView = (WebView) fragmentView.findViewById(R.id.webview);
        UserParamsStorage userParamsStorage =
                (UserParamsStorage)mLoginActivity.getMapper().getValueForKey(UserParamsStorage.class);
        final String serverAddress = userParamsStorage.getServerAddress();
        final String loginUrl = serverAddress + "/ServicesPortal/activate?scheme=" + mRandomScheme;
        openUrl(loginUrl);
        return fragmentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLoginActivity = (LoginActivity)getActivity();
    }

    private void openUrl(final String url) {
      WebSettings webSettings = mWebView.getSettings();
      // JavaScript and DOM storage are turned on for the login page before it loads.
      webSettings.setJavaScriptEnabled(true);
      webSettings.setDomStorageEnabled(true);
      MelterioActivity melterioActivity = (MelterioActivity)getActivity();
      Mapper mapper = melterioActivity.getMapper();
      mWebView.setWebViewClient(new SecureWebViewClient(mapper) {
          @Override
          public boolean shouldOverrideUrlLoading(WebView view, String url) {
              // Returning true stops the WebView from loading the URL. A scheme match without a
              // code falls through to the base client.
              if (url.startsWith(mRandomScheme)) {
                  if (returnActivateCode(url)) {
                      return true;
                  }
              }
              return super.shouldOverrideUrlLoading(view, url);
          }
          @Override
          public void onPageFinished(WebView view, String url) {
              super.onPageFinished(view, url);
              // The mask hides after each page finishes, not only the first.
              mLoginMask.setVisibility(View.GONE);
              mLoginProgressBar.setVisibility(View.GONE);
          }
      });
      mWebView.loadUrl(url);
    }

    private boolean returnActivateCode(final String url) {
        boolean ret = true;
        final String[] urlParts = url.split("\\?ActivationCode=");
        if (urlParts.length < 2) {
            ret = false;
        } else {
            final String activateCode = urlParts[1];
            mLoginActivity.onGotAttachCredentialsHandler(null, null, activateCode);
        }

        return ret;
    }

    private String genRandomScheme(final int len) {
        final String AB = "abcdefghijklmnopqrstuvwxyz";
        // Each of the len characters is one of 26 letters chosen by SecureRandom.
        Random rnd = new SecureRandom();
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            sb.append(AB.charAt(rnd.nextInt(AB.length())));
        return sb.toString();
    }

    //UI callbacks
    @Override
    public void onServerTypeResolved(boolean isServerResolved) {
    }

    @Override
    public void signInResponseHandler(SignIn.Response theResponse) {
    }

    @Override
    public void exceptionHandler(EpicException.EpicErrorCode errorCode, String errorData) {
    }
}
