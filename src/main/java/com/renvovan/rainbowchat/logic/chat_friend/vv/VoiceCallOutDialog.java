package com.renvovan.rainbowchat.logic.chat_friend.vv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.android.DelayedHandler;
import com.selsatec.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.logic.alarm.AlarmsProvider;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.PromtHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.RealTimeVoiceMessageHelper;
import com.renvovan.rainbowchat.logic.more.avatar.ShowUserAvatar;
import com.renvovan.rainbowchat.network.im.ChatTransDataEventListener;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.text.MessageFormat;
import java.util.Observer;

import net.openmob.mobileimsdk.server.protocal.Protocal;

/**
 * 一对一实时语音通话的呼出等待对话框。
 */
public class VoiceCallOutDialog extends Dialog
{
	private static final String TAG = VoiceCallOutDialog.class.getSimpleName();

	/**  语音通话请求的默认超时时间 */
	public final static int DEFAULT_CALLING_TIMEOUT = 30 * 1000;
	public final static int DEFAULT_COME_CALLING_TIMEOUT = 35 * 1000;


	// 当前会话过程中的呼叫状态，默认值为0
	private int mCallStatus;

	/** Dialog所属页面的activity实例 */
	private Activity parentActivity;
	/** 1v1的好友的ID */
	private String parentFriendUID;
	/**  结束按钮 */
	private View btnEnd = null;

	/** 呼叫外音 */
	private MediaPlayer promtMp = null;

 	private Observer realTimeVoiceCallOutObserver;

	@SuppressLint("HandlerLeak")
	private DelayedHandler delayedHandler = new DelayedHandler(DEFAULT_CALLING_TIMEOUT)
	{
		@Override
		protected void fireRun()
		{
			// 6：呼叫超时
			mCallStatus = 6;
			WidgetUtils.showToastLong(parentActivity, parentActivity.getString(R.string.real_time_chat_request_timeout), WidgetUtils.ToastType.WARN);
			dismiss();
		}
	};

	private VideoCallOutActivity.NewVVReceiveEventListener newVVReceiveEventListener = null;


	protected VoiceCallOutDialog(Activity parentActivity, String parentFriendUID)
	{
		super(parentActivity, R.style.trans_);

		this.parentActivity = parentActivity;
		this.parentFriendUID = parentFriendUID;

		this.realTimeVoiceCallOutObserver = (observable, data) -> {

			int responseCode = ((Integer)data).intValue();
			if(responseCode == 0)
			{
				// 对方拒绝
				showHint(parentActivity.getString(R.string.real_time_chat_request_be_refused));
				// 3：被拒绝
				fireEndExtra(3);

				// 本窗口对话结束
				dismissNotSendReject();
			}
			else if(responseCode == 1)
			{
				// 对方接受
				showHint(parentActivity.getString(R.string.real_time_chat_request_be_agree));

				Log.d(TAG, "好友同意了你的实时语音聊天请求！");

				fireWhenFriendAccept();

				// 本窗口对话结束
				dismissNotSendReject();
			}
			else if(responseCode == 2)
			{
				// 对方忙线中
				showHint(parentActivity.getString(R.string.real_time_chat_be_busy));
				// 5：对方忙线中
				fireEndExtra(5);

				this.dismiss();
			}
			else
			{
				WidgetUtils.showToast(parentActivity, MessageFormat.format("Obtained the feedback,but responseCode={0},unkown parameter!", responseCode));
				this.dismiss();
			}
		};
	}

	/**
	 * 注册实时语音呼叫的应答监听。
	 */
	private void _onResume()
	{
        MyApplication.getInstance(parentActivity).getIMClientManager().getTransDataListener().setRealTimeVoiceCallOutObserver(realTimeVoiceCallOutObserver);

		if(newVVReceiveEventListener != null)
		{
			// 重新在前台激活
			newVVReceiveEventListener.setBack(false);
		}
	}

	/**
	 * 移除实时语音呼叫的应答监听。
	 */
	private void _onPause()
	{
        MyApplication.getInstance(parentActivity).getIMClientManager().getTransDataListener().setRealTimeVoiceCallOutObserver(null);

		if(newVVReceiveEventListener != null)
		{
			// 标识为后台处理
			newVVReceiveEventListener.setBack(true);
		}
    }

	/**
	 * 关闭界面，且不向对方发送结束呼叫指令。
	 */
	private void dismissNotSendReject()
	{
		_onPause();
		_finish(true);

        ChatTransDataEventListener.IS_USE_CHAT_CHANNEL = 3;

		super.dismiss();
	}

	@Override
	public void dismiss()
	{
		_onPause();
		_finish(false);

        ChatTransDataEventListener.IS_USE_CHAT_CHANNEL = 3;

		super.dismiss();
	}

	/**
	 * 呼叫界面关闭后的处理。
	 */
	private void _finish(boolean notSendReject)
	{
		// 取消呼叫事件通知监听
		VVP2PProvider.getInstance(parentActivity).getP2PController().unRegistryRequestEventListener(newVVReceiveEventListener);

		// 呼叫超时定时器也要停止哦
		if(delayedHandler != null)
		{
			delayedHandler.stop();
			delayedHandler = null;
		}

		try
		{
			PromtHelper.stop(parentActivity, promtMp);
		}
		catch (Exception e)
		{
			Log.w(TAG,e);
		}

		if(!notSendReject)
		{
			// 对方忙线中（状态5）时无需发送结束呼叫指令
			if(mCallStatus != 5)
				sendEndCall();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        ChatTransDataEventListener.IS_USE_CHAT_CHANNEL = 33;

		this.init();

		_onResume();
	}

	private void init() {
		this.initViews();
		this.initListeners();
	}

	private void initViews()
	{
        setContentView(R.layout.chatting_real_time_voice_request_out_dialog);

        setCanceledOnTouchOutside(false);

        if(getWindow() != null)
        {
            Display display = getWindow().getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams lp = getWindow().getAttributes();

            lp.width = (int) (display.getWidth() * 0.90); // 设置宽度

            getWindow().setAttributes(lp);
        }

        TextView nickNameView = (TextView)findViewById(R.id.chatting_real_time_voice_request_out_dialog_nickNameView);

		this.btnEnd = this.findViewById(R.id.chatting_real_time_voice_request_out_dialog_end_btn);
        ImageView avatarView = (ImageView)findViewById(R.id.chatting_real_time_voice_request_out_dialog_target_avatarView);
        // 显示对方的头像
        new ShowUserAvatar(parentActivity, this.parentFriendUID, avatarView, false, 120, 120)
        {
            @Override
            protected  void avatarUpdate(Bitmap avatar)
            {
                if(avatar != null)
                    viewAvatar.setImageBitmap(ToolKits.getRoundedCornerBitmap(avatar, 10F)); //设置圆角
            }
        }.showCahedAvatar();

		UserElementEntity friendInfo = MyApplication.getInstance(parentActivity).getIMClientManager().getRosterProvider().getFriendInfoByUid(parentFriendUID);
		if(friendInfo != null)
		{
			nickNameView.setText(friendInfo.getNickname());
		}

		this.newVVReceiveEventListener = new VideoCallOutActivity.NewVVReceiveEventListener();
		VVP2PProvider.getInstance(parentActivity).getP2PController().registryRequestEventListener(this.newVVReceiveEventListener);

		// 开启呼叫音
		promtMp = PromtHelper.calling2Promt(parentActivity);

		// 发送语音聊天请求
		this.sendRequest();
	}

	public void showHint(String msg)
	{
		PromtHelper.playendPromt(parentActivity);
		WidgetUtils.showToast(parentActivity, msg, WidgetUtils.ToastType.INFO);
	}

	/**
	 * 发送语音聊天请求。
	 *
	 * 该方法为Async任务执行。
	 */
	@SuppressLint("StaticFieldLeak")
	private void sendRequest()
	{
		new AsyncTask<Object, Integer, Integer>()
		{
			@Override
			protected Integer doInBackground(Object... params)
			{
				UserElementEntity friendInfo = MyApplication.getInstance(parentActivity).getIMClientManager().getRosterProvider().getFriendInfoByUid(parentFriendUID);

				return RealTimeVoiceMessageHelper.sendRealTimeVoiceRequest$Requestting_from$a(parentActivity
							, friendInfo.getUser_uid(), MyApplication.getInstance(parentActivity).getIMClientManager().getLocalUserInfo().getUser_uid(), false, -1);
			}

			@Override
			protected void onPostExecute(Integer code)
			{
				if(code == 0)
				{
					Log.d(TAG, "Request has been sent out,please wait...");
				}
				else
				{
					showHint(parentActivity.getString(R.string.real_time_chat_request_send_faild));

					dismiss();
				}
			}
		}.execute();
	}

	/**
	 * 通知对方结束本次呼叫的指令。
	 *
	 * 该方法为Async任务执行。
	 */
	@SuppressLint("StaticFieldLeak")
	private void sendEndCall()
	{
		new AsyncTask<Object, Integer, Integer>()
		{
			@Override
			protected Integer doInBackground(Object... params)
			{
				UserElementEntity friendInfo = MyApplication.getInstance(parentActivity).getIMClientManager().getRosterProvider().getFriendInfoByUid(parentFriendUID);

				return RealTimeVoiceMessageHelper.sendVideoAndVoiceRequest$Abort_from$a(parentActivity
						, friendInfo.getUser_uid(), MyApplication.getInstance(parentActivity).getIMClientManager().getLocalUserInfo().getUser_uid());
			}

			@Override
			protected void onPostExecute(Integer code)
			{
				if(code == 0)
				{
					showHint(parentActivity.getString(R.string.real_time_chat_request_canceled));

					// 6：呼叫超时，1：已取消
					if(mCallStatus == 6)
						fireEndExtra(6);
					else
						fireEndExtra(1);
				}
				else
				{
					Log.w(VideoCallOutActivity.class.getSimpleName(), "Canceled request is failed to send.");
					WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.real_time_chat_request_canceled_request_send_faild), WidgetUtils.ToastType.WARN);
				}
			}
		}.execute();
	}

	protected void initListeners()
	{
        // 取消按钮的事件
        this.btnEnd.setOnClickListener(view -> {
            fireEndExtra(2);
            dismiss();
        });
	}

	/**
	 * 对方接受后需要进行的处理操作。
	 */
	protected void fireWhenFriendAccept()
	{
		VVP2PProvider.acceptRequest(parentActivity, 1, Long.parseLong(parentFriendUID), MyApplication.getInstance(parentActivity).getIMClientManager().getRosterProvider().getFriendInfoByUid(parentFriendUID).getNickname());
	}

	/**
	 * 对方拒绝接受或忙线中等结束情况下需要进行的处理。
	 *
	 * @param status 结束时的呼叫状态码
	 */
	protected void fireEndExtra(int status)
	{
		String item = null;

		switch (status) {
			case 6:
				item = "语音通话:呼叫超时";
				break;
			case 1:
				item = "语音通话:已取消";
				break;
			case 3:
				item = "语音通话:被拒绝";
				break;
			case 5:
				item = "语音通话:对方忙线中";
				break;
		}

		if(!TextUtils.isEmpty(item)) {
			ChatDataHelper.addMsgItemToChat_TO_AUDIO(parentActivity, parentFriendUID, item, Protocal.genFingerPrint());

			UserElementEntity friendInfo = MyApplication.getInstance(parentActivity).getIMClientManager().getRosterProvider().getFriendInfoByUid(parentFriendUID);
			AlarmsProvider.addChatMsgAlarmForLocal(parentActivity, friendInfo, item, 0);

			// 保存聊天状态
			this.mCallStatus = status;
		}
	}
}
