/*
 * Looks up a user on the server by uid or by phone and opens that user's info screen, passing
 * along where it was opened from; when nothing is found it shows a tip dialog. The Activity given
 * to the constructor supplies the loading text and is used to start the info screen and show the
 * dialog.
 */
package com.renvovan.rainbowchat.api;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.enums.GetFriendInfoTypeEnum;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.IntentFactory;

/**
 * 查找用户并打开其用户信息界面的ASYNC任务（与 network.http.async.QueryFriendInfo 的做法相同）。
 * <p>
 * 参数依次为：查找方式（{@link GetFriendInfoTypeEnum#getValue()}）、查找内容（uid，或“区号$号码”）。
 * 找到时打开用户信息界面，否则提示该用户不存在。
 */
public class FindFriendAsyncTask extends DataLoadingAsyncTask<Object, Integer, DataFromServer>
{
	/** 打开用户信息界面的来源（1表示从群中打开） */
	private int initiator = 2;
	/** 从群中打开时的群id */
	private String gid = null;

	public FindFriendAsyncTask(Activity context)
	{
		super(context, context.getString(R.string.general_loading));
	}

	/**
	 * @param initiator 打开用户信息界面的来源（1表示从群中打开）
	 * @param gid 从群中打开时的群id
	 */
	public FindFriendAsyncTask(Activity context, int initiator, String gid)
	{
		this(context);
		this.initiator = initiator;
		this.gid = gid;
	}

	@Override
	protected DataFromServer doInBackground(Object... params)
	{
		UserElementEntity localUserInfo = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		// params must hold an Integer type and a String value; there is no length check, so both
		// are required. With no logged-in user a null uid is sent.
		int type = (Integer) params[0];
		String value = (String) params[1];
		return HttpRestHelper.submitFindFriendToServer(type, value, localUserInfo == null ? null : localUserInfo.getUser_uid());
	}

	@Override
	protected void onPostExecuteImpl(Object dataObj)
	{
		if(dataObj != null)
		{
			// A null reply and a reply that parses to no user both fall through to the not-found
			// dialog.
			UserElementEntity friendInfo = HttpRestHelper.parseGetFriendInfoFromServer((String) dataObj);
			if(friendInfo != null)
			{
				context.startActivity(IntentFactory.createFriendInfoIntent(context, friendInfo, initiator, gid));
				return;
			}
		}

		new MaterialDialog.Builder(context)
				.title(R.string.general_tip)
				.content(R.string.sns_find_firend_form_uid_not_exist_tip)
				.positiveText(R.string.general_ok)
				.show();
	}
}
