/*
 * A tab container for one product's detail screens. It reads the product from its intent and adds
 * three tabs, for basic info, the full web detail and comments. Each tab hosts a child activity
 * started from an intent built from that same product, and the basic tab opens first. The activity
 * registers itself with AppManager when created and removes itself when destroyed.
 */
package com.renvovan.mall.logic.shop;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;

import com.selsatec.android.AppManager;
import com.renvovan.mall.IntentFactory;
import com.renvovan.mall.shop.dto.Device;
import com.renvovan.rainbowchat.R;

/**
 * 商品详情Portal（容器）界面实现类。
 * 
 */
public class GoodDetailPortalActivity extends TabActivity
{
	private TabHost tabNavigator = null;
	
	private Device goodInfoForInit = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// 注意：下面一行代码必须放到onCreate()中，否则会出错
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The no-title feature is requested before super.onCreate and before init calls
		// setContentView, because window features cannot be requested once content is set.
		super.onCreate(savedInstanceState);
		AppManager.getAppManager().addActivity(this);
		
		init();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		AppManager.getAppManager().removeActivity(this);
	}

	private void init()
	{
		// The product is parsed first because every tab intent below is built from it.
		this.goodInfoForInit = IntentFactory.parseGoodDetailActivityIntent(this.getIntent());

		this.setContentView(R.layout.common_mall_shop_layout_good_detail_portal);
		
		String detailTitle = this.getString(R.string.common_mall_shop_good_detail_portal_detail);
		String normalTitle = this.getString(R.string.common_mall_shop_good_detail_portal_normal);
		String evaluateTitle = this.getString(R.string.common_mall_shop_good_detail_portal_evaluate);
		
		this.tabNavigator = this.getTabHost();
		// The tabs are added in the order basic, detail, evaluate. Each tab's title string is also
		// its tag.
		this.tabNavigator.addTab(getTabSpec(normalTitle, R.drawable.common_detail_portal_tab_bg_basic, 
				IntentFactory.createGoodDetailActivityIntent(this, this.goodInfoForInit)));
		this.tabNavigator.addTab(getTabSpec(detailTitle, R.drawable.common_detail_portal_tab_bg_detail, 
				IntentFactory.createGoodDetailDetailWebActivityIntent(this, this.goodInfoForInit)));
		this.tabNavigator.addTab(getTabSpec(evaluateTitle, R.drawable.common_detail_portal_tab_bg_comment, 
				IntentFactory.createGoodDetailEvaluateActivityIntent(this, this.goodInfoForInit)));
		// Selecting by tag works because getTabSpec uses the title as the tag; two equal title
		// strings would give two tabs the same tag.
		this.tabNavigator.setCurrentTabByTag(normalTitle);
	}
	
	private TabHost.TabSpec getTabSpec(String title, int iconResId, Intent intent)
	{
		return this.tabNavigator.newTabSpec(title)
				.setIndicator(getTabItemView(iconResId, title))
				.setContent(intent);
	}
	
	private View getTabItemView(int iconResId, String title)
	{
		View v =  LayoutInflater.from(this).inflate(R.layout.common_mall_shop_layout_good_detail_portal_tab_item, null);
		
		ImageView iconView = (ImageView)v.findViewById(R.id.common_mall_shop_layout_good_detail_portal_tab_item_iconView);
		
		// Only the icon is bound here. If the layout has no icon view, the tab is shown with no
		// icon at all.
		if(iconView != null)
			iconView.setImageResource(iconResId);
		
		return v; 
	}
}
