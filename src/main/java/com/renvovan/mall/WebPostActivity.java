package com.renvovan.mall;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selsatec.android.widget.BaseActivity;
import com.renvovan.rainbowchat.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * 以 POST 方式打开一个网页的界面（如提交到 PayPal 快速结账页面），网页中的链接仍在本界面中打开。
 * <p>
 * 地址和要提交的数据（form 格式文本）由 {@link IntentFactory#createWebPostActivityIntent} 传入。
 */
public class WebPostActivity extends BaseActivity
{
	private WebView webView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_mall_web_view);

		ArrayList datas = IntentFactory.parseWebPostActivityIntent(getIntent());
		String url = (String) datas.get(0);
		String data = (String) datas.get(1);

		webView = (WebView) findViewById(R.id.view_web_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				view.loadUrl(url);
				return true;
			}
		});
		webView.postUrl(url, (data == null ? "" : data).getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void onBackPressed()
	{
		if (webView != null && webView.canGoBack())
			webView.goBack();
		else
			super.onBackPressed();
	}
}
