/*
 * Fetches one group's data from the server for a gid and the user's own id, then brings the local
 * group cache in line with the reply before acting on it. If the reply says the user is no longer
 * a member, the group is removed from the cache. If the user is a member, the cache entry is
 * refreshed, and the flag passed in params decides whether the group detail screen opens or the
 * entity goes to the SimpleCallback. A missing, unparseable or non-member reply always ends in the
 * same tip dialog.
 */
package com.renvovan.rainbowchat.network.http.async;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.framework.dto.DataFromServer;
import com.welrilix.baselib.interfaces.SimpleCallback;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.IntentFactory;

/**
 * 查询指定群组的资料。此类同样会验证用户是否属于此群的合法群成员哦。
 * <p>
 * 此类是专门用于处理查询到的群组信息并进行正确的流程构造用的。
 * 如果你只想得到群信息数据（用于你想要自已的流程构造用），请直接使用 {@link HttpRestHelper} 类中的相应方法。
 * <p>
 * 当查询到的群信息表明自已已不在此群内时，本类会将本地群列表缓存中的此群删除，免得出现各种“幽灵群”现象。
 */
public class QueryGroupInfo extends DataLoadingAsyncTask<Object, Integer, DataFromServer>
{
	private static final String TAG = QueryGroupInfo.class.getSimpleName();

	/** 普通查询群的上下文流程：查询到群信息后，直接显示群的信息界面 */
	public static final int NORMAL_QUERYGROUPINFO = 1;
	/** 转交查询群的上下文流程：查询到群信息后，把群信息交回给调用者就OK了 */
	public static final int TRANSFER_QUERYGROUPINFO = 2;

	/**
	 * Set only by the two-argument constructor and used only in the TRANSFER flow; when it is
	 * null, the parsed group is not handed on.
	 */
	private SimpleCallback simpleCallback;

	private String gid = null;
	private String myUserId = null;
	/**
	 * Stays -1 until doInBackground reads params[2]. A value that matches neither constant still
	 * updates the cache but opens no screen and makes no callback.
	 */
	private int flag = -1;

	public QueryGroupInfo(Activity context)
	{
		super(context, context.getString(R.string.general_loading));
	}

	public QueryGroupInfo(Context context,SimpleCallback simpleCallback )
	{
		super(context, context.getString(R.string.general_loading));

		this.simpleCallback = simpleCallback;
	}


	@Override
	protected DataFromServer doInBackground(Object... params)
	{
		// Expected params are the gid string, the own user id string and an Integer flag. The gid
		// and user id are kept in fields for the log lines after the request.
		this.gid = (String)params[0];
		this.myUserId = (String)params[1];
		//查询流程标识
		this.flag = (Integer)params[2];

		return HttpRestHelper.submitGetGroupInfoToServer(this.gid, this.myUserId);
	}

	@Override
	protected void onPostExecuteImpl(Object transferedObj)
	{
		boolean groupNotExist = true;

		// 解析查询到的群信息
		if(transferedObj != null)
		{
			GroupEntity newGroupInfo = HttpRestHelper.parseGetGroupInfoFromServer((String)transferedObj);
			// 如果从服务器查询到了群信息
			if(newGroupInfo != null)
			{
				// A reply for a user who has left the group still parses into an entity, so
				// membership is checked before the cache is changed.
				if(!newGroupInfo.myselfIsInGroup())
				{
					Log.i(TAG, "【查询群信息】gid="+this.gid+", myUserId="+this.myUserId+" 【结果：NO-我已不在此群内！】(尝试清除群列表缓存中的记录）");
					// 同时也清除本地群列表缓存
					MyApplication.getInstance(this.context).getIMClientManager().getGroupsProvider().remove(newGroupInfo.getG_id());
				}
				else
				{
					Log.i(TAG, "【查询群信息】gid="+this.gid+", myUserId="+this.myUserId+" 【结果：YES-我在此群内】(尝试更新群列表缓存中的信息为最新）");
					// 并且也更新本地群列表缓存的相应记录
					MyApplication.getInstance(this.context).getIMClientManager().getGroupsProvider().updateGroup(newGroupInfo);

					// startActivityForResult casts the context to Activity, so the NORMAL flow
					// needs the task to be built with an Activity.
					if(this.flag == NORMAL_QUERYGROUPINFO) {
						// 进入到群详细信息的界面
						((Activity) this.context).startActivityForResult(IntentFactory.createGroupIdIntent(this.context, newGroupInfo), 1);
					}
					else if(this.flag == TRANSFER_QUERYGROUPINFO){
						// 交给调用者就OK了
						if(this.simpleCallback != null) {
							this.simpleCallback.onSuccess(newGroupInfo);
						}
					}

					// Only the member branch clears this flag, so a non-member reply also ends at
					// the dialog below.
					groupNotExist = false;
				}
			}
		}

		if(groupNotExist)
		{
			// 提示用户此群已不存在或自已已不在群内
			String tip = "没有查到该群信息，该群已解散或您已不在群内！";
			
			new MaterialDialog.Builder(this.context)
					.title(R.string.general_tip)
					.content(tip)
					.positiveText(R.string.general_ok)
					.show();
		}
	}
}
