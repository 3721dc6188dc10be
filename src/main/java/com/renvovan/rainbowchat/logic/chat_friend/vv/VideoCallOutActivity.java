/*
 * Places an outgoing video call request and waits for the friend's answer. initViews registers a
 * P2P event listener, starts the ringing prompt and sends the request in the background. Answers
 * from the server arrive through videoCallOutObserver, which is registered only between onResume
 * and onPause. A timeout, a refusal, busy, an acceptance, or the end button each closes the
 * activity through one of two paths. finish() also tells the friend that the request was aborted,
 * while finishNotSendReject() does not. Both paths run _finish first and then restore the shared
 * IS_USE_CHAT_CHANNEL flag.
 */
package com.renvovan.rainbowchat.logic.chat_friend.vv;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.DelayedHandler;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.lx.npsdk.ui.iface.IReceiveEventListener;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.PromtHelper;
import com.renvovan.rainbowchat.logic.more.avatar.ShowUserAvatar;
import com.renvovan.rainbowchat.network.im.ChatTransDataEventListener;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.text.MessageFormat;
import java.util.Observable;
import java.util.Observer;

import net.openmob.mobileimsdk.server.protocal.Protocal;

/**
 * 视频通话呼出页面.
 */
public class VideoCallOutActivity extends DataLoadableActivity {
	private static final String TAG = "VideoCallOutActivity";

	// 通话记录类型
	private static final int CHAT_VIDEO_TYPE_CANCEL = 1;
	/**
	 * Record types passed to insertItemChatType. Each one selects one of the status strings below,
	 * and is stored in mCallStatus once that record is written.
	 */
	private static final int CHAT_VIDEO_TYPE_REJECT = 3;
	private static final int CHAT_VIDEO_TYPE_BUSY = 5;
	private static final int CHAT_VIDEO_TYPE_TIMEOUT = 6;

	// 通话记录内容
	private static final String VIDEO_REQUEST_STATUS_CANCEL = "\u89c6\u9891\u901a\u8bdd:\u5df2\u53d6\u6d88";
	private static final String VIDEO_REQUEST_STATUS_REJECT = "\u89c6\u9891\u901a\u8bdd:\u88ab\u62d2\u7edd";
	private static final String VIDEO_REQUEST_STATUS_BUSY = "\u89c6\u9891\u901a\u8bdd:\u5bf9\u65b9\u5fd9\u7ebf\u4e2d";
	private static final String VIDEO_REQUEST_STATUS_TIMEOUT = "\u89c6\u9891\u901a\u8bdd:\u547c\u53eb\u8d85\u65f6";

	/** 当前是否处于视频请求中 */
	private static boolean isChatting;

	// 界面控件
	private TextView viewHint = null;
	private View btnEnd = null;
	
    // 铃声和震动的提示
    private MediaPlayer promtMp = null;
    
	/** 你的好友uid */
    private String friendUIDForInit = null;
    
    /**
     * Type of the last call record written by insertItemChatType. It starts at 0, which matches no
     * record type. finish() skips the abort notice when it equals CHAT_VIDEO_TYPE_BUSY.
     */
    private int mCallStatus;

	/**
	 * 等待对方响应本次视频请求的超时定时器，
	 * 超时后提示用户、记录超时消息并结束本Activity.
	 */
	@SuppressLint("HandlerLeak")
	private DelayedHandler delayedHandler = new DelayedHandler(30000) {
		// Runs once the handler's delay elapses without an answer. It writes a timeout record and
		// closes without sending an abort.
		@Override
		protected void fireRun() {
			WidgetUtils.showToastLong(VideoCallOutActivity.this
					, $$(R.string.video_call_out_invite_time_out)
					, WidgetUtils.ToastType.WARN);

			insertItemChatType(CHAT_VIDEO_TYPE_TIMEOUT);

			// 对方没有回应
			finishNotSendReject();
		}
	};
	
	private Observer videoCallOutObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
        	 
            // arg must be an Integer response code; a null or non-Integer value throws here.
            int codeInt = (Integer)arg;
            switch (codeInt)
            {
                case 0:
                {
                	// The refusal is recorded only while the request is still marked pending, so a
                	// request that was already settled adds no second record.
                	if(isChatting) {
						insertItemChatType(CHAT_VIDEO_TYPE_REJECT);
						showHint($$(R.string.video_call_out_invite_refused), true);
						WidgetUtils.showToast(VideoCallOutActivity.this
								, $$(R.string.video_call_out_invite_refused)
								, WidgetUtils.ToastType.INFO);

                		isChatting = false;
					}
                    break;
                }
                case 1:  // 同意
                {
					isChatting = true;
					Log.d("BBBBBBBB", "好友同意了你的视频请求！");

                    // Hands the accepted call to VVP2PProvider, using the friend's uid parsed to a
                    // long and the nickname from the roster. A uid that is not numeric throws
                    // NumberFormatException.
                    VVP2PProvider.acceptRequest(VideoCallOutActivity.this, 2
							, Long.parseLong(friendUIDForInit)
							, MyApplication.getInstance(VideoCallOutActivity.this).getIMClientManager().getRosterProvider().getFriendInfoByUid(friendUIDForInit).getNickname());
                    break;
                }
                case 2:{
					insertItemChatType(CHAT_VIDEO_TYPE_BUSY);
					showHint($$(R.string.real_time_chat_be_busy), true);
					WidgetUtils.showToast(VideoCallOutActivity.this
							, $$(R.string.real_time_chat_be_busy)
							, WidgetUtils.ToastType.INFO);
					break;
				}
                default:
                {
                    WidgetUtils.showToast(VideoCallOutActivity.this, MessageFormat.format($$(R.string.video_call_out_respone_unkown), codeInt));
                    break;
                }
            }
            
            // Every code closes the activity, including acceptance, and none of them sends an
            // abort notice.
            finishNotSendReject();
        }
    };

	@Override
	protected void onResume() {
		// 侦听服务器端响应本视频请求的反馈
		MyApplication.getInstance(VideoCallOutActivity.this).getIMClientManager().getTransDataListener().setVideoCallOutObserver(videoCallOutObserver);

		// Null until initViews creates the listener. While the activity is in the foreground,
		// setBack(false) lets P2P events through.
		if (newVVReceiveEventListener != null) {
			newVVReceiveEventListener.setBack(false);
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		// 关闭服务器端响应本视频请求的反馈
		MyApplication.getInstance(VideoCallOutActivity.this).getIMClientManager().getTransDataListener().setVideoCallOutObserver(null);

		// Marks the listener as backgrounded so that onReceiveEvent drops events until the next
		// onResume.
		if (newVVReceiveEventListener != null) {
			newVVReceiveEventListener.setBack(true);
		}

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (this.delayedHandler != null) {
			// Clears any pending timeout message, so fireRun cannot run on a destroyed activity.
			// _finish may already have set the field to null, hence the check.
			this.delayedHandler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}

    /**
	 * 结束本Activity，但不通知对方取消本次请求.
	 */
    public void finishNotSendReject()
    {
    	// Passing true skips fireEndCall, for the cases where the friend already answered, the
    	// request timed out or the request was never sent.
    	this._finish(true);
    	
		// Restores the channel flag that initViews set to 22.
		ChatTransDataEventListener.IS_USE_CHAT_CHANNEL = 2;
    	
    	super.finish();
    }
    
    /**
     * 复写了父结束方法，以便在本Activity结束时通知对方取消本次视频请求。
     */
    @Override
    public void finish() {	
		// Default close path, used by the end button, which notifies the friend unless the call
		// was recorded as busy.
		this._finish(false);
		
		ChatTransDataEventListener.IS_USE_CHAT_CHANNEL = 2;
    	
    	super.finish();
    }
    
    /**
     * 本组件结束时做的操作.
     */
    public void _finish(boolean bNotSendReject)
    {
    	// 注销P2P连接请求侦听器
    	VVP2PProvider.getInstance(this).getP2PController().unRegistryRequestEventListener(newVVReceiveEventListener);
    	
		// Stopping and nulling the timer stops fireRun from closing the activity a second time
		// after it has already finished.
		if(this.delayedHandler != null){
			this.delayedHandler.stop();
			this.delayedHandler = null;
		}
		
		// A failure while stopping the ringtone is only logged, so cleanup and the abort notice
		// still go ahead.
		try {
			PromtHelper.stop(this.context, this.promtMp);
		} catch (Exception e) {Log.w(TAG, e);}
		
		if(!bNotSendReject) {
			if(mCallStatus != CHAT_VIDEO_TYPE_BUSY) {
				fireEndCall();
			}
		}
    }

    
    @Override
    protected void initDataFromIntent()
    {
    	Intent i = this.getIntent();
    	// UID
    	this.friendUIDForInit = IntentFactory.parseVideoCallOutIntent(i);
    	
    	// The flag is static, so it is shared by every instance of this activity. It stays true
    	// until a refusal or a sent abort clears it.
    	isChatting = true;
    }

    @Override
	protected void initViews()
	{
		this.setContentView(R.layout.video_call_out);
		
		this.setTitle($$(R.string.video_call_out_inviting));
		
		// Sets the shared channel flag for the length of this call screen; both finish paths reset
		// it to 2.
		ChatTransDataEventListener.IS_USE_CHAT_CHANNEL = 22;
		
		TextView nickNameView = (TextView) findViewById(R.id.video_call_out_friendNickNameView);
		viewHint = (TextView)findViewById(R.id.video_call_out_hintView);
		btnEnd = findViewById(R.id.video_call_out_endBtn);
		
		// 头像
        ImageView friendAvatarImgv = (ImageView)findViewById(R.id.voipcall_avatarView);
        // Loads the cached avatar at 120×120 and rounds its corners with a radius of 10 before
        // showing it.
        new ShowUserAvatar(this, friendUIDForInit, friendAvatarImgv, false,120, 120){
			@Override
			protected void avatarUpdate(Bitmap bm) {
				// 显示圆角头像
				if (bm != null) {
					bm = ToolKits.getRoundedCornerBitmap(bm, 10.0f);
					viewAvatar.setImageBitmap(bm);
				}
			}
		}.showCahedAvatar();
		
		// 好友昵称
		nickNameView.setText(MyApplication.getInstance(this).getIMClientManager().getRosterProvider().getFriendInfoByUid(this.friendUIDForInit).getNickname());
		
		// 注册一个P2P连接请求侦听器
		newVVReceiveEventListener = new NewVVReceiveEventListener();
		// Must be registered before the request goes out, so that P2P events which follow are not
		// missed; _finish unregisters it.
		VVP2PProvider.getInstance(this).getP2PController().registryRequestEventListener(newVVReceiveEventListener);
		
		// call铃声提示
		this.promtMp = PromtHelper.callingPromt(this);
		
		// Runs asynchronously, so the hint updates only when the send result comes back.
		sendRequest();

		// 本Activity没有初始化数据的需求，所以只要将此变量设置为false就行了
		this.setLoadDataOnCreate(false);
	}
    
    public void showHint(String hintContent, boolean isPlayEndVoice) {
    	// 播放结束失败提示音：
    	if(isPlayEndVoice) {
	        PromtHelper.playendPromt(this);
		}
        viewHint.setText(hintContent);
    }

	@Override
	protected DataFromServer queryData(String... params)
	{
		return null;
	}

	@Override
	protected void refreshToView(Object fromServerObj)
	{
	}

	@Override
	protected void initListeners() {
		// The end button uses finish(), which notifies the friend that the request was cancelled.
		btnEnd.setOnClickListener((v) ->{
			finish();
		});
	}

	/**向对方发出视频通话请求.*/
    @SuppressLint("StaticFieldLeak")
	private void sendRequest()
    {
    	// The send runs off the main thread, and onPostExecute then updates the UI with its result
    	// code.
    	new AsyncTask<Object, Integer, Integer>() {
    		@Override
    		protected Integer doInBackground(Object... params) {
    			UserElementEntity friendInfo = MyApplication.getInstance(VideoCallOutActivity.this).getIMClientManager().getRosterProvider().getFriendInfoByUid(VideoCallOutActivity.this.friendUIDForInit);
    			return MessageHelper.sendVideoAndVoiceRequest$Requestting_from$a(VideoCallOutActivity.this
						,  friendInfo.getUser_uid()
						, MyApplication.getInstance(VideoCallOutActivity.this).getIMClientManager().getLocalUserInfo().getUser_uid());
    		}
    		
    		@Override
    		protected void onPostExecute(Integer code) {
    			// Any non-zero code is treated as a failed send.
    			if(code == 0)
    			{
    				// 显示正在等待对方反馈的提示
    				showHint($$(R.string.video_call_out_wait_respone), false);
    			}
    			else
    			{
    				showHint($$(R.string.video_call_out_send_invite_failure), false);
					WidgetUtils.showToast(VideoCallOutActivity.this
							, $$(R.string.video_call_out_send_invite_failure)
							, WidgetUtils.ToastType.WARN);
    				// The request never reached the friend, so the activity closes without an
    				// abort notice.
    				finishNotSendReject();
    			}
    		}
    	}.execute();
    }
    
    /**取消/挂断：将结束状态和通知发给对方.*/
    @SuppressLint("StaticFieldLeak")
	private void fireEndCall()
    {
    	new AsyncTask<Object, Integer, Integer>() {
    		@Override
    		protected Integer doInBackground(Object... params) {
    			// An abort is sent only while the request is pending. Otherwise -1 is returned,
    			// which sends onPostExecute into its failure branch.
    			if(isChatting) {
    				UserElementEntity friendInfo = MyApplication.getInstance(VideoCallOutActivity.this).getIMClientManager().getRosterProvider().getFriendInfoByUid(VideoCallOutActivity.this.friendUIDForInit);
    				return MessageHelper.sendVideoAndVoiceRequest$Abort_from$a(VideoCallOutActivity.this
							, friendInfo.getUser_uid()
							, MyApplication.getInstance(VideoCallOutActivity.this).getIMClientManager().getLocalUserInfo().getUser_uid());
				}
    			return -1;
    		}
    		@Override
    		protected void onPostExecute(Integer code) {
    			if(code == 0) {
    				showHint($$(R.string.video_call_out_cancle_invite), false);
    				// Clearing the flag before writing the record stops a later refusal or abort
    				// from adding another one.
    				if(isChatting) {
						isChatting = false;

						insertItemChatType(CHAT_VIDEO_TYPE_CANCEL);
					}
    			} else {
    				Log.w(VideoCallOutActivity.class.getSimpleName(), $$(R.string.video_call_out_send_cancle_failure));
					WidgetUtils.showToast(VideoCallOutActivity.this
							, $$(R.string.video_call_out_send_cancle_failure)
							, WidgetUtils.ToastType.WARN);
    			}
    		}
    	}.execute();
    }

	/**
	 * Maps the type to its status text and adds it to the chat with a new fingerprint. An unknown
	 * type writes nothing and leaves mCallStatus unchanged, for example 2 gives null content and
	 * an early return.
	 */
	private void insertItemChatType(int type) {
    	String content = null;
    	switch (type) {
			case CHAT_VIDEO_TYPE_BUSY:
				content = VIDEO_REQUEST_STATUS_BUSY;
				break;
			case CHAT_VIDEO_TYPE_CANCEL:
				content = VIDEO_REQUEST_STATUS_CANCEL;
				break;
			case CHAT_VIDEO_TYPE_REJECT:
				content = VIDEO_REQUEST_STATUS_REJECT;
				break;
			case CHAT_VIDEO_TYPE_TIMEOUT:
				content = VIDEO_REQUEST_STATUS_TIMEOUT;
				break;
		}
    	if(content == null || TextUtils.isEmpty(content)) {
    		return;
		}
		ChatDataHelper.addMsgItemToChat_TO_VIDEO(this, friendUIDForInit, content, Protocal.genFingerPrint());
		// mCallStatus is updated only after the record has been written.
		mCallStatus = type;
	}

	/**
	 * P2P连接请求事件侦听器。
	 */
	private NewVVReceiveEventListener newVVReceiveEventListener = null;

	/**
	 * Static nested class, so it holds no reference to the activity; the isBack flag gates events.
	 */
	public static class NewVVReceiveEventListener implements IReceiveEventListener {
		private boolean isBack = false;

		public void setBack(boolean isBack) {
			this.isBack = isBack;
		}

		private Handler handler = null;
		@SuppressLint("HandlerLeak")
		NewVVReceiveEventListener() {
			// The no-argument Handler binds to the Looper of the thread that builds this listener,
			// which is the thread running initViews. handleMessage only logs codes 20 and -2.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
						case 20: {
							Log.d(TAG, "DEBUG: 与对方p2p连接成功!");
							break;
						}
						case -2: {
							Log.d(TAG, "DEBUG: 与对方p2p连接失败!");
							break;
						}
						default:
							break;
					}
				}
			};
		}

		@Override
		public void onReceiveEvent(int i, long l, byte[] bytes) {
			// Each event is repackaged with its code as what, and the account and payload go into
			// the bundle under fromAccount and detail.
			if (!isBack) {
				Message msg = new Message();
				msg.what = i;
				Bundle bundle = new Bundle();
				bundle.putLong("fromAccount", l);
				bundle.putByteArray("detail", bytes);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		}
	}

}
