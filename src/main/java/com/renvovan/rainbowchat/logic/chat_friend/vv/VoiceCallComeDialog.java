/*
 * Shows the incoming call prompt as a dialog with the same accept, reject, peer cancel and 30
 * second timeout outcomes, driven by the dialog's own lifecycle. onCreate sets the static
 * beCalling flag, builds the views and registers the cancel observer, and show then requests
 * camera and audio permissions. dismiss unregisters the observer and runs _finish(false), which
 * stops the timer and ring and sends a reject, while an accept closes through
 * dismissNotSendReject, which skips the reject. Protected hooks let a subclass add work on accept,
 * on reject and on accept failure, and fireAcceptPreExtra starts the AV chat.
 */
package com.renvovan.rainbowchat.logic.chat_friend.vv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.android.DelayedHandler;
import com.selsatec.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.utils.PromtHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.RealTimeVoiceMessageHelper;
import com.renvovan.rainbowchat.logic.more.avatar.ShowUserAvatar;
import com.renvovan.rainbowchat.permission.PermissionManager;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.text.MessageFormat;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

@Deprecated
public class VoiceCallComeDialog extends Dialog
{
	private static final String TAG = "VoiceCallComeDialog";

	/**
	 * Static and separate from the flag that the activity form keeps.
	 */
	private static boolean beCalling = false;		// 本端是否正处于被对方呼叫并等待处理中
	private Activity parentActivity = null;
	private String parentFriendUID = null;
	private TextView viewNickName = null;
	private ViewGroup btnReject = null;
	private ViewGroup btnAccept = null;
	private MediaPlayer promtMp = null;

	@Override
	public void show(){
		super.show();

		// Permissions are requested only after super.show has made the dialog visible.
		permissionCheck();
	}

	protected VoiceCallComeDialog(Activity context, String parentFriendUID){
		super(context, R.style.MyDialog);
		this.parentActivity = context;
		this.parentFriendUID = parentFriendUID;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		beCalling = true;

		init();

		// A Dialog has no onResume, so the cancel observer is registered here directly when the
		// dialog is created.
		_onResume();
	}

	private void _onResume()
	{
		// 注册接收对方取消通话的回调
		MyApplication.getInstance(parentActivity).getIMClientManager().getTransDataListener().setRealTimeVoiceCallComeObserver(realTimeVoiceCallComeObserver);
	}

	private void _onPause()
	{
		MyApplication.getInstance(parentActivity).getIMClientManager().getTransDataListener().setRealTimeVoiceCallComeObserver(null);
	}

	@Override
	public void dismiss(){
		// The observer is removed first, so no cancel callback arrives while the dialog is being
		// torn down.
		_onPause();
		_finish(false);
		super.dismiss();
	}

	/**
	 * 关闭前的清理：停止超时定时器和来电提示音，必要时通知对方已拒绝。
	 * @param finishNotSendReject 为true时不向对方发送拒绝
	 */
	private void _finish(boolean finishNotSendReject)
	{
        if (delayedHandler != null)
        {
            delayedHandler.stop();
            delayedHandler = null;
        }

        try {PromtHelper.stop(parentActivity, promtMp);}catch (Exception e){
            Log.w(TAG, e);
        }

        // The reject goes out unless the caller passes true, which only dismissNotSendReject does.
        if(!finishNotSendReject)
        	fireReject();

        System.out.println("DDDDDDDDDDDD_finish时finishNotSendReject？"+ finishNotSendReject);
        
		beCalling = false;
	}

	private void init(){
		this.initViews();
		this.initListeners();
	}

	private void initViews(){
		this.setContentView(R.layout.chatting_real_time_voice_request_come_dialog);
		// A touch outside cancels the dialog, and the cancel goes through dismiss, so it sends a
		// reject just as the reject button does.
		this.setCanceledOnTouchOutside(true);

		this.viewNickName = (TextView)this.findViewById(R.id.chatting_real_time_voice_request_come_dialog_nickNameView);
		this.btnReject = (ViewGroup)this.findViewById(R.id.chatting_real_time_voice_request_come_dialog_rejectBtn);
		this.btnAccept = (ViewGroup)this.findViewById(R.id.chatting_real_time_voice_request_come_dialog_acceptBtn);

		final ImageView viewAvatar = (ImageView) this.findViewById(R.id.chatting_real_time_voice_request_come_dialog_target_avatarView);

		ShowUserAvatar sa = new ShowUserAvatar(this.parentActivity, this.parentFriendUID, viewAvatar, false, 120, 120)
		{
			@Override
			protected void avatarUpdate(Bitmap avatar){
				if(avatar != null)
					this.viewAvatar.setImageBitmap(ToolKits.getRoundedCornerBitmap(avatar, 10));
			}
		};
		sa.showCahedAvatar();

		UserElementEntity friend = MyApplication.getInstance(parentActivity).getIMClientManager().getRosterProvider().getFriendInfoByUid(parentFriendUID);
		if(friend != null)
			this.viewNickName.setText(friend.getNickname());

		this.promtMp = PromtHelper.calling2Promt(this.parentActivity);
	}

	private void initListeners(){
		// The hook runs after operationImpl whatever the outcome, even when the friend is offline
		// and the dialog stays open.
		this.btnReject.setOnClickListener((e) ->
		{
			operationImpl(false);

			fireRejectExtra();
		});

		this.btnAccept.setOnClickListener((e) ->
		{
			operationImpl(true);

			fireAcceptExtra();
		});
	}

	/**
	 * 点击接听后的扩展回调，默认空实现。
	 */
	protected void fireAcceptExtra(){}

	protected void fireRejectExtra(){}

	/**
	 * Called in the failure branch of the accept task, after the dialog has closed without a
	 * reject.
	 */
	protected void fireAcceptAndSendMesageButErrorExtra(){}

	public void showHint(String msg)
	{
		PromtHelper.playendPromt(this.parentActivity);

		WidgetUtils.showToast(this.parentActivity, msg , WidgetUtils.ToastType.INFO);
	}

	/**
	 * Mirrors dismiss but passes true, so the caller gets no reject after an accept.
	 */
	private void dismissNotSendReject(){
		_onPause();
		_finish(true);
		super.dismiss();
	}

	/**
	 * 拒绝通话，通过服务器通知请求端。
	 */
	@SuppressLint("StaticFieldLeak")
	private void fireReject()
	{
		// The send runs on a worker thread, and only the hint toast runs back on the UI thread.
		new AsyncTask<Object, Integer, Integer>()
		{
			@Override
			protected Integer doInBackground(Object... params){
				// doInBackground方法内部执行后台任务,不可在此方法内修改UI
				int rcode = RealTimeVoiceMessageHelper.sendVideoAndVoiceRequest$Reject_to$a(parentActivity, parentFriendUID, MyApplication.getInstance(parentActivity).getIMClientManager().getLocalUserInfo().getUser_uid(), false, -1);

				return rcode;
			}

			@Override
			protected void onPostExecute(Integer acceptIMResult){
				// onPostExecute方法用于在执行完后台任务后更新UI,显示结果
				if (acceptIMResult == 0)
				{
					showHint(parentActivity.getString(R.string.real_time_chat_be_request_abort));
				}
				else
					showHint(parentActivity.getString(R.string.real_time_chat_be_request_abort_faild));
			}
		}.execute();
	}

	@SuppressLint("StaticFieldLeak")
	private void operationImpl(boolean isAccepted)
	{
		UserElementEntity friend = MyApplication.getInstance(parentActivity).getIMClientManager().getRosterProvider().getFriendInfoByUid(parentFriendUID);
		final String desc = isAccepted?"[Accepted.]":"[Refused.]";
		// For a friend missing from the roster or offline only a toast is shown and the dialog
		// stays open.
		if(friend != null && friend.isOnline()){
			if(isAccepted)
			{
				final String descStr = desc;
				// The accept work runs in fireAcceptPreExtra on the worker thread, so a subclass
				// that overrides it must not touch the UI.
				new AsyncTask<Object, Integer, Integer>()
				{
					@Override
					protected void onPreExecute(){
						// onPreExecute 方法用于在执行后台任务前做一些UI操作

						try
						{PromtHelper.stop(parentActivity, promtMp);}catch (Exception e){
							Log.w(TAG, e);
						}
					}

					@Override
					protected Integer doInBackground(Object... params){
						// doInBackground方法内部执行后台任务,不可在此方法内修改UI
						fireAcceptPreExtra();
						return 0;
					}

					@Override
					protected void onPostExecute(Integer acceptIMResult)
					{
						// onPostExecute方法用于在执行完后台任务后更新UI,显示结果
						if (acceptIMResult == 0)
						{
							Log.d(TAG, descStr);

							// The dialog closes without a reject because the call was accepted.
							dismissNotSendReject();
						}
						else
						{
							showHint(parentActivity.getString(R.string.real_time_chat_be_request_agree_faild));

							dismissNotSendReject();

							fireAcceptAndSendMesageButErrorExtra();
						}
					}
				}.execute();
			}
			else
				dismiss();
		}
		else{
			WidgetUtils.showToast(parentActivity, this.viewNickName.getText()+" is offline.", WidgetUtils.ToastType.INFO);
		}
	}

	/**
	 * 在{@link #beCalling} = true时，如果截获到了IM的对方取消通话指令，那么将通过
	 * 此Observer进行回调
	 */
	private Observer realTimeVoiceCallComeObserver = (o, arg) -> {
		showHint(parentActivity.getString(R.string.real_time_chat_be_request_cancel));

		// dismiss also runs _finish(false), which sends a reject to the caller as well.
		VoiceCallComeDialog.this.dismiss();
	};

	/**
	 * 来电超时的处理：提示并关闭本dialog。
	 */
	@SuppressLint("HandlerLeak")
    private DelayedHandler delayedHandler = new DelayedHandler(30000)
	{
		@Override
		protected void fireRun(){
			// 超时，关闭本dialog
			WidgetUtils.showToastLong(parentActivity, parentActivity.getString(R.string.real_time_chat_be_request_timeout), WidgetUtils.ToastType.WARN);
			VoiceCallComeDialog.this.dismiss();
		}
	};
	/**
	 * 接听后开始与对方的实时音视频通话。
	 */
	protected void fireAcceptPreExtra(){
		// Runs on the accept task's worker thread, looks the friend up again and parses the UID to
		// a long.
		UserElementEntity friend = MyApplication.getInstance(parentActivity).getIMClientManager().getRosterProvider().getFriendInfoByUid(parentFriendUID);
		VVP2PProvider.startAVChat(parentActivity, 1, Long.parseLong(parentFriendUID), friend.getNickname());
	}

	public static boolean isBeCalling(){
		return beCalling;
	}

    /**
     * 申请摄像头和录音权限，被拒绝时按拒绝接听处理。
     */
    private void permissionCheck(){
        // On denial the reject button is pressed in code, so the reject hook and the reject
        // message both follow.
        PermissionManager.requestPermission_CAMERA_$_RECORD_AUDIO(this.parentActivity, (Observable o, Object arg) -> {
            },
            (Observable o1 , Object arg1) -> {
                    List<String> deniedPermission = (List<String>) arg1;

                    String msg = MessageFormat.format(parentActivity.getResources().getString(R.string.rb_permission_fail_to_cancel)
                            , deniedPermission);
                    Log.w(TAG, "[动态权限onDenied]"+msg);

                    WidgetUtils.showToastLong(parentActivity, msg, WidgetUtils.ToastType.WARN);

                    // 模拟用户点击拒绝来关闭本dialog
                    btnReject.performClick();
            });
    }
}
