/*
 * Builds the About screen: onCreateView colors the name and version labels from MainActivity's
 * theme getters, shows a download link only when account flag 15 is set, and wires the
 * privacy-policy link and the long-press copy handlers. The privacy link loads its URL into an
 * embedded WebView, and half a second later showBody swaps the about panel for the body panel that
 * holds it; handleBack swaps them back. The WebView's client passes mailto: links to an external
 * app and SSL errors to a dialog. A static instance, set in onAttach and cleared in onDetach,
 * backs getInstance and isShowing.
 */
package com.pelvino.triton;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.ToastHelper;

public class AboutFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener
{
	/**
	 * Holds the most recently attached fragment; onDetach clears it only while it still points at
	 * the fragment being detached.
	 */
	private static AboutFragment instance = null;
	
	/**
	 * showBody and handleBack switch which of body and root is visible.
	 */
	private LinearLayout body = null;
	private RelativeLayout root = null;
	private TextView appVersion = null;
	private TextView buildVersion = null;
	private TextView extraInfo = null;
	/**
	 * Text copied after the version lines when the extra-info label is long-pressed; each "<br/>"
	 * in it becomes a newline.
	 */
	private String extraText = "";
	private WebView termsView = null;

	public static AboutFragment getInstance()
	{
		return instance;
	}
	
	/**
	 * Returns false when no fragment is attached, otherwise the base class's active check.
	 */
	public static boolean isShowing()
	{
		if (instance == null)
		{
			return false;
		}
		return instance.isCurrentlyActive();
	}
	
	private class TermsWebClient extends WebViewClient
	{
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
		{
			// The handler is passed on unresolved, so a dialog tied to this screen's content type
			// decides whether loading goes on or is cancelled.
			AppUtils.showSslErrorDialog(contentType, handler);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			super.shouldOverrideUrlLoading(view, url);
			String mailToUrl = "mailto:";
			// A mailto link is sent to an external app through ACTION_VIEW, and returning true
			// stops the WebView from loading it even if no app can take it; any other URL returns
			// false so the WebView loads it itself.
			if (url.startsWith(mailToUrl))
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					// No app can handle the mail link; stay on the page.
				}
				return true;
			}
			return false;
		}
	}
	
	public AboutFragment()
	{
		// The screen type is set in the constructor, so base-class code sees About from the start.
		contentType = ChatHelper.ScreenType.About;
	}
	
	private void showBody()
	{
		root.setVisibility(View.GONE);
		body.setVisibility(View.VISIBLE);
	}
	
	private void openUrl(String url)
	{
		// A null or empty URL only shows a toast and leaves both panels as they are.
		if (TextUtils.isEmpty(url))
		{
			ToastHelper.showToastWithDuration(LanguageManager.getLocalized("V326", "Page not found"), -1);
			return;
		}
		termsView.loadUrl(url);
		
		// The body is revealed 500 ms after the load starts, not when the page finishes; the
		// Handler posts on the looper of the calling thread.
		Handler handler = new Handler();
		handler.postDelayed(this::showBody, 500);
	}
	
	private static void setInstance(AboutFragment fragment)
	{
		instance = fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.about_fragment, container, false);
		// This local shadows the field: it is the outer layout that gets the accent background,
		// while this.root is the about panel that showBody hides.
		LinearLayout root = view.findViewById(R.id.abtfLlRoot);
		this.root = view.findViewById(R.id.abtfRlAbout);
		this.body = view.findViewById(R.id.abtfLlBody);
		
		TextView appName = view.findViewById(R.id.abtfTvAppName);
		appVersion = view.findViewById(R.id.abtfTvAppVersion);
		buildVersion = view.findViewById(R.id.abtfTvAppBuildVersion);
		TextView download = view.findViewById(R.id.abtfTvDownloadLatest);
		extraInfo = view.findViewById(R.id.abtfTvAppExtraInfo);
		
		appName.setTextColor(MainActivity.getDisplayNameColor());
		appVersion.setTextColor(MainActivity.getDisplayNameColor());
		buildVersion.setTextColor(MainActivity.getDisplayNameColor());

		extraInfo.setTextColor(MainActivity.getLastMsgTextColor());
		
		appVersion.setText("Version : 1.3.15210615");
		
		buildVersion.setText("Build Version : 1.3.15210615");
		
		// When bit 15 of the account flags is set, the download label is shown underlined and
		// opens the store page through AppUtils on tap; otherwise it is removed from layout.
		boolean isLatestVersion = MainActivity.accountInfo.isFlagSet(15);
		if (isLatestVersion)
		{
			download.setText(LanguageManager.formatString("", "Latest version%s available", ""));
			download.setVisibility(View.VISIBLE);
			download.setPaintFlags(download.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			download.setOnClickListener(v -> AppUtils.openPlayStore(MainActivity.getInstance()));
		}
		else
		{
			download.setVisibility(View.GONE);
		}
		
		TextView privacyPolicy = view.findViewById(R.id.abtfTvPrivacyPolicy);
		TextView aboutPoweredBy = view.findViewById(R.id.abtfTvAboutPoweredBy);
		
		privacyPolicy.setText(LanguageManager.getLocalized("V423", "Privacy Policy"));
		aboutPoweredBy.setText(LanguageManager.getLocalized("", "Powered by Acmesoft"));
		privacyPolicy.setPaintFlags(privacyPolicy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		
		termsView = view.findViewById(R.id.abtfWvTerms);
		// Pages loaded by openUrl may run scripts.
		termsView.getSettings().setJavaScriptEnabled(true);
		termsView.setWebViewClient(new TermsWebClient());
		
		root.setBackgroundColor(MainActivity.getThemeColorAccent());
		
		// Long-press on either version label copies the version text; on the extra-info label
		// extraText is also appended, but onStart later removes that label's listener and hides
		// it.
		appVersion.setOnLongClickListener(this);
		buildVersion.setOnLongClickListener(this);
		extraInfo.setOnLongClickListener(this);
		privacyPolicy.setOnClickListener(this);
		return view;
	}
	
	@Override
	public void onPause()
	{
		AppUtils.clearSdkCache();
		super.onPause();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		MainActivity.getInstance().showTitle(LanguageManager.getLocalized("V38", "About and Help"), null);
		// onStart runs after onCreateView, so each time the screen starts the extra-info label
		// ends up hidden with no long-press listener.
		hideExtraInfo();
	}
	
	/**
	 * Returns true and goes back to the about panel while the web body is showing; returns false,
	 * so the caller handles back, when the body is hidden or the view is not yet created.
	 */
	public boolean handleBack()
	{
		if (body != null && body.getVisibility() == View.VISIBLE)
		{
			root.setVisibility(View.VISIBLE);
			body.setVisibility(View.GONE);
			return true;
		}
		return false;
	}
	
	public void hideExtraInfo()
	{
		extraInfo.setOnLongClickListener(null);
		extraInfo.setVisibility(View.GONE);
	}
	
	@Override
	public void onClick(View view)
	{
		int id = view.getId();
		if (id == R.id.abtfTvPrivacyPolicy)
		{
			// The privacy-policy label is the only view given this click listener; its URL comes
			// from ChatConfig, and an empty one ends in openUrl's toast.
			openUrl(ChatConfig.getPrivacyPolicyUrl());
		}
	}
	
	@Override
	public boolean onLongClick(View view)
	{
		// The copied text is a header line, the app-version text and the build-version text, one
		// per line; for the extra-info label a blank line and extraText follow.
		StringBuilder sb = new StringBuilder();
		sb.append("---" + "Triton" + "---").append("\n");
		sb.append(appVersion.getText().toString()).append("\n");
		sb.append(buildVersion.getText().toString());
		
		int id = view.getId();
		if (id == R.id.abtfTvAppExtraInfo)
		{
			sb.append("\n\n");
			sb.append(extraText.replace("<br/>", "\n"));
		}
		AppUtils.copyToClipboard(MainActivity.getInstance(), sb.toString(), true);
		// Returning false reports the long press as not consumed, even though the copy has already
		// been done.
		return false;
	}

	@Override
	public void onAttach(Context context)
	{
		setInstance(this);
		super.onAttach(context);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// The guarded clear keeps a newer fragment, already stored in instance, from being wiped.
		if (instance == this)
		{
			setInstance(null);
		}
	}
}
