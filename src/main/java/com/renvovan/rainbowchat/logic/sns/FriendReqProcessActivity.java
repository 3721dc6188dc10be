/*
 * Shows one incoming friend request, passed in through the intent, and lets the local user agree
 * to it or reject it. No server query is made for this screen: initViews renders the intent's
 * UserElementEntity directly and uses its Ex11 status to decide which buttons stay active. Agree
 * and reject each send a command on a background AsyncTask through MessageHelper, with the command
 * built by getProcessFriendRequestMeta. A zero return code counts as success, after which
 * setResultImpl lowers the add-friend alarm count, returns the requester's uid and the outcome to
 * the caller, and the activity finishes. Tapping the requester's info area starts a
 * FindFriendAsyncTask lookup by uid.
 */
package com.renvovan.rainbowchat.logic.sns;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.api.FindFriendAsyncTask;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.enums.GetFriendInfoTypeEnum;
import com.renvovan.rainbowchat.im.dto.CMDBody4ProcessFriendRequest;
import com.renvovan.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rainbowchat.logic.more.avatar.ShowUserAvatar;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.text.MessageFormat;
import java.util.ArrayList;

public class FriendReqProcessActivity extends DataLoadableActivity implements View.OnClickListener
{
	private static String TAG = FriendReqProcessActivity.class.getSimpleName();
	
	/** Activity返回参数名：被操作的用户Uid码 */
	public static final String RESULT_EXTRA_IDENT_PROCESSED_UID = "__friendInfoForInit__";
	/** Activity返回参数名：对请求的处理结果 {1==同意，2==拒绝} */
	public static final String RESULT_EXTRA_IDENT_PROCESSED_RESULT = "__friendInfoForResult__";

	private TextView viewNickname = null;
	private TextView viewUid = null;
	private TextView viewBz = null;
	private ImageView viewFace = null;
	private Button btnAgree = null;
	private Button btnReject = null;
	private TextView tv_spce = null;
	private LinearLayout friendInfoLL = null;
	/**
	 * Requester's data from the intent; initViews, the click handlers and the background tasks all
	 * dereference it, so it must be non-null once initDataFromIntent has run.
	 */
	private UserElementEntity friendInfoForInit = null;

	@Override
	protected void initDataFromIntent() {
		ArrayList<Object> al = IntentFactory.parseFriendReqProcessIntent(this.getIntent());
		// Only element 0 of the parsed intent list is used, cast to the requester entity.
		this.friendInfoForInit = (UserElementEntity)al.get(0);
	}
	
	@Override
	protected void initViews() {
		// 告诉父类：本页面标题栏控件的R文件ID（提前告诉DataLoadableActivity父类哦）
		this.customeTitleBarResId = R.id.sns_friend_request_process_form_titleBar;
		setContentView(R.layout.sns_friend_request_process_form);
		
		viewNickname = (TextView)findViewById(R.id.sns_friend_request_process_form_nicknameView);
		viewUid = (TextView)findViewById(R.id.sns_friend_request_process_form_uidAndMailView);
		viewBz = (TextView)findViewById(R.id.sns_friend_request_process_form_bzView);
		btnAgree = (Button)findViewById(R.id.sns_friend_request_process_form_agreeBtn);
		btnReject = (Button)findViewById(R.id.sns_friend_request_process_form_rejectBtn);
		viewFace = (ImageView)findViewById(R.id.sns_friend_request_process_form_faceView);
		friendInfoLL = (LinearLayout)findViewById(R.id.sns_friend_request_person_info_LL);
		tv_spce = (TextView)findViewById(R.id.tv_spce);

		setTitle(R.string.sns_friend_request_process_form_title);
		
		// Automatic loading is turned off and the intent entity is rendered straight away, since
		// queryData has nothing to fetch.
		setLoadDataOnCreate(false);
		refreshToView(friendInfoForInit);
		
		// 显示头像
		new ShowUserAvatar(this, friendInfoForInit.getUser_uid(), viewFace, true, 100, 100)
		{}
		.showCahedAvatar();

		// Ex11 holds the request state. Values "1", "2" and "3" relabel a single button as agreed,
		// rejected or expired, hide the other button and tv_spce, and register no click listener,
		// so the remaining button does nothing when tapped. A value of "0", any other value and
		// null leave both buttons active.
		if(friendInfoForInit.getEx11()!=null){
			if(friendInfoForInit.getEx11().equals("1")){
				btnReject.setVisibility(View.GONE);
				tv_spce.setVisibility(View.GONE);
				btnAgree.setText("已同意");
			}else if (friendInfoForInit.getEx11().equals("2")){
				btnAgree.setVisibility(View.GONE);
				tv_spce.setVisibility(View.GONE);
				btnReject.setText("已拒绝");
			}else if (friendInfoForInit.getEx11().equals("3")){
				btnAgree.setVisibility(View.GONE);
				tv_spce.setVisibility(View.GONE);
				btnReject.setText("已过期");
			}else if (friendInfoForInit.getEx11().equals("0")){
				btnAgree.setOnClickListener(this);
				btnReject.setOnClickListener(this);
			}else{
				btnAgree.setOnClickListener(this);
				btnReject.setOnClickListener(this);
			}
		}else{
			btnAgree.setOnClickListener(this);
			btnReject.setOnClickListener(this);
		}

	}

	/**
	 * Called inside doInBackground, so it reads the local user and friendInfoForInit from the
	 * worker thread; a null local user would throw here.
	 */
	private CMDBody4ProcessFriendRequest getProcessFriendRequestMeta()
	{
		UserElementEntity currentLocalUserInfo = MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo();

		CMDBody4ProcessFriendRequest cbpfr = new CMDBody4ProcessFriendRequest();
		// 处理此请求的本地用户的uid
		cbpfr.setLocalUserUid(currentLocalUserInfo.getUser_uid());
		// 发起加好友请求的用户的uid
		cbpfr.setSrcUserUid(this.friendInfoForInit.getUser_uid());
		// 处理此请求的本地用户的昵称
		cbpfr.setLocalUserNickName(currentLocalUserInfo.getNickname());

		return cbpfr;
	}

	@Override
	protected void initListeners() {
		// 处理用户信息跳转
		friendInfoLL.setOnClickListener(this);
	}

	/**
	 * Only codes 1 (agreed) and 2 (rejected) lower the add-friend alarm count, by exactly one. For
	 * example, setResultImpl(1) decrements it and returns RESULT_OK with the requester's uid and
	 * 1; the result code is RESULT_OK whatever resultCode is.
	 */
	private void setResultImpl(int resultCode)
	{
		// 如果是加好友请求被“接受”或“拒绝”了，则需要把气泡的数量减1
		if(resultCode == 2 | resultCode == 1)
		{
			// 因为此Activity被打开就说明肯定有新的加好友请气泡数量增加了，所以减就行了
			MyApplication.getInstance(this).getIMClientManager().getAlarmsProvider().accumulateAddFriendReqAlarmFlagNum(-1);
		}

		Intent i = new Intent();
		// 带给父Activity以便识别用的：被操作的用户uid
		i.putExtra(RESULT_EXTRA_IDENT_PROCESSED_UID, this.friendInfoForInit.getUser_uid());
		// 带给父Activity以便识别用的：对请求的处理结果 {1==同意，2==拒绝}
		i.putExtra(RESULT_EXTRA_IDENT_PROCESSED_RESULT, resultCode);
		setResult(Activity.RESULT_OK, i);
	}

	/**
	 * Returns null because all displayed data comes from the intent.
	 */
	@Override
	protected DataFromServer queryData(String... params) {
		return null;
	}
	
	@Override
	protected void refreshToView(Object dateToView) {
		
		// Anything other than a UserElementEntity is only logged and shown as a warning toast; no
		// fields change.
		if(dateToView instanceof UserElementEntity) {
			UserElementEntity ue = (UserElementEntity)dateToView;

			viewNickname.setText(ue.getNickname());
			// 有个性签名时显示在uid控件中
			if(!TextUtils.isEmpty(ue.getWhatsUp())) {
				viewUid.setText(ue.getWhatsUp());
			}
			// 显示对方的备注信息
			if(!CommonUtils.isStringEmpty(String.valueOf(friendInfoForInit.getEx1()))){
				// The remark comes from friendInfoForInit's Ex1 rather than from dateToView, so it
				// always reflects the intent entity.
				viewBz.setText(String.valueOf(friendInfoForInit.getEx1()));
			}
		} else {
			Log.w(TAG, "dateToView="+dateToView);
			WidgetUtils.showToast(this, "dateToView="+dateToView, WidgetUtils.ToastType.WARN);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.sns_friend_request_person_info_LL:
			// Looks up the requester's full profile by uid, using the uid lookup type.
			new FindFriendAsyncTask(FriendReqProcessActivity.this).execute(GetFriendInfoTypeEnum.user_uid.getValue(), friendInfoForInit.getUser_uid());
			break;
		case R.id.sns_friend_request_process_form_agreeBtn:
			UserElementEntity currentUserElement = MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo();
			/*当前用户最大好友数量*/
			int maxFriend = (currentUserElement == null) ? 1 : CommonUtils.getIntValue(currentUserElement.getMaxFriend(), 1);
			// Only the roster-size check returns early: after the already-a-friend toast,
			// execution still falls through to the agree task. For example, with 1 roster entry
			// and a maxFriend of 1, 1 >= 1 shows the limit dialog and nothing is sent.
			if(MyApplication.getInstance(this).getIMClientManager().getRosterProvider().isUserInRoster(friendInfoForInit.getUser_uid()))
			{
				WidgetUtils.showToastLong(this, MessageFormat.format($$(R.string.sns_friend_request_process_form_tip), friendInfoForInit.getNickname())
						, WidgetUtils.ToastType.INFO);
			}else if (MyApplication.getInstance(this).getIMClientManager().getRosterProvider().size() >= maxFriend) {
				new MaterialDialog.Builder(FriendReqProcessActivity.this)
						.title(R.string.sns_friend_request_process_form_only_one_friend_tip)
						.content(MessageFormat.format($$(R.string.sns_friend_request_process_form_only_one_friend_message), maxFriend))
						.positiveText(R.string.general_ok)
						.show();
				return;
			}
			// 此异步任务是处理此加好友请求后，此处执行的是“同意”，远程服务器会自动添加它为本用户的好友并推送一条消息告诉它
			new AsyncTask<Object, Integer, Integer>()
			{
				// 此消息是否发送成功
				@Override
				protected Integer doInBackground(Object... params)
				{
					// Runs off the main thread because sending the command is network work; the
					// returned code goes to onPostExecute.
					int code = MessageHelper.sendProcessAdd$Friend$Req_B$To$Server_AGREEMessage(FriendReqProcessActivity.this, getProcessFriendRequestMeta());
					return code;
				}
				// 本方法内将运行于main线程
				@Override
				protected void onPostExecute(Integer code)
				{
					// Code 0 is success: the result is recorded as 1 and the screen closes. Any
					// other code keeps the screen open with a failure toast so the user can try
					// again.
					if(code == 0)
					{
						setResultImpl(1);
						finish();
					}
					else
					{
						WidgetUtils.showToast(FriendReqProcessActivity.this
								, $$(R.string.sns_friend_request_process_form_send_request_failure_tip)
								, WidgetUtils.ToastType.WARN);
					}
				}
			}.execute();
			break;
		case R.id.sns_friend_request_process_form_rejectBtn:
			// Rejecting has no roster-size limit, and the already-a-friend toast does not stop the
			// reject from being sent.
			if(MyApplication.getInstance(this).getIMClientManager().getRosterProvider().isUserInRoster(friendInfoForInit.getUser_uid()))
			{
				WidgetUtils.showToastLong(this, MessageFormat.format($$(R.string.sns_friend_request_process_form_tip), friendInfoForInit.getNickname())
						, WidgetUtils.ToastType.INFO);
			}
			// 此异步任务是处理此加好友请求后，此处执行的是“拒绝”，远程服务器会自动推送一条消息告诉它
			new AsyncTask<Object, Integer, Integer>()
			{
				// 此消息是否发送成功
				@Override
				protected Integer doInBackground(Object... params)
				{
					int code = MessageHelper.sendProcessAdd$Friend$Req_B$To$Server_REJECTMessage(FriendReqProcessActivity.this, getProcessFriendRequestMeta());
					return code;
				}
				// 本方法内将运行于main线程
				@Override
				protected void onPostExecute(Integer code)
				{
					// On success the toast names the requester by nickname and uid, then the
					// result is recorded as 2 and the screen closes; a failure keeps the screen
					// open.
					if(code == 0)
					{
						// 提示：已拒绝xxx(uid)的好友添加请求
						WidgetUtils.showToast(FriendReqProcessActivity.this
								, MessageFormat.format($$(R.string.sns_friend_request_process_form_refuse_friend_request)
										, friendInfoForInit.getNickname(), friendInfoForInit.getUser_uid())
								, WidgetUtils.ToastType.OK);
						
						setResultImpl(2);
						finish();
					}
					else
					{
						// 提示：很遗憾，对xxx(uid)的好友添加请求拒绝发送失败，请稍后重试
						WidgetUtils.showToast(FriendReqProcessActivity.this
								, MessageFormat.format($$(R.string.sns_friend_request_process_form_refuse_friend_request_failure)
										, friendInfoForInit.getNickname(), friendInfoForInit.getUser_uid())
								, WidgetUtils.ToastType.WARN);
					}
				}
			}.execute();
			break;						
		}
	}
}
