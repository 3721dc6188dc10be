/*
 * Shows a fixed detail screen for a good: initViews sets the layout, title bar and title.
 */
package com.renvovan.mall.logic.shop;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.R;

/**
 * 商品详情的详细介绍界面。
 */
public class GoodDetailDetailActivity extends DataLoadableActivity
{
	@Override
	protected void initViews()
	{
		this.customeTitleBarResId = R.id.common_mall_shop_layout_good_detail_detail_titleBar;
		setContentView(R.layout.common_mall_shop_layout_good_detail_detail);

		setTitle(R.string.common_mall_shop_good_detail_detail_title);
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		// Returns null, since nothing is fetched for this screen.
		return null;
	}

	/**
	 * Left empty, because there is no data to show.
	 */
	@Override
	protected void refreshToView(Object dataToRefresh)
	{
		
	}

}
