/*
 * Configures the IM SDK when built, then holds app-wide IM state: the logged-in user, the event
 * listeners given to the SDK, the data providers, and which chat or video screen is in front. The
 * constructor configures the SDK first and then creates the providers. Screens update the
 * front-chat fields through the setters. The static doLogoutIMServer resets the providers and
 * those fields on the instance that MyApplication holds.
 */
package com.renvovan.rainbowchat;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.logic.alarm.AlarmsProvider;
import com.renvovan.rainbowchat.logic.chat_friend.impl.MessagesProvider;
import com.renvovan.rainbowchat.logic.chat_friend.impl.RosterProvider;
import com.renvovan.rainbowchat.logic.chat_friend.vv.IVideoActivity;
import com.renvovan.rainbowchat.logic.chat_group.impl.GroupsMessagesProvider;
import com.renvovan.rainbowchat.logic.chat_group.impl.GroupsProvider;
import com.renvovan.rainbowchat.network.im.ChatBaseEventListener;
import com.renvovan.rainbowchat.network.im.ChatTransDataEventListener;
import com.renvovan.rainbowchat.network.im.MessageQoSListener;

import java.util.Observer;

import net.openmob.mobileimsdk.android.ClientCoreSDK;
import net.openmob.mobileimsdk.android.core.LocalUDPDataSender;

/**
 * IM客户端的全局管理类：配置IM SDK（服务器地址）并注册IM事件监听器，
 * 持有本地登录用户信息、各数据提供者（好友、群、消息、首页消息列表），
 * 以及当前正在聊天的对象、当前的音视频聊天界面等全局状态。
 * <p>
 * IM服务器地址为设置项：JVM系统属性 rainbowchat.im.host / rainbowchat.im.port。
 */
public class IMClientManager
{
	private static final String TAG = IMClientManager.class.getSimpleName();

	/**
	 * Kept so that initIMSDK can hand it to the SDK and to each listener.
	 */
	private Context context = null;

	/** 本地登录用户的信息 */
	private UserElementEntity localUserInfo = null;

	/** IM基本事件（登录结果、连接断开）监听器 */
	private ChatBaseEventListener baseEventListener = null;
	/** IM数据到达监听器 */
	private ChatTransDataEventListener transDataListener = null;
	/** 消息送达保证（QoS）结果监听器 */
	private MessageQoSListener messageQoSListener = null;

	/** 好友列表数据提供者 */
	private RosterProvider rosterProvider = null;
	/** 群列表数据提供者 */
	private GroupsProvider groupsProvider = null;
	/** 好友（及临时）聊天消息数据提供者 */
	private MessagesProvider messagesProvider = null;
	/** 群聊消息数据提供者 */
	private MessagesProvider groupsMessagesProvider = null;
	/** 首页消息（提醒）列表数据提供者 */
	private AlarmsProvider alarmsProvider = null;

	/** 当前正处于前台的好友聊天界面的好友uid（null表示不在好友聊天界面） */
	private String currentFrontChattingUserUID = null;
	/** 当前正处于前台的群聊界面的群id（null表示不在群聊界面） */
	private String currentFrontGroupChattingGroupID = null;
	/** 当前正处于前台的临时聊天界面的对方uid（null表示不在临时聊天界面） */
	private String currentFrontTempChattingUserUID = null;
	/** 当前正在进行的音视频聊天界面（null表示没有） */
	private IVideoActivity currentVideoChattingActivity = null;

	public IMClientManager(Context context)
	{
		this.context = context;
		initIMSDK();
		initProviders();
	}

	/**
	 * 配置IM SDK：服务器地址及事件监听器。
	 */
	private void initIMSDK()
	{
		// Host and port come from JVM system properties with built-in fallbacks.
		// Integer.getInteger also uses the fallback when the port property is not a valid integer.
		String host = System.getProperty("rainbowchat.im.host", "203.0.113.10");
		int port = Integer.getInteger("rainbowchat.im.port", 7901);

		// Each listener is created once and kept in a field, so the getters return the same
		// objects that are registered with the SDK.
		baseEventListener = new ChatBaseEventListener(context);
		transDataListener = new ChatTransDataEventListener(context);
		messageQoSListener = new MessageQoSListener(context);

		ClientCoreSDK core = ClientCoreSDK.getInstance();
		core.init(context);
		core.setServerAddress(host, port);
		core.setChatBaseEvent(baseEventListener);
		core.setChatTransDataEvent(transDataListener);
		core.setMessageQoSEvent(messageQoSListener);

		// Logs the address actually in use, whether it came from a property or a fallback.
		Log.i(TAG, "IM服务器地址：" + host + ":" + port);
	}

	/**
	 * 创建（或在注销后重建）各数据提供者，并清空当前聊天状态。
	 */
	private void initProviders()
	{
		// New instances replace the old ones, so anything still holding an earlier provider keeps
		// that provider's data.
		rosterProvider = new RosterProvider();
		groupsProvider = new GroupsProvider();
		messagesProvider = new MessagesProvider();
		groupsMessagesProvider = new GroupsMessagesProvider();
		alarmsProvider = new AlarmsProvider();

		// Front-chat state is cleared along with the providers; localUserInfo is not changed here.
		currentFrontChattingUserUID = null;
		currentFrontGroupChattingGroupID = null;
		currentFrontTempChattingUserUID = null;
		currentVideoChattingActivity = null;
	}

	/**
	 * 注销IM服务器：后台发出注销包并断开IM连接，完成后（在主线程）清空本次登录的数据，
	 * 再回调observer（arg为注销包的发送结果码，0表示成功）。
	 *
	 * @param context Context
	 * @param obsForSucess 完成后的回调，可为null
	 */
	public static void doLogoutIMServer(final Context context, final Observer obsForSucess)
	{
		new AsyncTask<Object, Integer, Integer>()
		{
			@Override
			protected Integer doInBackground(Object... params)
			{
				// Stays -1 when sendLoginout throws, so the observer receives a nonzero code for
				// that failure.
				int code = -1;
				try
				{
					code = LocalUDPDataSender.getInstance(context).sendLoginout();
				}
				catch (Exception e)
				{
					Log.w(TAG, e);
				}
				return code;
			}

			@Override
			protected void onPostExecute(Integer code)
			{
				// A failed send is only logged; the reset and the callback below run in both
				// cases.
				if(code != 0)
					Log.w(TAG, "注销IM服务器的信息发送失败，code=" + code);

				// Because the method is static, it resets the application's manager. A null
				// manager skips the reset, but the observer is still called.
				IMClientManager imc = MyApplication.getInstance(context).getIMClientManager();
				if(imc != null)
					imc.initProviders();

				// Observer.update receives null as its Observable argument.
				if(obsForSucess != null)
					obsForSucess.update(null, code);
			}
		}.execute();
	}

	public UserElementEntity getLocalUserInfo()
	{
		return localUserInfo;
	}

	public void setLocalUserInfo(UserElementEntity localUserInfo)
	{
		this.localUserInfo = localUserInfo;
	}

	public ChatBaseEventListener getBaseEventListener()
	{
		return baseEventListener;
	}

	public ChatTransDataEventListener getTransDataListener()
	{
		return transDataListener;
	}

	public MessageQoSListener getMessageQoSListener()
	{
		return messageQoSListener;
	}

	public RosterProvider getRosterProvider()
	{
		return rosterProvider;
	}

	public GroupsProvider getGroupsProvider()
	{
		return groupsProvider;
	}

	public MessagesProvider getMessagesProvider()
	{
		return messagesProvider;
	}

	/**
	 * @return 群聊消息提供者（实际类型为 {@link GroupsMessagesProvider}）
	 */
	public MessagesProvider getGroupsMessagesProvider()
	{
		return groupsMessagesProvider;
	}

	public AlarmsProvider getAlarmsProvider()
	{
		return alarmsProvider;
	}

	public String getCurrentFrontChattingUserUID()
	{
		return currentFrontChattingUserUID;
	}

	public void setCurrentFrontChattingUserUID(String currentFrontChattingUserUID)
	{
		this.currentFrontChattingUserUID = currentFrontChattingUserUID;
	}

	public String getCurrentFrontGroupChattingGroupID()
	{
		return currentFrontGroupChattingGroupID;
	}

	public void setCurrentFrontGroupChattingGroupID(String currentFrontGroupChattingGroupID)
	{
		this.currentFrontGroupChattingGroupID = currentFrontGroupChattingGroupID;
	}

	public String getCurrentFrontTempChattingUserUID()
	{
		return currentFrontTempChattingUserUID;
	}

	public void setCurrentFrontTempChattingUserUID(String currentFrontTempChattingUserUID)
	{
		this.currentFrontTempChattingUserUID = currentFrontTempChattingUserUID;
	}

	public IVideoActivity getCurrentVideoChattingActivity()
	{
		return currentVideoChattingActivity;
	}

	public void setCurrentVideoChattingActivity(IVideoActivity currentVideoChattingActivity)
	{
		this.currentVideoChattingActivity = currentVideoChattingActivity;
	}
}
