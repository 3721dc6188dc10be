/*
 * Turns a finished temporary recording into a voice chat message. doSend calls beforeSend, which
 * checks that the file exists and is long enough, then renames it in place to duration_md5.aac and
 * hands the new name back through an Observer. Only when that succeeds does doSendLogic add a
 * voice message item, tagged with a fresh fingerprint, to the friend, temporary or group chat
 * chosen by usedFor. The Observer is called synchronously during the rename, so processedFileName
 * is set before doSendLogic reads it.
 */
package com.renvovan.rainbowchat.logic.chat_friend.sendvoice;

import android.content.Context;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.file.FileHelper;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.PromtHelper;
import com.renvovan.rainbowchat.logic.chat_group.utils.GChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_guest.utils.TChatDataHelper;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import net.openmob.mobileimsdk.server.protocal.Protocal;

/**
 * 语音留言发送辅助类，此类辅助发送用Android AudioRecorder录制的语音消息。
 * <p>
 * 即时IM通讯中，对于声音消息的发送（这里的发送只是“点对点”单发），实际上只是一个文件发送过程，
 * 但对于IM产品来讲，必须有消息的生成处理过程，否则在双方的聊天界面中将无法生成声音消息UI。
 *
 * @see com.renvovan.rainbowchat.logic.chat_friend.sendvoice.SendVoiceHelper
 * @see com.renvovan.rainbowchat.logic.profile.voice.UploadPVoiceHelper
 * @see com.renvovan.rainbowchat.logic.chat_friend.sendvoice.SendVoiceDialog
 */
public class SendVoiceProcessor
{
	private static final String TAG = SendVoiceProcessor.class.getSimpleName();

	private Context context = null;
	private String tempVoicePath = null;
	private String friendUid = null;
	private String usedFor = "";
	/**
	 * Recording length in milliseconds.
	 */
	private long duration = 0;
	/**
	 * Set by the Observer inside beforeSend; it holds only the file name, not a path.
	 */
	private String processedFileName = null;
	
	public SendVoiceProcessor(Context pContext, String pUsedFor, String pFriendUid, String pTempVoicePath, long pDuration)
	{
		this.context = pContext;
		this.usedFor = pUsedFor;
		this.friendUid = pFriendUid;
		this.tempVoicePath = pTempVoicePath;
		this.duration = pDuration;
	}
	
	public void doSend()
	{
		if(beforeSend(context, tempVoicePath, duration, SendVoiceHelper.MIN_DURATION_FOR_SEND, new Observer() {
			@Override
			public void update(Observable observable, Object data)
			{
				processedFileName = (String)data;
			}
		}))
		{
			doSendLogic(context, friendUid, usedFor, processedFileName);
		}

	}

	/**
	 * 实现语音文件发送主逻辑。<br>
	 * 此方法需要在本方法<code>beforeSend</code>之后被调用.
	 *
	 * @param context
	 * @param friendUidForSend
	 * @param processedFLileName
	 * @param usedForForSend "0"为好友聊天、"1"为临时聊天、"2"为群聊
	 * @see SendVoiceProcessor#beforeSend(Context, String, long, long, Observer)
	 */
	public static void doSendLogic(Context context, final String friendUidForSend, String usedForForSend, String processedFLileName)
	{
		// 根据设置是否进行声音消息发送的提示
		PromtHelper.voiceSendPromt(context);
		
		// 本次声音文件的消息指纹
		String fp = Protocal.genFingerPrint();
		
		// "0" is friend chat, "1" is temporary chat and "2" is group chat; any other value adds no
		// message, although the prompt and fingerprint still run.
		if("0".equals(usedForForSend))
			ChatDataHelper.addMsgItemToChat_TO_VOICE(context, friendUidForSend, processedFLileName, fp);
		else if("1".equals(usedForForSend))
			TChatDataHelper.addMsgItemToChat_TO_VOICE(context, friendUidForSend, processedFLileName, fp);
		else if("2".equals(usedForForSend))
		{
			GChatDataHelper.addMsgItemToChat_TO_VOICE(context, friendUidForSend, processedFLileName, fp);
		}
	}
	
	/**
	 * 处理要发送的语音留言文件为最终的文件名。
	 * 
	 * @param context context
	 * @param filePath 文件绝对路径
	 * @param duration 本声音留言时长，单位毫秒
	 * @param maxSeconds 允许发送的声音留言的最少秒数，声音留言实际时长不小于此值时才可发送
	 * @param observer 最终文件名对象将放置在本参数中
	 * @return true表示发送前的最终处理逻辑处理成功（可继续进行最终的发送逻辑执行了），否则返回false。
	 */
	public static boolean beforeSend(Context context, String filePath, long duration, long maxSeconds, Observer observer)
	{
		boolean result = false;
		
		try
		{
			// A null path or a missing file shows a toast and stops before any rename.
			if(filePath == null || !new File(filePath).exists())
			{
				Log.w(TAG, "【SendVoice】要发送的声音文件"+filePath+"不存在，本地发送没有继续！");
				WidgetUtils.showToast(context, context.getString(R.string.chat_sendvoice_voice_file_not_exists)
						, WidgetUtils.ToastType.INFO);
				return false;
			}

			// Integer division: with maxSeconds of 1, 1500 ms gives 1 and passes, while 900 ms
			// gives 0 and is rejected. maxSeconds acts as the lower bound.
			if(duration / 1000 < maxSeconds)
			{
				Log.w(TAG, "【SendVoice】要发送的声音文件"+filePath+"时长太短duration="+duration+"毫秒(MIN=1秒)，本地发送没有继续！");
				WidgetUtils.showToast(context, context.getString(R.string.chat_sendvoice_voice_is_small)
						, WidgetUtils.ToastType.INFO);
				return false;
			}
			
			// The result is true only if hashing and the rename both succeed and the Observer has
			// been given the name.
			result = renameUseMD5(new File(filePath), duration, observer);
			if(result)
			{
				Log.d(TAG, "【SendVoice】要发送的声音文件重命名完成.");
			}
			else
			{
				Log.e(TAG, "【SendVoice】要发送的声音文件重命名失败！");
				WidgetUtils.showToast(context, context.getString(R.string.chat_sendvoice_voice_rename_faild)
						, WidgetUtils.ToastType.INFO);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "【SendVoice】声音文件发送前处理的过程中出错了！", e);
			WidgetUtils.showToast(context, context.getString(R.string.chat_sendvoice_voice_send_faild)
					, WidgetUtils.ToastType.INFO);
		}

		return result;
	}
	
	/**
	 * Reads the whole file into memory to hash it, which is why OutOfMemoryError is caught below
	 * along with exceptions.
	 */
	public static boolean renameUseMD5(File tempVoiceFile, long duration, Observer observer)
	{
		boolean result = false;
		
		File processedFile = null;
		try
		{
			// 根据文件内容的数据指纹来处理声音文件名
			byte[] voiceData = FileHelper.readFileWithBytes(tempVoiceFile);
			// Unreadable data ends the rename with false.
			if(voiceData == null)
				return result;
			
			String md5Code = getTempFileMD5(voiceData);
			// md5码生成成功
			if(md5Code != null)
			{
				String processedFileName = SendVoiceHelper.constructVoiceFileName(duration, md5Code);

				try
				{
					// 把要发送的临时文件重命名为最终文件名
					processedFile = new File((tempVoiceFile.getParent()+ "/" + processedFileName));
					if(!tempVoiceFile.renameTo(processedFile)) {
						Log.e(TAG, "【SendVoice】将临时文件"+tempVoiceFile+"重命名失败了，上传将不能继续！");
						return result;
					}

					// Only the bare name is passed on; callers rebuild the path from the voice
					// directory.
					if(observer != null)
						observer.update(null, processedFile.getName());
					
					result = true;
				}
				catch (Exception e)
				{
					Log.e(TAG, "【SendVoice】将临时文件"+tempVoiceFile+"重命名失败了，上传将不能继续！", e);
				}
			}
			
		}catch (Exception e) 
		{
			Log.e(TAG, "【SendVoice】尝试将声音临时文件数据读取出来时出错了，"+e.getMessage()+"，上传将不能继续！", e);
		} 
		catch (OutOfMemoryError e)
		{
			Log.e(TAG, "【SendVoice】将声音文件数据读取到内存时内存溢出了，上传没有继续！", e);
		}
		finally
		{
			try
			{
				// On any failure, removes whatever file exists at the target name; processedFile
				// is set only after the MD5 is computed.
				if(!result)
				{
					// 说明没有后继的实际的文件复制过程了，那么此文件即可删除
					if(processedFile != null && processedFile.exists())
						processedFile.delete();
				}
			} catch (Exception e) {}
		}
		return result;
	}

	/**
	 * 对临时文件内容进行MD5编码计算。
	 *
	 * @param voiceData （已读取的）临时语音文件数据
	 * @return 成功返回文件内容的md5编码，否则返回null
	 */
	private static String getTempFileMD5(byte[] voiceData)
	{
		try
		{
			// Any hashing error is logged and turned into null, which makes renameUseMD5 return
			// false.
			return FileHelper.getFileMD5(voiceData);
		} catch (Exception e)
		{
			Log.w(TAG, "【SendVoice】计算MD5码时出错了，"+e.getMessage(), e);
		}
		return null;
	}
}
