/*
 * Read-only gift grid for the user's gift package, showing each gift with its count. The total
 * count is reported through an abstract hook. refreshUI joins the package's ident-to-count map
 * with the gift catalog, which supplies names and pictures. If the catalog is not loaded yet,
 * refreshUI loads it asynchronously and calls itself again. giftCounts is shared between
 * refreshUI, which fills it, and the adapter's getView, which reads it, so rows show counts from
 * the latest refresh. The observer from getReceivedGiftObserverForGiftToolsUI reruns refreshUI on
 * the UI thread whenever a received-gift event carries package data.
 */
package com.renvovan.rainbowchat.logic.chat_friend.gift;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.android.widget.SimpleGridView;
import com.selsatec.android.widget.SimpleGridView.DefaultElementDTO;
import com.selsatec.android.widget.SimpleGridView.DefaultListAdapter;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.gift.meta.Gift;
import com.renvovan.rainbowchat.logic.chat_friend.gift.meta.GiftInPackageMeta;
import com.renvovan.rainbowchat.logic.chat_friend.gift.meta.GiftsMeta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * 礼物工具栏中“我的礼包”的界面：显示礼品包中的礼物及数量（只供查看，兑换积分由工具栏的按钮完成）。
 */
public abstract class GiftsPagerForPackage extends GiftsPagerForRoot
{
	/** 当前显示的礼物标识 -> 数量 */
	private HashMap<String, Integer> giftCounts = new HashMap<String, Integer>();

	public GiftsPagerForPackage(Activity parentActivity)
	{
		// The friend uid is null because this pager sends nothing; fireAction is empty.
		super(parentActivity, null
				, R.layout.widget_simple_viewpager
				, R.id.widget_simple_viewpager_layoutBottom
				, R.id.widget_simple_viewpager_viewPager);
	}

	/**
	 * 礼品包中礼物的总数量变化后被调用。
	 *
	 * @param num 礼物总数量
	 */
	protected abstract void nofityForPackageGiftsNumChanged(int num);

	/**
	 * 用礼品包数据刷新界面（每页8个礼物），并通知礼物总数量。
	 */
	public void refreshUI(final Activity parentActivity, final GiftInPackageMeta giftInPackageMeta)
	{
		GiftsMeta giftsMeta = GiftsProvider.getIntance().getGiftsMeta(false);
		// 礼物的名称和图片来自礼物清单：清单还没有加载时先（异步）加载，完成后再刷新
		if(!giftsMeta.isHasLoaded())
		{
			// The callback reruns refreshUI with the same package data. If loading yields null or
			// a catalog that is still not loaded, the view is left unchanged, and no further retry
			// is made here.
			new GiftsProvider.LoadGiftsMetaAsyncTask(parentActivity).execute(giftsMeta, new Observer()
			{
				@Override
				public void update(Observable o, Object arg)
				{
					GiftsMeta loaded = (GiftsMeta) arg;
					if(loaded != null && loaded.isHasLoaded())
						refreshUI(parentActivity, giftInPackageMeta);
				}
			});
			// Return here so the grid is never built from a catalog that is not loaded.
			return;
		}

		// Cleared before rebuilding, so gifts that left the package lose their stale counts.
		giftCounts.clear();
		ArrayList<DefaultElementDTO> listData = new ArrayList<DefaultElementDTO>();
		int total = 0;
		for(Map.Entry<String, Integer> e : giftInPackageMeta.getGiftsInPackageData().entrySet())
		{
			Gift gift = giftsMeta.getGift(e.getKey());
			// A null count is treated as 0, and zero or negative counts are skipped. Example: for
			// the package {a:3, b:0, c:2}, where c is missing from the catalog, only a is shown
			// and total is 3.
			int count = (e.getValue() == null ? 0 : e.getValue());
			// 不在礼物清单中的礼物无法显示
			if(gift == null || count <= 0)
				continue;
			giftCounts.put(gift.getGift_ident(), count);
			total += count;
			listData.add(new DefaultElementDTO(createAction(parentActivity, gift), gift.getGift_name(), null));
		}

		// The same page size of 8 is passed for both the pages and the indicators, so the two are
		// split the same way.
		super.putDatas(getViews(parentActivity, listData, 8), getPagerIndicators(parentActivity, listData.size(), 8));
		// The total counts only gifts that were actually displayed, not every entry in the
		// package.
		nofityForPackageGiftsNumChanged(total);
	}

	/**
	 * 收到礼物时（参数为 {礼物标识, GiftInPackageMeta}）刷新本界面的监听器，供礼物工具栏设置给IM监听者。
	 */
	public Observer getReceivedGiftObserverForGiftToolsUI()
	{
		return new Observer()
		{
			@Override
			public void update(Observable o, Object arg)
			{
				final Object[] desc = (Object[]) arg;
				// The event must be an array whose second element is the package data; anything
				// else is ignored.
				if(desc == null || desc.length < 2 || !(desc[1] instanceof GiftInPackageMeta))
					return;
				// Posted to the UI thread because refreshUI rebuilds views.
				parentActivity.runOnUiThread(() -> refreshUI(parentActivity, (GiftInPackageMeta) desc[1]));
			}
		};
	}

	@Override
	protected SimpleGridView createGridViewObj(final Activity parentActivity
			, final ArrayList<DefaultElementDTO> listData)
	{
		return new SimpleGridView(parentActivity
				, R.layout.chatting_gift_forsend_gridview
				, R.id.chatting_gift_forsend_gridview_id
				, R.layout.chatting_gift_forsend_gridview_item
				, R.id.chatting_gift_forsend_gridview_item_nameView
				, R.id.chatting_gift_forsend_gridview_item_imageView
				, listData)
		{
			@Override
			protected DefaultListAdapter createListAdapter(Activity parentActivity
					, int mainGridViewItemLayoutResId, int maingridviewitem_text_view_id
					, int maingridviewitem_image_view_id, ArrayList<DefaultElementDTO> listData)
			{
				ListAdapterImpl al = new ListAdapterImpl(parentActivity
						, mainGridViewItemLayoutResId, maingridviewitem_text_view_id
						, maingridviewitem_image_view_id);
				al.setListData(listData);
				return al;
			}
		};
	}

	/**
	 * 礼品包中的礼物只供查看，点选不做任何事。
	 */
	@Override
	protected void fireAction(Gift gift)
	{
	}

	/**
	 * 每个礼物显示名称、图片和数量。
	 */
	private class ListAdapterImpl extends DefaultListAdapter
	{
		public ListAdapterImpl(Activity context, int maingridview_item_resid
				, int maingridviewitem_text_view_id, int maingridviewitem_image_view_id)
		{
			super(context, maingridview_item_resid
					, maingridviewitem_text_view_id, maingridviewitem_image_view_id);
		}

		@Override
		public View getView(int index, View view, ViewGroup arg2)
		{
			final Gift gift = (Gift) listData.get(index).get__ident__();
			view = (view == null ? layoutInflater.inflate(itemResId, null) : view);

			TextView tv = (TextView) view.findViewById(maingridviewitem_text_view_id);
			ImageView iv = (ImageView) view.findViewById(maingridviewitem_image_view_id);
			TextView tvCount = (TextView) view.findViewById(R.id.chatting_gift_forsend_gridview_item_priceView);

			// The count comes from the last refreshUI. A gift with no entry shows ×0.
			Integer count = giftCounts.get(gift.getGift_ident());
			tv.setText(gift.getGift_name());
			GiftsMeta.showGiftDrawable(context, iv, gift.getRes_drawable_id());
			// The price view of the shared item layout is reused to show the count.
			tvCount.setText("×" + (count == null ? 0 : count));
			return view;
		}
	}
}
