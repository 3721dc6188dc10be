package com.renvovan.rainbowchat.logic.chat_friend.gift.meta;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

import java.util.LinkedHashMap;

/**
 * 本地登陆用户礼品包中（别人送的、尚未兑换成积分）的礼物：礼物标识 -> 数量（从服务端加载）。
 */
public class GiftInPackageMeta
{
	private final static String TAG = GiftInPackageMeta.class.getSimpleName();

	/** 礼物标识 -> 数量，按服务端给出的顺序排列 */
	private LinkedHashMap<String, Integer> giftsInPackageData = new LinkedHashMap<String, Integer>();

	private boolean hasLoaded = false;

	public boolean isHasLoaded()
	{
		return hasLoaded;
	}

	/**
	 * 从服务端加载本地登陆用户的礼品包（同步执行，须在非UI线程中调用）。加载失败时保持未加载状态。
	 */
	public synchronized void loadDatas(Context context)
	{
		UserElementEntity localUser = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if(localUser == null)
			return;
		try
		{
			DataFromServer dfs = HttpRestHelper.queryGiftsInPackageFromServer(localUser.getUser_uid());
			if(dfs == null || !dfs.isSuccess() || dfs.getReturnValue() == null)
			{
				Log.w(TAG, "礼品包加载失败！");
				return;
			}
			JsonArray rows = JsonParser.parseString((String) dfs.getReturnValue()).getAsJsonArray();
			giftsInPackageData.clear();
			for(JsonElement e : rows)
			{
				JsonObject o = e.getAsJsonObject();
				giftsInPackageData.put(o.get("gift_ident").getAsString(), o.get("gift_count").getAsInt());
			}
			hasLoaded = true;
		}
		catch (Exception e)
		{
			Log.w(TAG, "礼品包加载失败："+e.getMessage(), e);
		}
	}

	/**
	 * 礼品包中的礼物（礼物标识 -> 数量）。
	 */
	public LinkedHashMap<String, Integer> getGiftsInPackageData()
	{
		return giftsInPackageData;
	}

	/**
	 * 清空本地的礼品包数据并标记为未加载（如兑换积分之后，随后重新加载）。
	 *
	 * @return 本对象
	 */
	public synchronized GiftInPackageMeta clearAll()
	{
		giftsInPackageData.clear();
		hasLoaded = false;
		return this;
	}
}
