/*
 * Receives the IM SDK's QoS callbacks and routes each to MessageQoSHelper, trying the one-to-one
 * provider before the group provider, with the Context given at construction.
 */
package com.renvovan.rainbowchat.network.im;

import android.content.Context;
import android.util.Log;

import com.renvovan.rainbowchat.logic.chat_friend.utils.PromtHelper;

import java.util.ArrayList;

import net.openmob.mobileimsdk.android.event.MessageQoSEvent;
import net.openmob.mobileimsdk.server.protocal.Protocal;

public class MessageQoSListener implements MessageQoSEvent
{
	private final static String TAG =MessageQoSListener.class.getSimpleName();

	private Context context = null;

	public MessageQoSListener(Context context)
	{
		this.context = context;
	}

	@Override
	public void messagesLost(final ArrayList<Protocal> lostMessages)
	{
		Log.d(TAG, "【QoS丢包通知】收到系统的未实时送达消息通知，当前共有"+(lostMessages != null ? lostMessages.size() : 0)+"个包QoS保证机制结束，判定为【无法实时送达】！");

		// This prompt comes before the null check, so it fires even for a null or empty loss
		// report.
		PromtHelper.tixintPromt(context);

		if (lostMessages!=null){
			if (lostMessages.size()>0){
				MessageQoSHelper.processMessagesLost_forLoverChat(context,lostMessages);
			}
			// The size is read again because the first pass removes matched packets, so the group
			// pass only sees what is left and is skipped once the list is empty.
			if (lostMessages.size()>0){
				MessageQoSHelper.processMessagesLost_forGroupChat(context,lostMessages);
			}
		}

	}

	@Override
	public void messagesBeReceived(String fingerPrint)
	{
		// A null fingerprint is ignored without any logging.
		if(fingerPrint != null)
		{
			boolean isHandled = false;

			isHandled = MessageQoSHelper.processMessagesBeReceived_forLoverChat(context,fingerPrint);
			// 没有在正式聊天的QoS保证机制中处理，就让代码继续往下走
			if(!isHandled) {
                isHandled = MessageQoSHelper.processMessagesBeReceived_forGroupChat(context, fingerPrint);
            }
			
			// 都没有匹配到，则仅记录日志后忽略
			if(!isHandled)
			{
				Log.d(TAG, "【QoS】指纹是"+fingerPrint+"的应答包没有找到匹配目标，意味着目前应用层不用理会此类应答包，忽略之...");
			}
		}
	}

}
