/*
 * Lets the user type an email address and ask the server to send an invitation to it. An address
 * parsed from the launching intent, if present, prefills the field. Pressing send checks the
 * trimmed text: empty or badly formatted input sets an error on the field and stops. Otherwise a
 * SendInviteMail task submits the address along with the local user's nickname, mail and uid, then
 * shows a tip dialog unless the activity is finishing. Loading on create is switched off, and
 * queryData and refreshToView do nothing here.
 */
package com.renvovan.rainbowchat.logic.sns;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.ToolKits;

/**
 * 邀请朋友界面.
 */
public class InviteFriendActivity extends DataLoadableActivity
{
	private EditText editSendToMail = null;
	private TextView btnSend = null;
	
	/**
	 * Address from the intent, or null when none was passed; initViews only prefills the field
	 * when this is non-null.
	 */
	private String sendToMailForInit = null;
	
	@Override
	protected void initDataFromIntent() 
	{
		// 尝试从intent中获取要邀请好友（注册）的邮件
		sendToMailForInit = IntentFactory.parseInviteFriendIntent(getIntent());
	}
	
	@Override
	protected void initViews() 
	{
		customeTitleBarResId = R.id.sns_invite_friend_form_titleBar;
		setContentView(R.layout.sns_invite_friend_withmail_form);
		
		editSendToMail = (EditText)this.findViewById(R.id.invite_friend_form_sendToMailEdit);
		btnSend = (TextView)this.findViewById(R.id.invite_friend_form_sendBtn);
		
		// 设置本界面的标题
		this.setTitle(R.string.sns_invite_friend_form_title);
		// 本界面的数据在 onCreate后不用立即加载
		this.setLoadDataOnCreate(false);
		
		// 已传入要邀请的邮箱时的UI初始化处理
		if(sendToMailForInit != null)
		{
			// 填入邮箱
			editSendToMail.setText(sendToMailForInit);
		}
	}
	
	@Override
	protected void initListeners() 
	{
		this.btnSend.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// 首先对邮箱地址进行有效性校验
				if(String.valueOf(editSendToMail.getText()).trim().length() <= 0)
				{
					editSendToMail.setError(InviteFriendActivity.this.$$(R.string.sns_invite_friend_form_send_mail_hint));
					return;
				}
				// Both checks return before the task is created, so no request is sent for
				// rejected input.
				if(!ToolKits.isEmail(String.valueOf(editSendToMail.getText()).trim()))
				{
					editSendToMail.setError(InviteFriendActivity.this.$$(R.string.sns_invite_friend_form_validate_mail_not_format));
					return;
				}
				
				// 校验通过
				new SendInviteMail().execute();
			}
		});
	}
	
	// 发送邀请邮件的AsyncTask实现类
	private class SendInviteMail extends DataLoadingAsyncTask<String, Integer, DataFromServer>
	{
		public SendInviteMail() {
			// Passes the activity and the general loading text to the base task, which handles the
			// progress display.
			super(InviteFriendActivity.this, InviteFriendActivity.this.$$(R.string.general_loading));
		}
		
		@Override
		protected DataFromServer doInBackground(String... params)
		{
			// 开始调用Http访问向服务器发送邀请好友邮件请求
			return HttpRestHelper.submitInviteFriendToServer(String.valueOf(editSendToMail.getText()).trim() // 对方邮箱
					, MyApplication.getInstance(InviteFriendActivity.this).getIMClientManager().getLocalUserInfo().getNickname() // 我的昵称
					, MyApplication.getInstance(InviteFriendActivity.this).getIMClientManager().getLocalUserInfo().getUser_mail() // 我的邮件地址
					, MyApplication.getInstance(InviteFriendActivity.this).getIMClientManager().getLocalUserInfo().getUser_uid());// 我的用户ID
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			// 邀请邮件发送完成时处理

			// 如果当前页面已经被关闭，则直接返回
			if(isFinishing())
				return;
			
			new MaterialDialog.Builder(context).title(R.string.general_tip).content(R.string.sns_invite_friend_form_send_invite_success_message)
					.positiveText(R.string.general_ok).show();
		}
	}

	@Override
	protected void refreshToView(Object data)
	{
	}
	
	@Override
	protected DataFromServer queryData(String... params)
	{
		return null;
	}

}
