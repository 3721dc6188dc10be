/*
 * Resends a failed friend-chat message according to its stored message type. Each supported type
 * goes back through the same sender used for a fresh message of that kind. The content comes from
 * the entity's text or, for files and short videos, from the FileMeta attached as its text object.
 * Burn-after-reading messages are first parsed from JSON to choose between text and image. A null
 * entity, an unsupported type or unusable burn content shows a prompt dialog instead of sending.
 */
package com.renvovan.rainbowchat.logic.chat_friend.utils;

import android.app.Activity;
import android.content.Context;

import com.selsatec.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.logic.chat_friend.meta.FileMeta;
import com.renvovan.rainbowchat.logic.chat_friend.sendfile.SendFileProcessor;
import com.renvovan.rainbowchat.logic.chat_friend.sendimg.PreviewAndSendActivity;
import com.renvovan.rainbowchat.logic.chat_friend.sendshortvideo.SendShortVideoProcessor;
import com.renvovan.rainbowchat.logic.chat_friend.sendvoice.SendVoiceProcessor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好友聊天消息重发送帮助类（群聊见 GReSendHelper，临时聊天见 TReSendHelper）。
 */
public class ReSendHelper
{
	/**
	 * 好友聊天消息重发送。
	 *
	 * @param context 上下文参数，Activity对象即可
	 * @param fullEntityItem 需要被重发送的消息实体
	 * @param friendUid 聊天对象（好友）的uid
	 */
	public static void reSend(Activity context, ChatMsgEntity fullEntityItem, String friendUid)
	{
		if (fullEntityItem != null) {
			// Type codes are matched as plain numbers; a type not listed here, e.g. 7, falls to
			// the default branch and only shows a dialog naming it.
			switch (fullEntityItem.getMsgType()) {
			// 文本
			case 0: {
				MessageHelper.sendPlainTextMessageAsync(context, friendUid, fullEntityItem.getText(), null);
				break;
			}
			// 图片
			case 4: {
				// Ordinary images reuse the image path with burnMode 0, and the stored text is the
				// image file name.
				reSendImageMessage(context, friendUid, fullEntityItem.getText(), 0);
				break;
			}
			// 语音
			case 6: {
				SendVoiceProcessor.doSendLogic(context, friendUid, "0", fullEntityItem.getText());
				break;
			}
			// 文件
			case 12: {
				// File and short-video entities carry a FileMeta as their text object; its path
				// and MD5 are resent, and the file branch also passes the name and length.
				FileMeta fileMeta = (FileMeta) fullEntityItem.getTextObject();
				SendFileProcessor.doSendLogic(context, friendUid, "0", fileMeta.getFilePath(), fileMeta.getFileMd5()
						, fileMeta.getFileName(), fileMeta.getFileLength());
				break;
			}
			// 短视频
			case 15: {
				FileMeta fileMeta = (FileMeta) fullEntityItem.getTextObject();
				SendShortVideoProcessor.doSendLogic(context, friendUid, "0", fileMeta.getFilePath(), fileMeta.getFileMd5());
				break;
			}
			// 红包
			case 17: {
				MessageHelper.sendRedPacketMessageAsync(context, friendUid, fullEntityItem.getText(), null);
				break;
			}
			// 位置
			case 19: {
				MessageHelper.sendLocationMessageAsync(context, friendUid, fullEntityItem.getText(), null);
				break;
			}
			// 名片
			case 21: {
				MessageHelper.sendBusinessCardMessageAsync(context, friendUid, fullEntityItem.getText(), null);
				break;
			}
			// 阅后即焚：消息内容为 {"type":0文本|1图片, "msg":文本或图片文件名}
			case 32: {
				reSendBurnMessage(context, friendUid, fullEntityItem);
				break;
			}
			default: {
				WidgetUtils.showWithDialog(context, context.getResources().getString(R.string.general_prompt), "暂时不支持重发类型为" + fullEntityItem.getMsgType() + "的消息！");
				break;
			}
			}
		} else {
			WidgetUtils.showWithDialog(context, context.getResources().getString(R.string.general_prompt), "数据不完整，无法进行消息重发！");
		}
	}

	/**
	 * 图片消息重发送。
	 *
	 * @param context 上下文参数
	 * @param friendUid 聊天对象（好友）的uid
	 * @param imageFileName 被重发的图片文件名
	 * @param burnMode 1表示阅后即焚图片，0表示普通图片
	 */
	private static void reSendImageMessage(Context context, String friendUid, String imageFileName, int burnMode)
	{
		// Ordinary and burn images both end here and differ only in burnMode.
		PreviewAndSendActivity.doSendLogic(context, friendUid, "0", imageFileName, burnMode);
	}

	/**
	 * 阅后即焚消息重发送。
	 */
	private static void reSendBurnMessage(Activity context, String friendUid, ChatMsgEntity fullEntityItem)
	{
		try {
			JSONObject json = new JSONObject(fullEntityItem.getText());
			// A missing type becomes -1, which matches neither branch, so such content falls
			// through to the dialog below.
			int type = json.optInt("type", -1);
			String msg = json.optString("msg");
			// Example: {"type":0,"msg":"hi"} resends hi as burn text, while
			// {"type":1,"msg":"a.jpg"} resends a.jpg as a burn image.
			if (type == 0) {
				MessageHelper.sendPlainBurnTextMessageAsync(context, friendUid, 0, msg, null);
				return;
			} else if (type == 1) {
				reSendImageMessage(context, friendUid, msg, 1);
				return;
			}
		} catch (JSONException e) {
			// 内容不是合法的JSON，按数据不完整提示
		}
		// This is reached for malformed JSON and for any type other than 0 or 1, because both
		// successful branches return early.
		WidgetUtils.showWithDialog(context, context.getResources().getString(R.string.general_prompt), "数据不完整，无法进行消息重发！");
	}
}
