/*
 * Matches QoS results from the IM SDK against pending sent messages, looked up by protocol
 * fingerprint in one of two MessagesProvider instances: one for one-to-one chat, one for groups.
 * For a lost packet it sets the matched entity's send status to 2, writes that to the database,
 * calls sendToFriendFaild and removes the packet from the caller's list, then notifies observers
 * once with every matched entity. For an acknowledgement it sets status 1, persists it, notifies
 * observers and calls friendReceivedMessage, returning whether a match was found so the caller can
 * try the other provider.
 */
package com.renvovan.rainbowchat.network.im;

import android.content.Context;
import android.util.Log;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.logic.chat_friend.impl.MessagesProvider;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;

import java.util.ArrayList;
import java.util.List;

import net.openmob.mobileimsdk.server.protocal.Protocal;

public class MessageQoSHelper
{
	private static final String TAG = MessageQoSHelper.class.getSimpleName();
	
	// 处理正式聊天中由QoS机制判定为丢包的消息：标记为发送失败，并从传入列表中移除已处理的包
	public static void processMessagesLost_forLoverChat(Context context, ArrayList<Protocal> lostMessages)
	{
		// Collects every entity matched in this pass so observers get one batch notification at
		// the end instead of one call per packet.
		List<ChatMsgEntity> chatEntityMessages = new ArrayList<ChatMsgEntity>();
		
		// 遍历所有的(由QoS机制判定的)先前发送超时的消息列表
		for(int i = lostMessages.size() -1; i >= 0; i--)
		{
			// The loop runs from the last index down so remove(i) only shifts entries already
			// visited; with three packets, removing index 2 leaves indices 0 and 1 where the loop
			// will still find them.
			Protocal p = lostMessages.get(i);
			// Null entries are skipped and stay in the list.
			if(p != null)
			{
				boolean ok = true;
				
				// 只处理类型为2的协议包
				if(p.getType() == 2)
				{
					Log.d(TAG, "【QoS】[正式聊天]====当前待决消息ghost列表中共有"+ (MyApplication.getInstance(context).getIMClientManager().getMessagesProvider().getAllFriendsMessagesGhostForNoReceived().size() )
							+"条未决的消息=====");
							
					// A packet whose fingerprint has no pending entity is left in the list, so a
					// later pass over the same list can still handle it.
					ChatMsgEntity findedGhost = MyApplication.getInstance(context).getIMClientManager().getMessagesProvider().getAllFriendsMessagesGhostForNoReceived().get(p.getFp());
							
					if(findedGhost != null)
					{
						// 标记为发送失败
						findedGhost.setSendStatus(2);
						chatEntityMessages.add(findedGhost);

						// 更新数据库中消息的发送状态
						MyApplication.getInstance(context).getIMClientManager().getMessagesProvider().updateMessageSendStatus(context, findedGhost.getId(), 2, p.getFp());
						
						Log.d(TAG, "【QoS】[正式聊天]指纹是"+p.getFp()+"的丢包在待决消息ghost列表里，本次成功匹配到丢包目标哦.");
					}
					else
					{
						Log.w(TAG, "【QoS】[正式聊天][正式聊天]指纹是"+p.getFp()+"的丢包不在AllFriendsMessagesGhostForNoReceived的消息记录里.");
						ok = false;
					}
				}
				else
				{
					ok = false;
					Log.w(TAG, "【QoS】[正式聊天]目前不能支持协议类型="+p.getType()+"的丢包处理哦~！！");
				}
				
				// 已处理的丢包从列表中移除
				if(ok)
				{
					// Only matched type-2 packets are removed, so what remains in the caller's
					// list afterwards is what this method could not account for.
					lostMessages.remove(i);

					MyApplication.getInstance(context).getIMClientManager().getMessagesProvider().sendToFriendFaild(p.getFp());
				}
			}
		}
		
		// 通知观察者这些消息发送失败
		if(chatEntityMessages.size() >0 ) {
			// Runs only when at least one packet matched; an empty or fully unmatched list
			// produces no observer call.
			MyApplication.getInstance(context).getIMClientManager().getMessagesProvider().notifyAllObserverFail(chatEntityMessages);
		}
	}

	// 处理群聊中由QoS机制判定为丢包的消息：标记为发送失败，并从传入列表中移除已处理的包
	public static void processMessagesLost_forGroupChat(Context context, ArrayList<Protocal> lostMessage)
	{
		List<ChatMsgEntity> chatEntityMessages = new ArrayList<ChatMsgEntity>();
		
		MessagesProvider groupsMP = MyApplication.getInstance(context).getIMClientManager().getGroupsMessagesProvider();
		// With no group provider, nothing is matched or removed and the caller's list comes back
		// unchanged.
		if(groupsMP == null) {
			return;
		}
		
		// 遍历所有的(由QoS机制判定的)先前发送超时的消息列表
		for(int i = lostMessage.size() -1; i >= 0; i--)
		{
			Protocal p = lostMessage.get(i);
			if(p != null)
			{
				boolean ok = true;

				// 只处理类型为2的协议包
				if(p.getType() == 2)
				{
					Log.d(TAG, "【QoS】[BBS/群聊]====当前待决消息ghost列表中共有"+ (groupsMP.getAllFriendsMessagesGhostForNoReceived().size() )
							+"条未决的消息=====");
							
					ChatMsgEntity findedGhost = groupsMP.getAllFriendsMessagesGhostForNoReceived().get(p.getFp());

					if(findedGhost != null)
					{
						// 标记为发送失败
						findedGhost.setSendStatus(2);
						chatEntityMessages.add(findedGhost);

						// 更新数据库中消息的发送状态
						MyApplication.getInstance(context).getIMClientManager().getGroupsMessagesProvider().updateMessageSendStatus(context, findedGhost.getId(), 2, p.getFp());
						
						Log.d(TAG, "【QoS】[BBS/群聊]指纹是"+p.getFp()+"的丢包在待决消息ghost列表里，本次成功匹配到丢包目标哦.");
					}
					else
					{
						Log.w(TAG, "【QoS】[BBS/群聊]指纹是"+p.getFp()+"的丢包不在AllFriendsMessagesGhostForNoReceived的消息记录里.");
						
						ok = false;
					}
				}
				else
				{
					ok = false;

					Log.w(TAG, "【QoS】[BBS/群聊]目前不能支持协议类型="+p.getType()+"的丢包处理哦~！！");
				}
				
				// 已处理的丢包从列表中移除
				if(ok)
				{
					// Removes the packet from the caller's list by the same backward index, then
					// reports it to the group provider.
					lostMessage.remove(i);
					
					groupsMP.sendToFriendFaild(p.getFp());
				}
			}
		}
		
		// 通知观察者这些消息发送失败
		if(chatEntityMessages.size() >0 ) {
			groupsMP.notifyAllObserverFail(chatEntityMessages);
		}
	}
	
	// 处理正式聊天消息的应答包：匹配到待决消息则标记为发送成功
	public static boolean processMessagesBeReceived_forLoverChat(Context context, String fingerPrint) {

		// A null result makes the method return false without touching the database or observers,
		// which lets the caller fall through to the group provider.
		ChatMsgEntity findedGhost = MyApplication.getInstance(context).getIMClientManager().getMessagesProvider().getAllFriendsMessagesGhostForNoReceived().get(fingerPrint);
		
		boolean ok = true;

		if(findedGhost != null)
		{
			// 标记为发送成功
			findedGhost.setSendStatus(1);

			// 更新数据库中消息的发送状态
			MyApplication.getInstance(context).getIMClientManager().getMessagesProvider().updateMessageSendStatus(context, findedGhost.getId(), 1, fingerPrint);

			// 通知观察者刷新
			MyApplication.getInstance(context).getIMClientManager().getMessagesProvider().notifyAllObserver();
			
			Log.d(TAG, "【QoS】[正式聊天]指纹是"+fingerPrint+"的应答包在待决聊天消息ghost列表里，本次成功匹配到应答包目标哦.");
		}
		else
		{
			Log.w(TAG, "【QoS】[正式聊天]指纹是"+fingerPrint+"的应答包不在待决聊天消息ghost列表里.");

			ok = false;
		}
		
		if(ok)
		{
			// Runs only on a match, after the status is persisted and observers are notified.
			MyApplication.getInstance(context).getIMClientManager().getMessagesProvider().friendReceivedMessage(fingerPrint);
		}
		
		return ok;
	}
	
	// 处理群聊消息的应答包：匹配到待决消息则标记为发送成功
	public static boolean processMessagesBeReceived_forGroupChat(Context context, String fingerPrint) {
		
		MessagesProvider gmp = MyApplication.getInstance(context).getIMClientManager().getGroupsMessagesProvider();
		if(gmp == null) {
			// Returning false with no group provider reports the acknowledgement as unmatched.
			return false;
		}
		
		ChatMsgEntity findedGhost = gmp.getAllFriendsMessagesGhostForNoReceived().get(fingerPrint);
		
		boolean ok = true;

		if(findedGhost != null)
		{
			// 标记为发送成功
			findedGhost.setSendStatus(1);

			// 更新数据库中消息的发送状态
			MyApplication.getInstance(context).getIMClientManager().getGroupsMessagesProvider().updateMessageSendStatus(context, findedGhost.getId(), findedGhost.getSendStatus(), fingerPrint);

			// 通知观察者刷新
			gmp.notifyAllObserver();
			
			Log.d(TAG, "【QoS】[BBS/群聊]指纹是"+fingerPrint+"的应答包在待决聊天消息ghost列表里，本次成功匹配到应答包目标哦.");
		}
		else
		{
			Log.w(TAG, "【QoS】[BBS/群聊]指纹是"+fingerPrint+"的应答包不在待决聊天消息ghost列表里.");

			ok = false;
		}
		
		if(ok)
		{
			gmp.friendReceivedMessage(fingerPrint);
		}
		
		return ok;
	}
}
