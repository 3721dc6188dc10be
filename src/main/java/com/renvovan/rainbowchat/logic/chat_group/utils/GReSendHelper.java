package com.renvovan.rainbowchat.logic.chat_group.utils;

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

/**
 * This class resends a stored message by its entity type. Entity types (text 0, image 4, voice 6,
 * file 12, short video 15, red packet 17, location 19, card 21) are not the wire types that
 * GMessageHelper sends (0, 1, 2, 5, 6, 7, 8, 9).
 */
public class GReSendHelper
{
	/**
	 * 群聊消息重发送。
	 * 
	 * @param context 上下文参数，Activity对象即可
	 * @param fullEntityItem 需要被重发送的消息实体
	 * @param gid 群聊时对方的gid
	 */
	public static void reSend(Activity context, ChatMsgEntity fullEntityItem, String gid) {
		// A null entity shows a prompt instead of failing silently.
		if (fullEntityItem != null) {
			switch (fullEntityItem.getMsgType()) {
			// 文本
			case 0: {
				reSendTextMessage(context, gid, fullEntityItem.getText());
				break;
			}
			// 图片
			case 4: {
				reSendImageMessage(context, gid, fullEntityItem.getText());
				break;
			}
			// 语音
			case 6: {
				reSendVoiceMessage(context, gid, fullEntityItem.getText());
				break;
			}
			// 文件
			case 12: {
				// This requires getTextObject() to hold a FileMeta for file and short-video
				// entries.
				FileMeta fileMeta = (FileMeta) fullEntityItem.getTextObject();
				reSendFileMessage(context, gid, fileMeta.getFilePath(), fileMeta.getFileMd5(), fileMeta.getFileName(),
						fileMeta.getFileLength());
				break;
			}
			// 短视频
			case 15: {
				FileMeta fileMeta = (FileMeta) fullEntityItem.getTextObject();
				reSendShortVideoMessage(context, gid, fileMeta.getFilePath(), fileMeta.getFileMd5());
				break;
			}
			// 红包
			case 17:{
				reSendRedpacketMessage(context,gid,fullEntityItem.getText());
				break;
			}
			// 位置
			case 19:{
				reSendLocationMessage(context,gid,fullEntityItem.getText());
				break;
			}
			// 名片
			case 21:{
				reSendBusinessCardMessage(context,gid,fullEntityItem.getText());
				break;
			}
			// A type without a case here only shows a dialog, and nothing is sent.
			default:{
				WidgetUtils.showWithDialog(context, context.getResources().getString(R.string.general_prompt), "暂时不支持重发类型为" + fullEntityItem.getMsgType() + "的消息！");
				break;
			}
			}
		} else {
			WidgetUtils.showWithDialog(context, context.getResources().getString(R.string.general_prompt), "数据不完整，无法进行消息重发！");
		}
	}

	/**
	 * 文本消息重发送。
	 * 
	 * @param context 上下文参数，Activity对象即可
	 * @param gid 群聊时对方的gid
	 * @param message 被重发的消息
	 */
	private static void reSendTextMessage(Activity context, String gid, String message)
	{
		// A resend passes no observer and gets a new fingerprint from sendPlainTextMessageAsync.
		GMessageHelper.sendPlainTextMessageAsync(context, gid, message, null);
	}

	/**
	 * 图片消息重发送。
	 * 
	 * @param context 上下文参数，本Context对象即可
	 * @param gid 群聊时对方的gid
	 * @param bigimg 被重发的图片
	 */
	private static void reSendImageMessage(Context context, String gid, String bigimg)
	{
		// Images, voice, files and short videos go back through their own processors with "2", not
		// through GMessageHelper directly.
		PreviewAndSendActivity.doSendLogic(context, gid, "2", bigimg, 0);
	}

	/**
	 * 语音消息重发送。
	 * 
	 * @param context 上下文参数，本Context对象即可
	 * @param gid 群聊时对方的gid
	 * @param voiceStr 即语音文件的已本地路径
	 */
	private static void reSendVoiceMessage(Context context, String gid, String voiceStr)
	{
		SendVoiceProcessor.doSendLogic(context, gid, "2", voiceStr);
	}

	/**
	 * 文件消息重发送。
	 * 
	 * @param context 上下文参数，本Context对象即可
	 * @param gid 群聊时对方的gid
	 * @param filePath 重发文件的本地路径
	 * @param fileMd5 重发文件的md5值
	 * @param fileName 重发文件的文件名
	 * @param fileLengthLong 重发文件的文件大小
	 */
	private static void reSendFileMessage(Context context, String gid, String filePath, String fileMd5, String fileName, long fileLengthLong)
	{
		SendFileProcessor.doSendLogic(context, gid, "2", filePath, fileMd5, fileName, fileLengthLong);
	}

	/**
	 * 短视频文件重发送。
	 * 
	 * @param context 上下文参数，本Context对象即可
	 * @param gid 群聊时对方的gid
	 * @param videoFilePath 重发文件的本地路径
	 * @param videoFileMd5 重发文件的md5值
	 */
	private static void reSendShortVideoMessage(Context context, String gid, String videoFilePath, String videoFileMd5)
	{
		SendShortVideoProcessor.doSendLogic(context, gid, "2", videoFilePath, videoFileMd5);
	}
	/**
	 * 红包消息重发：
	 * @param context 上下文参数，Activity对象即可
	 * @param gid 群聊时对方的gid
	 * @param text 被重发的消息内容
	 */
	private static void reSendRedpacketMessage(Activity context, String gid,String text)
	{
		GMessageHelper.sendRedPacketMessageAsync(context,gid,text,null);
	}
	/**
	 * 名片消息重发
	 * @param context 上下文参数，Activity对象即可
	 * @param gid 群聊时对方的gid
	 * @param text 被重发的消息内容
	 */
	private static void reSendBusinessCardMessage(Activity context, String gid,String text){
		GMessageHelper.sendBusinessCardMessage(context,gid,text,null);
	}
	/**
	 * 地址消息重发：
	 * @param context 上下文参数，Activity对象即可
	 * @param gid 群聊时对方的gid
	 * @param text 被重发的消息内容
	 */
	private static void reSendLocationMessage(Activity context, String gid,String text){
		GMessageHelper.sendLocationMessageAsync(context,gid,text,null);
	}
}
