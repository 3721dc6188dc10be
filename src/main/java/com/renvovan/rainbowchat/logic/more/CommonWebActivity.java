/*
 * Shows a single web page inside the app. The address and title come from the launching intent,
 * the page is loaded once in initViews, and links followed from it stay in the same WebView
 * because a WebViewClient is installed. A progress bar appears when a page starts, takes the
 * loading percentage from the WebChromeClient, and is hidden when the page finishes. Back presses
 * walk the page history first, and the WebView is destroyed together with the activity.
 */
package com.renvovan.rainbowchat.logic.more;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.utils.IntentFactory;

/**
 * 通用网页界面（常见问题、意见反馈、协议等），在本界面内打开给定地址及其中的链接。
 */
public class CommonWebActivity extends DataLoadableActivity
{
	private String url = null;
	private String title = null;

	private WebView webView = null;
	private ProgressBar progressBar = null;

	@Override
	protected void initDataFromIntent()
	{
		url = getIntent().getStringExtra(IntentFactory.EXTRA_URL);
		title = getIntent().getStringExtra(IntentFactory.EXTRA_TITLE);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void initViews()
	{
		customeTitleBarResId = R.id.screens_common_web_titleBar;
		setContentView(R.layout.screens_common_web);
		setTitle(title);

		progressBar = (ProgressBar) findViewById(R.id.screens_common_web_progressBar);
		webView = (WebView) findViewById(R.id.screens_common_web_webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				progressBar.setVisibility(View.GONE);
			}
		});
		webView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				// newProgress runs from 0 to 100, which matches the progress bar's range only if
				// the layout keeps its default maximum of 100.
				progressBar.setProgress(newProgress);
			}
		});
		// With no URL extra the WebView stays blank and only the title is shown.
		if(url != null)
			webView.loadUrl(url);
		// Data loading is turned off because queryData returns null and refreshToView does
		// nothing.
		setLoadDataOnCreate(false);
	}

	@Override
	public void onBackPressed()
	{
		// 先在网页中后退
		if(webView != null && webView.canGoBack())
			webView.goBack();
		else
			super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		// webView is still null if initViews never ran, so destroy is only called on a WebView
		// that was actually created.
		if(webView != null)
			webView.destroy();
		super.onDestroy();
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		return null;
	}

	@Override
	protected void refreshToView(Object returnValue)
	{
	}
}
