/*
 * Shows the person to be added (nickname, signature and cached avatar) with a box for a
 * verification message of up to 100 characters. It sends the friend request when the title bar's
 * right button is tapped. initDataFromIntent copies the target from the launching intent into
 * friendInfoForInit. initViews reads that field to fill the header, and onClick reads it for the
 * target's uid and nickname. The request goes to FriendInfoActivity.sendAddFriendRequest along
 * with the local user's friend limit; queryData and refreshToView do nothing, so this screen loads
 * no data itself.
 */
package com.renvovan.rainbowchat.logic.sns;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.logic.more.avatar.ShowUserAvatar;
import com.renvovan.rainbowchat.utils.IntentFactory;

/**
 * 加好友时的验证信息填写界面。
 */
public class AddFriendActivity extends DataLoadableActivity
		implements View.OnClickListener
{	// 需通过intent传入数据过来
	/**
	 * Target user, taken as the first element of the list parsed from the intent; initViews and
	 * onClick both read it, so it has to be set before they run.
	 */
	private UserElementEntity friendInfoForInit = null;
	
	private ImageView iv_avatarView;
	private TextView tv_nickname, tv_signature, tv_text_count;
	private EditText et_content;

	@Override
	protected void initDataFromIntent()
	{
		// 从intent中取出要添加的好友信息
		friendInfoForInit = (UserElementEntity) IntentFactory.parseFriendInfoIntent(this.getIntent()).get(0);
	}

	@Override
	protected void initViews()
	{
		this.customeTitleBarResId = R.id.add_friend_title_bar;
		this.setContentView(R.layout.activity_add_friend);
		this.setTitle(R.string.sns_friend_request_send_form_title); // 标题：添加好友

		iv_avatarView = (ImageView) findViewById(R.id.iv_avatarView);
		tv_nickname = (TextView) findViewById(R.id.tv_nickname);
		tv_signature = (TextView) findViewById(R.id.tv_signature);
		tv_text_count = (TextView) findViewById(R.id.tv_text_count);
		et_content = (EditText) findViewById(R.id.et_content);

		getCustomeTitleBar().getRightGeneralButton().setVisibility(View.VISIBLE);
		// 右上角发送申请按钮文字
		getCustomeTitleBar().getRightGeneralButton().setText(R.string.chat_send_message);
		
		// With no target, the header views keep whatever their layout defines.
		if(friendInfoForInit != null)
		{
			tv_nickname.setText(friendInfoForInit.getNickname());

			// The signature is only set when CommonUtils reports it non-empty; otherwise the view
			// keeps its layout text.
			if(!CommonUtils.isStringEmpty(friendInfoForInit.getWhatsUp(), true))
				tv_signature.setText(friendInfoForInit.getWhatsUp());

			// 显示头像
			new ShowUserAvatar(this, friendInfoForInit.getUser_uid(), iv_avatarView, true, 197, 197)
			{
			}.showCahedAvatar();
		}
	}

	@Override
	protected void initListeners()
	{
		getCustomeTitleBar().getRightGeneralButton().setOnClickListener(this);
		// Caps input at 100 characters, which keeps the counter below from going past 100/100.
		et_content.setFilters(new InputFilter[]{
				new InputFilter.LengthFilter(100)
		});
		//监听文字并显示已输入字数
		et_content.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@SuppressLint("SetTextI18n")
			@Override
			public void afterTextChanged(Editable s) {
				// The counter shows the final length after each edit; for example, 12 characters
				// typed shows "12/100".
				tv_text_count.setText(s.length()+"/100");
			}
		});

	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.widget_title_right_generalBtn)
		{
			final UserElementEntity userInfo = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
			// The friend limit is the local user's maxFriend parsed as an int, falling back to "1"
			// when no local user info is loaded.
			final int maxFriend = CommonUtils.getIntValue(userInfo == null?"1":userInfo.getMaxFriend());
			// The message is trimmed, so a message of only spaces is sent as an empty string.
			String text = String.valueOf(et_content.getText().toString().trim());
			FriendInfoActivity.sendAddFriendRequest((Activity) context, friendInfoForInit.getUser_uid(),friendInfoForInit.getNickname(), maxFriend, text);
		}
	}
	
	@Override
	protected DataFromServer queryData(String... params)
	{
		return null;
	}
	
	@Override
	protected void refreshToView(Object userInfo1)
	{
		
	}
}
