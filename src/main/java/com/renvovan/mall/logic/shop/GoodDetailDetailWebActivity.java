/*
 * Shows a product's full description page in a WebView. onCreate sets the layout and creates the
 * inflater, then initData reads the page URL from the launching intent, and initUI sets up the
 * WebView and loads that URL. This order matters because initUI reads both the url field and the
 * inflater. Links tapped inside the page load in the same WebView, and the back key steps back
 * through the WebView history before the activity itself handles it.
 */
package com.renvovan.mall.logic.shop;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selsatec.android.widget.BaseActivity;
import com.renvovan.mall.IntentFactory;
import com.renvovan.rainbowchat.R;

/**
 * 商品详情界面中的“详情页（即完整商品介绍）”界面实现类。
 * 
 */
public class GoodDetailDetailWebActivity extends BaseActivity
{
	private String url;
	private WebView webView;
	View progressView;
	LayoutInflater inflater;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.common_mall_web_view);
		
		inflater = LayoutInflater.from(this);
		
		// 界面数据初始化
		initData();

		// 界面UI初始化
		initUI();

		// 界面上各种监听事件初始化
		initListener();
	}
	
	private void initData()
	{
		url = IntentFactory.parseGoodDetailDetailActivityIntent(getIntent());
	}
	
	private void initUI()
	{
		webView = (WebView) findViewById(R.id.view_web_webview);
		progressView = inflater.inflate(R.layout.common_mall_web_view_progress, null);
		
		// 构造WebSettings并修改属性
		WebSettings webSettings = webView.getSettings();
		webSettings.setUseWideViewPort(true); // 设置此属性，任意比例缩放。大视图模式
		webSettings .setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);// 设置WebView布局算法：单列模式
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true); // 缩放
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR); 
		webSettings.setBuiltInZoomControls(true);// 出现缩放比例工具条 
		
		// The client is installed before loadUrl, so link navigations inside the loaded page
		// already pass through shouldOverrideUrlLoading.
		webView.setWebViewClient(new mWebViewClient());
		// 加载URL，并跳转
		try
		{
			webView.loadUrl(url);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private class mWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			try
			{
				// The new URL is loaded into the same view, so the user stays inside this screen
				// rather than being sent to another app.
				view.loadUrl(url);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return true; //If you return true, WebView will assume the host application will handle the URL, if you return false, WebView will continue to load the URL as usual.
		}
	}

	private void initListener()
	{
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
        // While the WebView has history, back goes to the previous page and the key is consumed;
        // only on the first page does the default back handling run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
