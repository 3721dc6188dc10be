/*
 * Connects the app to the P2P audio/video SDK through a process-wide singleton. login stores the
 * local uid and initialises the SDK network with the server address. It registers the IM client's
 * transfer-data listener as the request listener, then sends a login request whose result is only
 * logged. getP2PController re-initialises and logs in again when the SDK network is down, but only
 * after login has been called once. The static start methods build the SDK call-screen intent for
 * AudioVideoActivity, add the server address, mark the call as active and start the screen;
 * acceptRequest first drops requests that arrive while a call is already active.
 */
package com.renvovan.rainbowchat.logic.chat_friend.vv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lx.npsdk.ui.activity.NPMainActivity;
import com.lx.npsdk.ui.iface.ILoginEventListener;
import com.lx.npsdk.vc.core.P2PController;
import com.lx.npsdk.vc.core.VcConstants;
import com.lx.npsdk.vc.core.VcController;
import com.renvovan.rainbowchat.IMClientManager;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.bean.UserElementEntity;

import net.openmob.mobileimsdk.server.protocal.Protocal;

/**
 * 音视频通话（P2P SDK）在本应用中的入口：登录P2P服务器、提供SDK的控制器、打开通话界面。
 *
 * 通话的建立：被叫方在来电界面接听后调用startAVChat，它的通话界面登录后向主叫方发出P2P通话请求；
 * 主叫方的ChatTransDataEventListener（登录时注册为P2P事件监听者）收到这个请求即知对方已同意，
 * 呼出界面随之调用acceptRequest，打开的通话界面接受该请求（请求方的SDK会一直重发请求直到被应答）。
 */
public class VVP2PProvider implements ILoginEventListener
{
	private static final String TAG = VVP2PProvider.class.getSimpleName();

	/** 登录P2P服务器的密钥（与SDK通话界面所用的相同） */
	private static final String P2P_KEY = "key";

	private static VVP2PProvider instance = null;

	private final Context context;

	/** 已登录P2P服务器的本地用户uid */
	private String localUid = null;

	private VVP2PProvider(Context context)
	{
		// The application context is kept so the singleton does not hold on to the calling
		// activity.
		this.context = context.getApplicationContext();
	}

	public static synchronized VVP2PProvider getInstance(Context context)
	{
		if(instance == null)
			instance = new VVP2PProvider(context);
		return instance;
	}

	/**
	 * 以本地用户登录P2P服务器（IM登录成功后调用），登录后即可收到好友发来的通话请求。
	 */
	public void login(String uid)
	{
		// The uid is stored before logging in because userLogin parses it; a uid that is not a
		// decimal number makes Long.parseLong throw.
		this.localUid = uid;
		userLogin(initNet());
	}

	/**
	 * 取P2P控制器。通话结束时通话界面会关闭SDK网络，此时先重新连接并登录，以免收不到对方的通话请求。
	 */
	public P2PController getP2PController()
	{
		if(!P2PController.isInit)
		{
			P2PController p2p = initNet();
			// Before the first login there is no uid, so only the network is set up.
			if(localUid != null)
				userLogin(p2p);
		}
		return P2PController.getInstance();
	}

	/**
	 * 取音视频控制器。
	 */
	public VcController getVcController()
	{
		return VcController.getInstance();
	}

	/**
	 * 接听了对方的通话邀请：打开通话界面，由它向对方发起P2P通话请求。
	 *
	 * @param chatType 1 语音，2 视频
	 */
	public static void startAVChat(Activity activity, int chatType, long friendUid, String friendNickname)
	{
		startAudioVideoActivity(activity, chatType, friendUid, friendNickname, false);
	}

	/**
	 * 对方同意了本方的通话邀请：打开通话界面，由它接受对方的P2P通话请求。
	 * 对方的请求在被应答前会重复到达，已在通话中时不再打开。
	 *
	 * @param chatType 1 语音，2 视频
	 */
	public static void acceptRequest(Activity activity, int chatType, long friendUid, String friendNickname)
	{
		// The peer's SDK repeats its request until it is answered, so later copies arrive here
		// while the first call screen is open and are ignored.
		if(AudioVideoActivity.isChatting())
		{
			Log.w(TAG, "【VV】已在通话中，忽略来自" + friendUid + "的通话请求");
			return;
		}
		startAudioVideoActivity(activity, chatType, friendUid, friendNickname, true);
	}

	private static void startAudioVideoActivity(Activity activity, int chatType, long friendUid, String friendNickname, boolean receive)
	{
		IMClientManager imClientManager = MyApplication.getInstance(activity).getIMClientManager();
		// A user who is not in the roster gives null, and the phone number passed to the SDK is
		// then null.
		UserElementEntity friend = imClientManager.getRosterProvider().getFriendInfoByUid(String.valueOf(friendUid));
		Intent intent = NPMainActivity.toSubNPMainActivity(activity, new Intent(activity, AudioVideoActivity.class)
				, imClientManager.getLocalUserInfo().getUser_uid(), Protocal.genFingerPrint()
				, String.valueOf(friendUid), friendNickname, null, friend != null ? friend.getUser_phone() : null
				, receive, chatType);
		putServerAddress(intent);
		// This is set before startActivity so that a repeated request arriving before onCreate
		// already sees the call as active.
		AudioVideoActivity.chatting = true;
		activity.startActivity(intent);
	}

	/** P2P服务器地址（SDK从intent中取） */
	private static Intent putServerAddress(Intent intent)
	{
		intent.putExtra("serverAddr", VcConstants.SERVER_IP);
		intent.putExtra("serverPort", VcConstants.SERVER_PORT);
		return intent;
	}

	private P2PController initNet()
	{
		P2PController p2p = P2PController.getInstance();
		// 已初始化时SDK不再重复初始化
		p2p.initNet(context, putServerAddress(new Intent()));
		// Incoming call requests from peers are delivered to the IM client's transfer-data
		// listener.
		p2p.registryRequestEventListener(MyApplication.getInstance(context).getIMClientManager().getTransDataListener());
		return p2p;
	}

	private void userLogin(P2PController p2p)
	{
		p2p.setLoginEventListener(this);
		int ret = p2p.userLogin(Long.parseLong(localUid), P2P_KEY);
		// A non-zero return means the request was not sent; whether the login itself succeeds is
		// reported later through onLoginSucc or onLoginFail.
		if(ret != 0)
			Log.w(TAG, "【VV】P2P登录请求发送失败，ret=" + ret);
	}

	@Override
	public void onLoginSucc(long account, byte[] dataBuf)
	{
		Log.i(TAG, "【VV】P2P服务器登录成功，account=" + account);
	}

	@Override
	public void onLoginFail(long account, byte[] dataBuf)
	{
		Log.w(TAG, "【VV】P2P服务器登录失败，account=" + account);
	}
}
