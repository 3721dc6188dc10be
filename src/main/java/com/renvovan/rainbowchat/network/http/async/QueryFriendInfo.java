/*
 * Looks up one user on the server by mail or by uid and then acts on the UI thread: a reply that
 * parses into a user entity opens the friend info screen, and anything else shows a not-found
 * dialog whose form depends on which lookup was used. doInBackground copies the lookup values into
 * fields so that onPostExecuteImpl and the dialog button callback can read them later. The task
 * must be run with four positional params in the order mail flag, mail, uid, own uid.
 */
package com.renvovan.rainbowchat.network.http.async;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.IntentFactory;

/**
 * 好友信息查询任务。
 */
public class QueryFriendInfo extends DataLoadingAsyncTask<Object, Integer, DataFromServer>
{
	/**
	 * Set in doInBackground and read afterwards in onPostExecuteImpl to choose which not-found
	 * dialog to show.
	 */
	private boolean useMail = false;
	private String mailOfFriend = null;
	private String uidOfFriend = null;

	public QueryFriendInfo(Activity context)
	{
		super(context, context.getString(R.string.general_loading));
	}

	@Override
	protected DataFromServer doInBackground(Object... params)
	{
		// The casts depend on exactly this order: Boolean mail flag, mail string, uid string, own
		// uid string. A shorter array throws ArrayIndexOutOfBoundsException, and a null flag
		// throws NullPointerException when it is unboxed.
		this.useMail = (Boolean)params[0];
		this.mailOfFriend = (String)params[1];
		this.uidOfFriend = (String)params[2];
		String myUserId = (String)params[3];

		return HttpRestHelper.submitGetFriendInfoToServer(this.useMail, this.mailOfFriend, this.uidOfFriend, myUserId);
	}
	
	@Override
	protected void onPostExecuteImpl(Object dataObj)
	{
		Log.d("QueryFriendInfo", String.valueOf(dataObj));
		Log.d("QueryFriendInfo", "我到这里了");
		if(dataObj != null)
		{
			// 解析服务器返回的数据
			UserElementEntity newFriendUInfo = HttpRestHelper.parseGetFriendInfoFromServer((String)dataObj);

			// 如果服务器有返回正确的好友信息（说明好友存在、是真实的）
			if(newFriendUInfo != null)
			{
				// 进入到获取好友详细信息的界面
				context.startActivity(IntentFactory.createFriendInfoIntent(context, newFriendUInfo, 2, null));
				// Returning here keeps the not-found dialog below from also appearing after the
				// screen has been started.
				return;
			}
		}

		// 服务器没有返回正常的好友信息数据，则可能是好友不存在
		if (useMail) {
			// In the mail lookup, the positive button opens the invite screen with the searched
			// mail, so a missing user can be invited instead.
			new MaterialDialog.Builder(context)
				.title(R.string.sns_find_firend_form_mail_not_exist)
				.content(R.string.sns_find_firend_form_mail_not_exist_tip)
				.positiveText(R.string.sns_find_firend_form_invite_uid)
				.negativeText(R.string.general_back)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						context.startActivity(IntentFactory.createInviteFriendIntent((Activity) context, mailOfFriend));
					}
				}).show();
		} else {
			// The uid lookup shows only an OK button and offers no follow-up action.
			new MaterialDialog.Builder(context)
				.title(R.string.general_tip)
				.content(R.string.sns_find_firend_form_uid_not_exist_tip)
				.positiveText(R.string.general_ok)
				.show();
		}
	}
}
