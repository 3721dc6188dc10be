/*
 * Defines the skeleton that the gift panel relies on: subclasses supply view lookup, closing,
 * lifecycle hooks and three data-loaded callbacks. This class starts the asynchronous loads and
 * routes each result to its callback. Each load runs its own GiftsProvider task with an Observer,
 * so the three results arrive independently and none waits on another. It also creates the shared
 * radio-button listener that shows or hides a bound page.
 */
package com.renvovan.rainbowchat.logic.chat_friend.gift;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;

import com.renvovan.rainbowchat.logic.chat_friend.gift.meta.GiftInPackageMeta;
import com.renvovan.rainbowchat.logic.chat_friend.gift.meta.GiftsMeta;

import java.util.Observable;
import java.util.Observer;

/**
 * UI的初始化实现类.
 * 因系根类，所以这里写的一般是“对此UI来说应该给默认规定些什么”的流程控制等.
 */
public abstract class GiftsToolsUIWraperRoot
{
	// null表示未设置parentActivity
	private Activity parentActivity = null;
	
	/**
	 * The activity is handed to every GiftsProvider task started below.
	 */
	public GiftsToolsUIWraperRoot(Activity _parentActivity)
	{
		this.parentActivity = _parentActivity;
	}
	
	/**
	 * 创建一个通用的 {@link CompoundButton.OnCheckedChangeListener} 监听器的封装代码.
	 * 
	 * @param bindedView
	 * @return
	 */
	protected CompoundButton.OnCheckedChangeListener createOnCheckedChangeListener(final View bindedView)
	{
		// The returned listener shows bindedView when its button is checked and hides it
		// otherwise.
		return new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					bindedView.setVisibility(View.VISIBLE);
				}
				else
				{
					bindedView.setVisibility(View.GONE);
				}

				// Passes the bound view, not the button, so subclasses identify the page that
				// changed.
				afterOnCheckedChange(bindedView, isChecked);
			}
		};
	}
	
	public abstract void  onParentResume();

	public abstract void  onParentPause();
	
	/**
	 * Default does nothing; subclasses override it to adjust other controls when a page shows or
	 * hides.
	 */
	protected void afterOnCheckedChange(final View buttonView, boolean isChecked)
	{	
	}
	
	protected abstract void closeUI();

	protected abstract View findViewById(int id);
	
	protected abstract void onGiftsMetaLoaded(GiftsMeta data);	

	protected abstract void onGiftInPackageMetaLoaded(GiftInPackageMeta data);
	
	protected abstract void onScoreLoaded(int score);
	
	/*----------------------------------------------------------------------------------- 数据加载类----------------------------------------------------------------------------------- */
	
	/**
	 * 全部资源数据的异步加载：
	 * <ul>
	 * 	<li>礼品资源列表数据；</li>
	 * 	<li>礼品包中的已领取未使用礼品数据；</li>
	 * 	<li>!!!用户数据中的积分数据统计.</li>
	 * </ul>
	 * 
	 * <b>注意：</b>礼品资源列表数据和礼品包中的已领取未使用礼品数据，为null时将不加载对应的数据.
	 * 
	 * @param giftsMeta
	 * @param clientGiftInPackageMeta
	 */
	public void loadAllDataAsync(GiftsMeta giftsMeta, GiftInPackageMeta clientGiftInPackageMeta)
	{
		// 加载礼品列表数据
		loadGiftsMetaDataAsync(giftsMeta);
		
		// 加载礼品包中的已领取未使用礼品数据
		loadGiftInPackageMetaDataAsync(clientGiftInPackageMeta);

		// 加载积分数据
		loadScoreDataAsync();
	}
	
	/**
	 * 礼包资源列表的异步加载.
	 * 
	 * @param giftsMeta 如果传null，则不加载
	 */
	public void loadGiftsMetaDataAsync(GiftsMeta giftsMeta)
	{
		// A null meta starts no task, so onGiftsMetaLoaded is not called at all for that load.
		if (giftsMeta != null)
		{
			// 礼品列表数据异步加载：
			new GiftsProvider.LoadGiftsMetaAsyncTask(parentActivity).execute(giftsMeta, new Observer()
			{
				@Override
				public void update(Observable o, Object arg)
				{
					GiftsMeta data = (GiftsMeta) arg;
					onGiftsMetaLoaded(data);
				}
			});
		}
	}

	/**
	 * 礼包包中的已领取未使用的礼品资源异步加载.
	 * 
	 * @param clientGiftInPackageMeta 如果传null，则不加载
	 */
	public void loadGiftInPackageMetaDataAsync(GiftInPackageMeta clientGiftInPackageMeta)
	{
		// Same null rule as above: nothing is loaded and the callback is not reached.
		if (clientGiftInPackageMeta != null)
		{
			// 已领取未使用的礼品包裹加载：
			new GiftsProvider.LoadGiftInPackageMetaAsyncTask(parentActivity).execute(clientGiftInPackageMeta, new Observer()
			{
				@Override
				public void update(Observable o, Object arg)
				{
					GiftInPackageMeta data = (GiftInPackageMeta) arg;
					onGiftInPackageMetaLoaded(data);
				}
			});
		}
	}

	/**
	 * 异步加载当前用户的累计积分.
	 */
	public void loadScoreDataAsync()
	{
		// 请求服务端API得到当前用户的累计积分统计数据：
		new GiftsProvider.QueryScoreAsyncTask(parentActivity, new Observer()
		{
			@Override
			public void update(Observable o, Object arg)
			{
				// arg must be an Integer; a null arg would throw NullPointerException when it is
				// unboxed.
				int data = ((Integer) arg).intValue();
				onScoreLoaded(data);
			}
		}).execute();
	}
}
