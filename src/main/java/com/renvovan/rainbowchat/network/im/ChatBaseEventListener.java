/*
 * Turns the IM SDK's connection events (a login result or a closed link) into app-side reactions.
 * There are three optional observers, each set through its setter: a one-shot "login ok" observer,
 * a connection-status observer and an audio/video chat observer. A closed link marks every roster
 * friend offline. A login code of 0 counts as success and, if a user uid is stored locally, starts
 * roster and group refreshes plus offline message and friend-request queries. Any other code shows
 * an error toast. Both events end by notifying the status and video observers when they are set.
 */
package com.renvovan.rainbowchat.network.im;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.welrilix.baselib.tools.UserPreferences;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.vv.AudioVideoActivity;
import com.renvovan.rainbowchat.network.http.async.QueryOfflineBeAddFriendsReqAsync;
import com.renvovan.rainbowchat.network.http.async.QueryOfflineChatMsgAsync;

import java.text.MessageFormat;
import java.util.Observer;

import net.openmob.mobileimsdk.android.event.ChatBaseEvent;

/**
 * 即时通讯的基本事件（消息）的监听器：比如连接server失败、异常断开等监听实现在此处。
 */
public class ChatBaseEventListener implements ChatBaseEvent{
	/**
	 * Log tag taken from the simple class name.
	 */
	private static final String TAG = ChatBaseEventListener.class.getSimpleName();
	/**
	 * Kept so the MyApplication singleton, resources and toasts can be reached from SDK callbacks.
	 */
	private Context context = null;

	/**
	 * 登陆成功后的一次性回调对象，回调后即被置为null。
	 */
	private Observer loginOkForLaunchObserver = null;

	/**
	 * 音视频聊天界面上依赖的回调对象：用于将IM的断开和登陆事件通知到音视频界面。
	 */
	private AudioVideoActivity.BaseEventForVideoChatObserver baseEventForVideoChatObserver = null;

	/**
	 * 监听与服务器之间的连接状态变化而设计的Observer。
	 */
	private Observer networkStatusObserver;

	/**
	 * The context is stored as given and used by every later callback.
	 */
	public ChatBaseEventListener(Context context){
		this.context = context;
	}

	@Override
	public void onLinkCloseMessage(int error){
		// The error code is only logged and passed on to the video observer; the status observer
		// gets no code.
		Log.e(TAG, "服务器连接已断开，error：" + error);

		// The status observer gets update(null, null) with no payload, so it has to read the
		// current link state itself.
		if(networkStatusObserver != null)
			networkStatusObserver.update(null, null);

		// 通知音视频聊天界面连接已断开
		if(baseEventForVideoChatObserver != null){
			// Lets an open audio/video call react to the dropped IM link with the raw error code.
			baseEventForVideoChatObserver.onChatLinkCloseMessage_atVideoChatting(error);
		}

		// 设置所有花名册好友都为“离线”状态
		MyApplication.getInstance(context).getIMClientManager().getRosterProvider().offlineAll();
	}

	@Override
	public void onLoginMessage(int dwUserId){
		// 成功登录
		if(dwUserId == 0){
			// The success branch is chosen only by dwUserId == 0, whatever the parameter name
			// suggests.
			Log.i(TAG, "连接IM服务器成功！服务端响应码="+dwUserId);

			// The observer is cleared right after the call, so a later successful re-login does
			// not notify the waiting launch screen again.
			if(loginOkForLaunchObserver != null){
				// 回调通知等待登陆的界面（只回调一次）
				loginOkForLaunchObserver.update(null, dwUserId);
				// Clearing here makes the callback one-shot; a new one must be set through
				// setLoginOkForLaunchObserver before each login that needs it.
				loginOkForLaunchObserver =null;
			}

			// 本地已有登陆用户时才进行登陆后的数据同步
			boolean b = !TextUtils.isEmpty(UserPreferences.getUserUid());
			// With no stored uid (empty or null), the post-login sync is skipped, because those
			// requests belong to a logged-in user.
			if(b){
				// Runs only after the one-shot observer has been notified.
				afterLinkSucess();
			}
		}
		else{
			// The failure code is inserted into the localized login_failure_by_code pattern with
			// MessageFormat and shown as an error toast.
			WidgetUtils.showToast(context, MessageFormat.format(context.getResources().getString(R.string.login_failure_by_code), dwUserId), WidgetUtils.ToastType.ERROR);
			// Only the failure branch logs at error level.
			Log.e(TAG, "与IM服务器连接失败，错误代码：" + dwUserId);
		}

		// 通知到主界面（或其它注册监听了本事件的子界面去）动态显示IM链接状态
		if(networkStatusObserver != null)
			networkStatusObserver.update(null, null);

		// 通知音视频聊天界面登陆结果
		if(baseEventForVideoChatObserver != null){
			// The video observer gets the raw code for both outcomes, 0 on success and the failure
			// code otherwise, and must tell them apart itself.
			baseEventForVideoChatObserver.onChatLoginMessage_atVideoChatting(dwUserId);
		}
	}

	/**
	 * Starts four asynchronous jobs one after another without waiting for any of them: roster
	 * refresh, group list refresh, offline chat message fetch and offline friend-request fetch.
	 */
	private void afterLinkSucess() {
		// 用户登录IM服务器之后必须同步花名册哦
		MyApplication.getInstance(context).getIMClientManager().getRosterProvider().refreshRosterAsync(
				context);
		// 用户登录IM服务器之后必须同步群列表哦
		MyApplication.getInstance(context).getIMClientManager().getGroupsProvider().refreshGroupsListAsync(
				context);

		// 启动拉取离线消息任务
		new QueryOfflineChatMsgAsync(context).execute();
		// 启动拉取离线好友添加请求任务
		new QueryOfflineBeAddFriendsReqAsync(context).execute();
	}

	public Observer getLoginOkForLaunchObserver() {
		return loginOkForLaunchObserver;
	}

	/**
	 * Replaces any pending one-shot observer; passing null cancels it.
	 */
	public void setLoginOkForLaunchObserver(Observer loginOkedObserver) {
		this.loginOkForLaunchObserver = loginOkedObserver;
	}

	public AudioVideoActivity.BaseEventForVideoChatObserver getBaseEventForVideoChatObserver() {
		return baseEventForVideoChatObserver;
	}

	public void setBaseEventForVideoChatObserver(
			AudioVideoActivity.BaseEventForVideoChatObserver baseEventForVideoChatObserver) {
		// Setting null detaches the video chat screen from IM events.
		this.baseEventForVideoChatObserver = baseEventForVideoChatObserver;
	}

	public Observer getNetworkStatusObserver() {
		return networkStatusObserver;
	}

	public void setNetworkStatusObserver(Observer networkStatusObserver) {
		// Only one status observer is held; a second call replaces the first.
		this.networkStatusObserver = networkStatusObserver;
	}
}
