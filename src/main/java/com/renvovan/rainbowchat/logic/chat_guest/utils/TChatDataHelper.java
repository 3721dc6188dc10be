/*
 * Stores temporary-chat messages in the local message store. For a received message, an entity is
 * built from the incoming body, its text is decrypted with the cached key, and it is stored under
 * the sender's uid. A prompt sound may then play, and an alarm is registered whose last argument
 * depends on whether the front temp chat is with that sender. The outgoing helpers build text,
 * image or voice entities, and all three pass through addMsgItemToChat. That method stores each
 * entity under the given uid and returns the same object.
 */
package com.renvovan.rainbowchat.logic.chat_guest.utils;

import android.content.Context;
import android.text.TextUtils;

import com.welrilix.baselib.BaseLibCache;
import com.welrilix.baselib.tools.DESEncryptUtil;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.im.dto.MsgBody4Guest;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.NotificationPromptHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.PromtHelper;
import com.renvovan.rainbowchat.utils.ToolKits;

public class TChatDataHelper {
	private final static String TAG = TChatDataHelper.class.getSimpleName();
	
    /**
     * 添加一条收到的临时聊天消息，并加入闹钟通知(如果当前聊天窗口不是跟此人进行聊天的话还会弹出通知)。
     *
     * @param context 上下文
     * @param chatMsgBody 聊天消息内容
     * @param serverTimeStamp 此条聊天消息的时间戳（小于等于0时使用本地当前时间）
     * @param notification 是否需要在通知栏弹出通知
     * @param playSound 是否需要播放提示音
     * @param fingerPrintOfProtocal 消息的指纹id
     */
    public static void addChatMessageData(Context context, MsgBody4Guest chatMsgBody
    		, long serverTimeStamp, boolean notification, boolean playSound, String fingerPrintOfProtocal)
    {
    	/**
    	 * 构建本地用的消息Bean
    	 */
    	ChatMsgEntity entity = ChatDataHelper.prepareRecievedMessage(chatMsgBody.getM()
    			, chatMsgBody.getNickName(), chatMsgBody.getF(), context
    			, serverTimeStamp <= 0 ? ToolKits.getTimeStamp(): serverTimeStamp//消息时间
    			, chatMsgBody.getTy()/* messageType */);
    	
    	if(entity != null)
    		entity.setFingerPrintOfProtocal(fingerPrintOfProtocal);
    	
        // 解密聊天消息内容
        String message = DESEncryptUtil.decode(BaseLibCache.getEncryp(), entity.getText());
        // The decoded text replaces the stored text only when it is non-empty. If decoding yields
        // null or an empty string, the entity keeps the text exactly as it arrived.
        if (!TextUtils.isEmpty(message)) {
        	entity.setText(message);
        }
        
        // 更新到消息记录中哦
        MyApplication.getInstance(context).getIMClientManager().getMessagesProvider().putMessage(context, chatMsgBody.getF(), entity);
        
        // 播放声音
        if(playSound)
        {
        	// The prompt sound depends only on playSound, so it plays even while the user is
        	// chatting with this sender.
        	PromtHelper.messagePromt(context);
        }
        
        // This flag becomes the alarm's last argument. For example, with front temp-chat uid "200"
        // and sender "200" it stays false and 0 is passed. With no front chat (null) or any other
        // sender, it turns true and 1 is passed.
        boolean addAlarm = false;
        
        // 闹钟
        // 当收到的消息不是你正在跟聊天的那个人时才需要弹出新消息通知
        if(MyApplication.getInstance(context).getIMClientManager().getCurrentFrontTempChattingUserUID() == null
        		|| !MyApplication.getInstance(context).getIMClientManager().getCurrentFrontTempChattingUserUID().equals(chatMsgBody.getF()))
        {
        	addAlarm = true;
        	
        	// 是否需要在通知栏弹出临时聊天消息通知
            if(notification)
            {
            	// The notification needs both conditions: the sender is not the one in the front
            	// temp chat, and the caller asked for a notification.
            	NotificationPromptHelper.showATempChatMsgNotivication(context, chatMsgBody.getTy(), chatMsgBody.getM(), chatMsgBody.getF(), chatMsgBody.getNickName());
            }
        }
        // 最后一个参数：1 表示不在与此人的聊天界面中，0 表示正在与此人聊天
        MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().addATempChatMsgAlarm(context, chatMsgBody, serverTimeStamp, addAlarm ? 1 : 0);
    }
    
    /**
     * 把一条文本消息内容追加到指定用户的聊天消息记录中.
     * @param context 上下文对象
     * @param uid 消息应该被追加到的聊天对象uid
     * @param message 要用文本消息类型追加到的文本消息内容
     * @param fingerPrint 消息的指纹id
     */
    public static void addMsgItemToChat_TO_TEXT(Context context, String uid, String message, String fingerPrint)
    {
    	ChatMsgEntity entity = ChatMsgEntity.createChatMsgEntity_TO_TEXT(message, fingerPrint);
    	// The new entity is stored but not returned, unlike the image and voice variants.
    	addMsgItemToChat(context, uid, entity);
    }
    
    /**
     * 把一条图片消息内容追加到指定用户的聊天消息记录中.
     * @param context 上下文对象
     * @param uid 消息应该被追加到的聊天对象uid
     * @param thumbImagePath 将要用图片消息类型追加到的消息内容
     * @param fingerPrint 消息的指纹id
     * @return 返回刚刚追加成功的图片消息数据对象
     */
    public static ChatMsgEntity addMsgItemToChat_TO_IMAGE(Context context, String uid, String thumbImagePath, String fingerPrint)
    {
    	ChatMsgEntity entity = ChatMsgEntity.createChatMsgEntity_TO_IMAGE(thumbImagePath, fingerPrint, false);
    	return addMsgItemToChat(context, uid, entity);
    }
    
    /**
     * 把一条语音消息内容追加到指定用户的聊天消息记录中.
     * @param context 上下文对象
     * @param uid 消息应该被追加到的聊天对象uid
     * @param appendText 将要用语音消息类型追加到的消息内容
     * @param fingerPrint 消息的指纹id
     * @return 返回刚刚追加成功的语音消息数据对象
     */
    public static ChatMsgEntity addMsgItemToChat_TO_VOICE(Context context, String uid, String appendText, String fingerPrint)
    {
    	ChatMsgEntity entity = ChatMsgEntity.createChatMsgEntity_TO_VOICE(appendText, fingerPrint);
    	return addMsgItemToChat(context, uid, entity);
    }
    
    /**
     * The image, voice and text helpers all funnel through here. It hands back the very entity it
     * stored, so callers can keep a reference to the message they just appended.
     */
    public static ChatMsgEntity addMsgItemToChat(Context context, String uid, ChatMsgEntity entity)
    {
    	// The entity is filed under uid, the chat partner's id, which places outgoing messages in
    	// the same conversation as messages received from that uid.
    	MyApplication.getInstance(context).getIMClientManager().getMessagesProvider().putMessage(context, uid, entity);
    	return entity;
    }
}
