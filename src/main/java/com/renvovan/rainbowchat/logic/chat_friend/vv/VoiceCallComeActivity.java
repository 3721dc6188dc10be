/*
 * Shows the incoming voice call screen for the friend whose UID comes from the launching intent,
 * plays a ring prompt and settles the call by accept, reject, peer cancel or a 35 second timeout.
 * Accept starts the AV chat on a background task and closes without a reject. Reject and timeout
 * each add an item to the chat, and peer cancel does the same through an observer that is
 * registered only between onResume and onPause. Every close reaches onDestroy, whose
 * _finish(false) stops the timer and ring and sends a reject unless isCancel is set or an AV chat
 * is running. The static beCalling flag is set at the end of initViews and cleared on each exit
 * path.
 */
package com.renvovan.rainbowchat.logic.chat_friend.vv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.DelayedHandler;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.PromtHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.RealTimeVoiceMessageHelper;
import com.renvovan.rainbowchat.logic.more.avatar.ShowUserAvatar;
import com.renvovan.rainbowchat.permission.PermissionManager;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.ScreenUtil;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.text.MessageFormat;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import net.openmob.mobileimsdk.server.protocal.Protocal;

public class VoiceCallComeActivity extends DataLoadableActivity
{
	private static final String TAG = "VoiceCallComeActivity";

	/**
	 * Static, so it is shared by every instance and read by other code through isBeCalling.
	 */
	private static boolean beCalling = false;		// 本端是否正处于被对方呼叫并等待处理中
	/**
	 * Set by the cancel observer, the timeout or setCancel, and checked in _finish before a reject
	 * is sent.
	 */
	private boolean isCancel = false;				// 为true时关闭本界面不再向对方发送拒绝通知
	private Activity parentActivity = null;
	private String parentFriendUID = null;

	private TextView viewNickName = null;
	private ViewGroup btnReject = null;
	private ViewGroup btnAccept = null;
	private MediaPlayer promtMp = null;

	public VoiceCallComeActivity(){
		super();
	}

	@Override
	protected void initDataFromIntent(){
		// The UID stays a string here and is parsed with Long.parseLong only on accept, so
		// accepting needs it to be numeric.
		this.parentFriendUID = IntentFactory.parseAVCallComeIntent(this.getIntent());
	}

	@Override
	protected DataFromServer queryData(String... params){
		return null;
	}

	@Override
	protected void refreshToView(Object d){
	}

	@Override
	protected void initViews(){
		setContentView(R.layout.activity_voice_call_come);
		setTitle($$(R.string.video_call_come_asking));

		// 点击界面外部区域不能关闭本界面
		setFinishOnTouchOutside(false);

		this.viewNickName = (TextView) findViewById(R.id.chatting_real_time_voice_request_come_dialog_nickNameView);
		this.btnReject = (ViewGroup) findViewById(R.id.chatting_real_time_voice_request_come_dialog_rejectBtn);
		this.btnAccept = (ViewGroup) findViewById(R.id.chatting_real_time_voice_request_come_dialog_acceptBtn);

		final ImageView viewAvatar = (ImageView) findViewById(R.id.chatting_real_time_voice_request_come_dialog_target_avatarView);

		// The activity itself serves as the Context for every helper call and callback below.
		this.parentActivity = this;

		// The anonymous subclass rounds the loaded bitmap with corner radius 10 and ignores a null
		// result, so the layout's default image stays.
		ShowUserAvatar sa = new ShowUserAvatar(parentActivity, parentFriendUID, viewAvatar, false, 120, 120)
		{
			@Override
			protected void avatarUpdate(Bitmap avatar){
				if(avatar != null)
					this.viewAvatar.setImageBitmap(ToolKits.getRoundedCornerBitmap(avatar, 10));
			}
		};
		sa.showCahedAvatar();

		// If the UID is not in the roster the nickname view keeps its layout text, and the chat
		// items added later still read that text.
		UserElementEntity friend = MyApplication.getInstance(parentActivity).getIMClientManager().getRosterProvider().getFriendInfoByUid(parentFriendUID);
		if(friend != null)
			this.viewNickName.setText(friend.getNickname());

		// The player is kept so that the accept task and _finish can stop it.
		this.promtMp = PromtHelper.calling2Promt(this.parentActivity);

		// A denied permission simulates a press on the reject button, which ends the call through
		// operationImpl(false).
		permissionCheck();

		beCalling = true;
	}

	@Override
	protected void initListeners(){
		this.btnReject.setOnClickListener((e) ->
		{
			VoiceCallComeActivity.this.operationImpl(false);
		});

		this.btnAccept.setOnClickListener((e) ->
		{
			VoiceCallComeActivity.this.operationImpl(true);
		});
	}

	@SuppressLint("StaticFieldLeak")
	private void operationImpl(boolean isAccepted)
	{
		UserElementEntity friend = MyApplication.getInstance(parentActivity).getIMClientManager().getRosterProvider().getFriendInfoByUid(parentFriendUID);
		final String desc = isAccepted?"[Accepted.]":"[Refused.]";
		// A UID missing from the roster is handled like an offline friend: only a toast is shown
		// and the screen stays open.
		if(friend != null && friend.isOnline()){
			if(isAccepted)
			{
				final String descStr = desc;
				// The ring is stopped in onPreExecute on the UI thread before the background work
				// starts.
				new AsyncTask<Object, Integer, Integer>()
				{
					@Override
					protected void onPreExecute(){
						// onPreExecute 方法用于在执行后台任务前做一些UI操作

						try
						{PromtHelper.stop(context, promtMp);}catch (Exception e){
							Log.w(TAG, e);
						}
					}

					@Override
					protected Integer doInBackground(Object... params){
						// doInBackground方法内部执行后台任务,不可在此方法内修改UI
						UserElementEntity friend = MyApplication.getInstance(parentActivity).getIMClientManager().getRosterProvider().getFriendInfoByUid(parentFriendUID);

						// The friend is looked up again on the worker thread, and the UID is
						// parsed to a long for the AV chat start.
						VVP2PProvider.startAVChat(parentActivity, 1, Long.parseLong(parentFriendUID), friend.getNickname());

						return 0;
					}

					@Override
					protected void onPostExecute(Integer acceptIMResult)
					{
						// onPostExecute方法用于在执行完后台任务后更新UI,显示结果
						if (acceptIMResult == 0){
							Log.d(TAG, descStr);
						}
						else
							showHint(parentActivity.getString(R.string.real_time_chat_be_request_agree_faild));

						// Passing true means this close sends no reject, because the call was
						// accepted.
						VoiceCallComeActivity.this._finish(true);
					}
				}.execute();
			}
			else
			{
				// 把你拒绝的信息显示到会话界面中
				ChatDataHelper.addMsgItemToChat_COME_AUDIO(this.parentActivity, this.parentFriendUID, this.viewNickName.getText().toString()
						, "语音通话:已拒绝", 0L, Protocal.genFingerPrint(), 0);
				// Clearing the flag here and calling finish leads to onDestroy, where
				// _finish(false) sends the reject because isCancel is still false.
				beCalling = false;
				finish();
			}
		}
		else
		{
			WidgetUtils.showToast(parentActivity, this.viewNickName.getText()+" is offline.", WidgetUtils.ToastType.INFO);
		}
	}

	/**
	 * Lets other code close this screen without a reject being sent to the caller.
	 */
	public void setCancel(boolean isCancel){
		this.isCancel = isCancel;
	}

	/**
	 * 在{@link #beCalling} = true时，如果截获到了IM的对方取消通话指令，那么将通过
	 * 此Observer进行回调
	 */
	private Observer realTimeVoiceCallComeObserver = (o, arg) ->
	{
		// Runs when the caller cancels, clears the pending flag and records a cancelled call in
		// the chat.
		beCalling = false;

		// 把被取消的信息显示到会话界面中
		ChatDataHelper.addMsgItemToChat_COME_AUDIO(parentActivity
				, parentFriendUID, viewNickName.getText().toString()
				, "语音通话:已取消", 0L, Protocal.genFingerPrint());

		showHint(parentActivity.getString(R.string.real_time_chat_be_request_cancel));

		// Setting this before finish stops onDestroy from sending a reject back for a call the
		// peer already cancelled.
		isCancel = true;

		VoiceCallComeActivity.this.finish();
	};

	/**
	 * 来电超时的处理：记为未接通并关闭本界面。
	 */
	@SuppressLint("HandlerLeak")
	private DelayedHandler delayedHandler = new DelayedHandler(35000)
	{
		@Override
		protected void fireRun(){
			// 超时，关闭本activity
			// 	 把未接通的信息显示到会话界面中
			ChatDataHelper.addMsgItemToChat_COME_AUDIO(parentActivity, parentFriendUID, viewNickName.getText().toString()
					, "语音通话:未接通", 0L, Protocal.genFingerPrint(), 0);
			// No reject goes out on the destroy that follows a timeout.
			isCancel = true;

			WidgetUtils.showToastLong(parentActivity, parentActivity.getString(R.string.real_time_chat_be_request_timeout), WidgetUtils.ToastType.WARN);

			finish();
		}
	};

	public static boolean isBeCalling(){
		return beCalling;
	}

	@Override
	protected void onStart(){
		// The screen is woken and unlocked before super.onStart so the incoming call is visible on
		// a locked device.
		ScreenUtil.wakeUpAndUnlock();
		super.onStart();
	}

	@Override
	protected void onResume(){
		super.onResume();

		// 注册接收对方取消通话的回调
		MyApplication.getInstance(parentActivity).getIMClientManager().getTransDataListener().setRealTimeVoiceCallComeObserver(realTimeVoiceCallComeObserver);
	}

	@Override
	protected void onPause(){
		super.onPause();
		// Passing null unregisters the observer, so a cancel that arrives while paused does not
		// reach this screen.
		MyApplication.getInstance(parentActivity).getIMClientManager().getTransDataListener().setRealTimeVoiceCallComeObserver(null);
	}

	/**
	 * 关闭本界面：停止超时定时器和来电提示音，必要时通知对方已拒绝。
	 */
	private void _finish(boolean finishWithoutReject)
	{
        // Setting the handler to null makes a second _finish call, as after an accept, skip the
        // stop.
        if (delayedHandler != null)
        {
            delayedHandler.stop();
            delayedHandler = null;
        }

        try {PromtHelper.stop(context, promtMp);}catch (Exception e){
            Log.w(TAG, e);
        }

		// 当前还没有进入AV通话
		boolean nowNotAvWithFrom = !AudioVideoActivity.isChatting();

		// 对方已取消、已接听或已处于AV通话中时，不向对方发送拒绝
		if(!isCancel && !finishWithoutReject && nowNotAvWithFrom){
			fireReject();
		}

		beCalling = false;

		super.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){

		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// 点击系统返回按钮不能关闭本界面
			return true;
		}

		// The menu key is consumed as well, and all other keys go to the default handling.
		if(keyCode == KeyEvent.KEYCODE_MENU){
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Every close passes through here, so the reject decision in _finish covers finish(), the
		// timeout and the cancel path alike.
		_finish(false);
		super.onDestroy();
	}

	@SuppressLint("StaticFieldLeak")
	private void fireReject()
	{
		new AsyncTask<Object, Integer, Integer>()
		{
			@Override
			protected Integer doInBackground(Object... params){
				// doInBackground方法内部执行后台任务,不可在此方法内修改UI
				// Runs on a background thread; the caller's UID is used directly, and rcode 0 means
				// the reject was sent.
				int rcode = RealTimeVoiceMessageHelper.sendVideoAndVoiceRequest$Reject_to$a(parentActivity, parentFriendUID, MyApplication.getInstance(parentActivity).getIMClientManager().getLocalUserInfo().getUser_uid(), false, -1);

				return rcode;
			}

			@Override
			protected void onPostExecute(Integer acceptIMResult)
			{
				// A result of 0 from the send helper means the reject went out.
				if (acceptIMResult == 0)
				{
					showHint(parentActivity.getString(R.string.real_time_chat_be_request_abort));

					// 把未接通的信息显示到会话界面中
					if(VoiceCallComeActivity.isBeCalling())
						ChatDataHelper.addMsgItemToChat_COME_AUDIO(parentActivity, parentFriendUID, viewNickName.getText().toString()
								, "语音通话:未接通", 0L, Protocal.genFingerPrint());
				}
				else
					showHint(parentActivity.getString(R.string.real_time_chat_be_request_abort_faild));

				// The flag is cleared again once the send finishes, whatever its result.
				beCalling = false;
			}
		}.execute();
	}

	/**
	 * 申请摄像头和录音权限，被拒绝时按拒绝接听处理。
	 */
	private void permissionCheck(){
		// The first callback, for granted permissions, does nothing; the second receives the list
		// of denied permissions as its argument.
		PermissionManager.requestPermission_CAMERA_$_RECORD_AUDIO(this.parentActivity, (Observable o, Object arg) -> {
				},
				(Observable o1, Object arg1) -> {
					List<String> deniedPermission = (List<String>) arg1;

					// The denied list is put into the string resource as its first MessageFormat
					// argument.
					String msg = MessageFormat.format(parentActivity.getResources().getString(R.string.rb_permission_fail_to_cancel)
							, deniedPermission);
					Log.w(TAG, "[动态权限onDenied]"+msg);

					WidgetUtils.showToastLong(parentActivity, msg, WidgetUtils.ToastType.WARN);

					// 模拟用户点击拒绝来关闭本activity
					btnReject.performClick();
				});
	}

	public void showHint(String msg)
	{
		// The end prompt sound plays before each hint toast.
		PromtHelper.playendPromt(this);

		WidgetUtils.showToast(parentActivity, msg, WidgetUtils.ToastType.INFO);
	}
}
