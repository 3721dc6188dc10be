package com.renvovan.rainbowchat.logic.chat_friend.gift.meta;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.selsatec.epc.common.util.MapNoHash;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

/**
 * 聊天中可以赠送或索要的礼物清单（从服务端加载）。
 */
public class GiftsMeta
{
	private final static String TAG = GiftsMeta.class.getSimpleName();

	/** 礼物清单（礼物标识 -> 礼物），按服务端给出的顺序排列 */
	private MapNoHash<String, Gift> giftsData = new MapNoHash<String, Gift>();

	private boolean hasLoaded = false;

	/**
	 * 是否已成功加载过礼物清单。
	 */
	public boolean isHasLoaded()
	{
		return hasLoaded;
	}

	/**
	 * 从服务端加载礼物清单（同步执行，须在非UI线程中调用）。加载失败时保持未加载状态。
	 */
	public synchronized void loadDatas()
	{
		try
		{
			DataFromServer dfs = HttpRestHelper.queryGiftsFromServer();
			if(dfs == null || !dfs.isSuccess() || dfs.getReturnValue() == null)
			{
				Log.w(TAG, "礼物清单加载失败！");
				return;
			}
			Gift[] gifts = new Gson().fromJson((String) dfs.getReturnValue(), Gift[].class);
			giftsData.clear();
			if(gifts != null)
			{
				for(Gift g : gifts)
				{
					if(g != null && g.getGift_ident() != null)
						giftsData.put(g.getGift_ident(), g);
				}
			}
			hasLoaded = true;
		}
		catch (Exception e)
		{
			Log.w(TAG, "礼物清单加载失败："+e.getMessage(), e);
		}
	}

	/**
	 * 按礼物标识取礼物。
	 *
	 * @return 没有该礼物时返回null
	 */
	public Gift getGift(String giftIdent)
	{
		return giftIdent == null ? null : giftsData.get(giftIdent);
	}

	public MapNoHash<String, Gift> getGiftsData()
	{
		return giftsData;
	}

	/**
	 * 在ImageView上显示礼物图片。
	 *
	 * @param resDrawableName 礼物图片的drawable资源名（{@link Gift#getRes_drawable_id()}），
	 *                        本APP中没有该资源时显示默认的礼物图片
	 */
	public static void showGiftDrawable(Context context, ImageView iv, String resDrawableName)
	{
		if(iv == null)
			return;
		int resId = (resDrawableName == null ? 0
				: context.getResources().getIdentifier(resDrawableName, "drawable", context.getPackageName()));
		iv.setImageResource(resId != 0 ? resId : R.drawable.chathelpers_gift_default);
	}
}
