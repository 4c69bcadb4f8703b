/*
 * Shows the server's forgot-password page in a WebView, hiding the progress bar once the page
 * finishes loading.
 */
package com.melterio.MELTERIOMobile;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.melterio.basic.Mapper;
import com.melterio.core.MelterioActivity;
import com.melterio.views.SecureWebViewClient;

public class LoginForgotPasswordView extends Fragment {

	public static final String SERVER_ADDRESS = "serverAddress";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View fragmentView = inflater.inflate(R.layout.login_forgot_password,
				container, false);
		// The fragment needs arguments carrying SERVER_ADDRESS, since getArguments() is used
		// without a check.
		String serverAddress = getArguments().getString(SERVER_ADDRESS);
		final ProgressBar loginForgotPasswordProgress = (ProgressBar) fragmentView
				.findViewById(R.id.loginForgotPasswordProgress);
		WebView webView = (WebView) fragmentView
				.findViewById(R.id.loginForgotPasswordView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient());
		MelterioActivity melterioActivity = (MelterioActivity) getActivity();
		Mapper mapper = melterioActivity.getMapper();
		// Calls super so SecureWebViewClient keeps its own page handling; the override only adds
		// hiding the progress bar.
		webView.setWebViewClient(new SecureWebViewClient(mapper) {
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				loginForgotPasswordProgress.setVisibility(View.GONE);
			}
		});
		// Loads the forgot-password page
		String url = serverAddress
				+ "/ServicesPortal/login.html?mobileApp=true#/forgot-password";
		// No separator is inserted, so an address ending in "/" produces a double slash before the
		// path.
		webView.loadUrl(url);
		return fragmentView;
	}

}
