package com.renvovan.rainbowchat.logic.chat_guest.utils;

import android.app.Activity;
import android.content.Context;

import com.selsatec.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.logic.chat_friend.sendimg.PreviewAndSendActivity;
import com.renvovan.rainbowchat.logic.chat_friend.sendvoice.SendVoiceProcessor;

/**
 * Resends a stored guest chat message by routing it to the sender for its type.
 */
public class TReSendHelper {

	/**
	 * 重发一条临时聊天消息的UI逻辑。
	 *<p>
	 *注意：本方法目前仅适用于 文本、图片、语音类型的聊天消息哦。
	 * 
	 * @param activity 上下文对象
	 * @param reSenedChatMessage 需要被重发的聊天消息对象
	 * @param tempChatFriendUID 临时聊天对象的UID
	 * @param tempChatFriendName 临时聊天对象的昵称
	 * @see #reSendTextMessage(Activity, String, String, String)
	 * @see #reSendImageMessage(Context, String, String)
	 * @see #reSendVoiceMessage(Context, String, String)
	 */
	public static void reSend(Activity activity, ChatMsgEntity reSenedChatMessage, final String tempChatFriendUID, final String tempChatFriendName)
	{
		if(reSenedChatMessage != null)
		{
			// These are ChatMsgEntity types (0 text, 4 image, 6 voice), not the 0/1/2 send types
			// used by TMessageHelper.
			switch (reSenedChatMessage.getMsgType()) {
			case 0: // 文本
				reSendTextMessage(activity, tempChatFriendUID, tempChatFriendName, reSenedChatMessage.getText());
				break;
			case 4: // 图片
				reSendImageMessage(activity, tempChatFriendUID, reSenedChatMessage.getText());
				break;
			case 6: // 语音
				reSendVoiceMessage(activity, tempChatFriendUID, reSenedChatMessage.getText());
				break;
			default:
				//提示当前不支持重发的类型
				WidgetUtils.showWithDialog(activity, activity.getResources().getString(R.string.general_prompt), "暂时不支持重发类型为"+reSenedChatMessage.getMsgType()+"的消息！");
				break;
			}
		}
		else
		{
			//提示消息对象不完整
			WidgetUtils.showWithDialog(activity, activity.getResources().getString(R.string.general_prompt), "数据不完整，无法进行消息重发！");
		}
	
	}
	
	/**
	 * 重发一条文本聊天消息的UI逻辑。
	 * 
	 * @param activity 上下文对象
	 * @param tempChatFriendUID 临时聊天对象的UID
	 * @param tempChatFriendName 临时聊天对象的昵称
	 * @param message 需要被重发的文本消息
	 * @see TMessageHelper#sendPlainTextMessageAsync(Activity, String, String, String, java.util.Observer)
	 */
	private static void reSendTextMessage(Activity activity, final String tempChatFriendUID, final String tempChatFriendName, final String message)
	{
		// No observer is passed. On success a new text entry with a new fingerprint is appended,
		// and the failed entry is not touched here.
		TMessageHelper.sendPlainTextMessageAsync(activity, tempChatFriendUID, tempChatFriendName, message, null);
	}

	/**
	 * 重发一条图片聊天消息的UI逻辑。
	 *
	 * @param context 上下文对象
	 * @param tempChatFriendUID 临时聊天对象的UID
	 * @param msgBody 需要被重发的图片消息内容
	 */
	private static void reSendImageMessage(Context context, final String tempChatFriendUID, final String msgBody)
	{
		// The stored entity text is passed as the image body, and the resend goes through the
		// image sending logic, not TMessageHelper.
		PreviewAndSendActivity.doSendLogic(context, tempChatFriendUID, "1", msgBody, 0);
	}
	
	/**
	 * 重发一条语音聊天消息的UI逻辑。
	 *
	 * @param context 上下文对象
	 * @param tempChatFriendUID 临时聊天对象的UID
	 * @param msgBody 需要被重发的语音消息内容
	 */
	private static void reSendVoiceMessage(Context context, final String tempChatFriendUID, final String msgBody)
	{
		// The stored entity text is passed as the voice body to the voice sending logic.
		SendVoiceProcessor.doSendLogic(context, tempChatFriendUID, "1", msgBody);
	}
}
