package com.renvovan.rainbowchat.logic.chat_friend.sendimg;

import android.content.Context;

import com.renvovan.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_group.utils.GChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_guest.utils.TChatDataHelper;

import net.openmob.mobileimsdk.server.protocal.Protocal;

/**
 * 图片发送主逻辑。
 * <p>
 * 图片消息的发送分两步：本方法先把待发送（状态为“待上传”）的图片消息加入对应的聊天列表；
 * 聊天列表显示该消息时由适配器调用 {@link SendImageHelper#processImageUpload} 上传图片，
 * 上传成功后再通过IM发出图片消息（同一个消息指纹）。
 * <p>
 * 首版代码只调用本类的 {@link #doSendLogic(Context, String, String, String, int)}（消息重发、
 * 相册/拍照选图后的发送）。
 */
public class PreviewAndSendActivity
{
	/**
	 * 把一张已处理好（位于图片目录中）的图片作为待发送消息加入聊天列表。
	 *
	 * @param context 上下文
	 * @param toId 好友uid、临时聊天对象uid或群id
	 * @param usedFor "0"为好友聊天、"1"为临时聊天、"2"为群聊
	 * @param imageFileName 图片文件名（不含路径）
	 * @param burnMode 1表示阅后即焚图片（仅好友聊天），0表示普通图片
	 */
	public static void doSendLogic(Context context, String toId, String usedFor, String imageFileName, int burnMode)
	{
		// 本次图片消息的消息指纹
		String fp = Protocal.genFingerPrint();

		// Any usedFor value other than "0", "1" or "2" adds no message to any chat.
		if("0".equals(usedFor))
		{
			if(burnMode == 1)
				ChatDataHelper.addMsgItemToChat_TO_BURN(context, toId, 1, imageFileName, fp);
			else
				ChatDataHelper.addMsgItemToChat_TO_IMAGE(context, toId, imageFileName, fp);
		}
		else if("1".equals(usedFor))
			TChatDataHelper.addMsgItemToChat_TO_IMAGE(context, toId, imageFileName, fp);
		else if("2".equals(usedFor))
			GChatDataHelper.addMsgItemToChat_TO_IMAGE(context, toId, imageFileName, fp);
	}
}
