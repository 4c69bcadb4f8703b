/*
 * Shows a file preview in a WebView pointed at the server portal's preview page, signed in by
 * putting the session's auth token into a JSESSIONID cookie. The server address and file href come
 * from the fragment arguments; the layout and view ids are shared with the forgot-password screen.
 * A WebViewClient watches each loaded resource. Once the viewer's license resource loads, it hides
 * the viewer's close button with injected JavaScript and hides the progress bar.
 */
package com.melterio.preview;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.cloudboxshare.R;
import com.melterio.basic.Mapper;
import com.melterio.core.MelterioActivity;
import com.melterio.pluginsInterfaces.Session;
import com.melterio.views.SecureWebViewClient;

public class PreviewOnlyView extends Fragment {

    public static final String FILE_HREF = "fileHref";
    public static final String SERVER_ADDRESS = "serverAddress";

    /**
     * The full URL is the server address, this fragment part, the file href, then the query that
     * marks it as a mobile app preview.
     */
    private static final String URL_FIRST_PART = "/ServicesPortal/#/cloudDrive/";
    private static final String URL_SECOND_PART = "?mobileAppPreview=true";

    private MelterioActivity melterioActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View fragmentView = inflater.inflate(R.layout.login_forgot_password, container, false);
        String fileHref = getArguments().getString(FILE_HREF);
        String serverAddress = getArguments().getString(SERVER_ADDRESS);

        final ProgressBar loginForgotPasswordProgress = (ProgressBar) fragmentView.findViewById(R.id.loginForgotPasswordProgress);

        final WebView webView = (WebView) fragmentView.findViewById(R.id.loginForgotPasswordView);
        // JavaScript must be on both for the portal page and for the script injected in
        // onLoadResource.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());

        melterioActivity = (MelterioActivity) getActivity();
        Mapper mapper = melterioActivity.getMapper();

        webView.setWebViewClient(new SecureWebViewClient(mapper) {
            @Override
            public void onLoadResource(WebView view, String url) {
                // Runs for every resource the page loads. Only the license request hides the close
                // button, taking the first element with that class, and ends the progress
                // indicator.
                if (url.contains("/ServicesPortal/pcc/License/ClientViewer")) {
                    view.loadUrl("javascript:(function() {"
                            + "document.getElementsByClassName('pcc-close-button')[0].style.display='none'; "
                            + "})()");
                    loginForgotPasswordProgress.setVisibility(View.GONE);
                }

            }
        });

        // The session is read from the activity's Mapper at view creation, so the cookie carries
        // the token current at that moment.
        Session session = (Session) melterioActivity.getMapper().getValueForKey(Session.class);
        final String authKey = session.getAuthToken();

        //getFullURl
        final String url = serverAddress + URL_FIRST_PART + fileHref + URL_SECOND_PART;
        // Stale session cookies are cleared before the auth cookie is set, and the cookie is set
        // only once the clearing is done, so it is not removed with the old ones. From Lollipop the
        // clearing is asynchronous; before it, it needs CookieSyncManager and clears all cookies.
        // The URL embeds the file href unencoded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeSessionCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean arg0) {
                    CookieManager.getInstance().setCookie(url, "JSESSIONID=" + authKey);
                    webView.loadUrl(url);
                }
            });
        } else {
            CookieSyncManager mCookieSyncManager = CookieSyncManager.createInstance(melterioActivity);
            mCookieSyncManager.startSync();
            CookieManager mCookieManager = CookieManager.getInstance();
            mCookieManager.removeAllCookie();
            mCookieSyncManager.stopSync();
            mCookieManager.setCookie(url, "JSESSIONID=" + authKey);
            webView.loadUrl(url);
        }
        return fragmentView;

    }
}
