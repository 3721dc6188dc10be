/*
 * Builds and parses voice file names of the form duration_md5.aac, finds the local voice
 * directory, builds the download URL and uploads a finished voice file in a background task.
 * processVoiceUpload first marks the SendStatusSecondaryResult as processing and then rejects
 * files over 1 MiB. It then passes the file name, user uid, full path and upload endpoint to
 * VoiceUploadAsync. That task posts the file over HTTP, and its Boolean outcome is mapped to the
 * afterSucess or afterFaild callbacks, which report processOk or processFaild.
 */
package com.renvovan.rainbowchat.logic.chat_friend.sendvoice;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.logic.profile.voice.UploadPVoiceHelper;
import com.renvovan.rainbowchat.network.http.HttpFileUploadHelper;

import java.io.File;
import java.util.HashMap;

/**
 * 发送语音留言帮助类
 */
public class SendVoiceHelper
{
	private final static String TAG = SendVoiceHelper.class.getSimpleName();

	public static final String TEMP_VOICE_FILE_NAME_PREFIX = "temp_";

	/**
	 * 60 * 60 * 1000 = 3,600,000 milliseconds.
	 */
	public static final long MAX_TIME_FOR_OLD_VOICE_FILE = 60 * 60 * 1000;// 60 minutes
	public static final long MAX_DURATION_FOR_SEND = 60 * 1000;// 60 seconds
	/**
	 * SendVoiceProcessor.beforeSend compares this with the duration divided by 1000, so it counts
	 * whole seconds; a 999 ms recording gives 0 and is rejected.
	 */
	public static final long MIN_DURATION_FOR_SEND = 1;// 1 seconds
	
	/**
	 * 为MD5码加上扩张名后返回，格式为md5码+“.aac”。
	 * 
	 * @param fileNameNoExt 要加扩张名的文件名
	 * @return 最终的完整的文件名
	 */
	public static String constructVoiceFileName(String fileNameNoExt)
	{
		if(fileNameNoExt == null)
		{
			Log.w(TAG, "无效的参数：fileNameNoExt == null!");
			return null;
		}
		
		// For example, "abc" becomes "abc.aac".
		fileNameNoExt = fileNameNoExt+ ".aac";//添加.aac扩张名
		return fileNameNoExt;
	}
	
	/**
	 * 声音留言文件的组织存储格式为：时长_md5文件名.aac，这样处理的好处是方便接收到语音消息后，
	 * 目标端可以直接从文件名中获知该声音留言的时长。
	 * 
	 * @param duration 语音留言时长
	 * @param fileNameNoExt 语音留言文件名（md5）
	 * @return 最终的语音留言名称：时长_md5文件名.aac
	 */
	public static String constructVoiceFileName(long duration, String fileNameNoExt)
	{
		if(fileNameNoExt == null)
		{
			Log.w(TAG, "无效的参数：fileNameNoExt == null!");
			return null;
		}
		
		// Duration is in milliseconds, for example 5230 and "abc" give "5230_abc.aac", which
		// getDurationFromVoiceFileName can read back.
		fileNameNoExt = String.valueOf(duration)+"_"+ fileNameNoExt + ".aac";//添加.aac扩张名
		return fileNameNoExt;
	}
	
	/**
	 * 从声音留言文件名中解析出声音留言的时长。
	 * 
	 * @param voiceFileName 声音留言名字
	 * @return 声音留言时长，单位秒
	 */
	public static int getDurationFromVoiceFileName(String voiceFileName)
	{
		int duration = 0;
		if(voiceFileName != null && voiceFileName.contains("_"))
		{
			// Takes the text before the first underscore: "5230_abc.aac" gives "5230", and 5230 /
			// 1000 truncates to 5 seconds. A non-numeric prefix throws, the exception is
			// swallowed, and the method returns 0, as it does for null or a name without an
			// underscore.
			String tmp = voiceFileName.substring(0, voiceFileName.indexOf("_"));
			try{
				duration = (int)(Long.parseLong(tmp) / 1000);
			}
			catch (Exception e){}
		}	
		return duration;
	}
	
	public static String getSendVoiceSavedDirHasSlash(Context context)
	{
		String s = getSendVoiceSavedDir(context);
		// A null directory (no external storage) stays null instead of becoming "null/".
		return (s == null?null:(s + "/"));
	}
	public static String getSendVoiceSavedDir(Context context)
	{
		File sdcard = Environment.getExternalStorageDirectory();  
		// Returns null when the external storage root is missing or does not exist.
		if(sdcard != null && sdcard.exists())
		{  
		    String path = sdcard.getAbsolutePath();
			return path + "/orangechatx_pro/voice";
		}  
		return null;
	}

	/**
	 * 
	 * @param voiceFileName
	 * @param need_dump 该语音文件是否是直接在客户端产生后即自动下载化了的即无需第二次再播放时仍从服务器下载
	 * @return
	 */
	public static String getVoiceDownloadURL(Context context, String voiceFileName, boolean need_dump)
	{
		String td = null;
		// Returns null when no local user is logged in, because the URL needs the user uid.
		if(MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo() != null)
		{
			// need_dump is sent as "1" or "0"; the file name is appended as given.
			td = MyApplication.BBONERAY_DOWNLOAD_CONTROLLER_URL_ROOT + "?action=voice_d&user_uid="  
					+MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid()
					+"&file_name="+voiceFileName
					+"&need_dump="+(need_dump ? "1" : "0");
		}
		return td;
	}
	
	/**
	 * 处理声音留言上传任务。
	 *
	 * @param context
	 * @param processedFileName
	 * @param result
	 * @param isProfileVoice 当本参数为<code>true</code>时表示需要上传的文件是“个人语音留言”。当为<code>false</code>时表示需要上传的文件是“在线聊天语音留言”
	 */
	public static void processVoiceUpload(Context context
			, String processedFileName, ChatMsgEntity.SendStatusSecondaryResult result, boolean isProfileVoice)
	{
		// Callers see the processing state before any check runs.
		if(result != null)
			result.processing();
		
		if(processedFileName == null)
		{
			Log.d(TAG, "【SendVoice】要上传的语音留言文件名居然是null!");
			if(result != null)
				result.processFaild();
			return;
		}
		
		// 要发送的声音文件
		try{
			// Profile voices and chat voices live in different directories, chosen by
			// isProfileVoice.
			File sendedVoiceFile = new File((isProfileVoice
					?UploadPVoiceHelper.getSendVoiceSavedDirHasSlash(context)
							:SendVoiceHelper.getSendVoiceSavedDirHasSlash(context))
					+processedFileName);
			
			try{
				// 上传前对要上传的文件做一次基本检查
				long voiceDataSize = sendedVoiceFile.length();
				
				// 1048576 bytes is 1 MiB; larger files are refused with a toast and marked failed.
				long MAX_VOICE_SIZE = 1048576L;
				// 限制文件上传体积大小
				if(voiceDataSize > MAX_VOICE_SIZE)
				{
					WidgetUtils.showToast(context, context.getString(R.string.chat_sendvoice_voice_is_so_big), WidgetUtils.ToastType.WARN);
					Log.e(TAG, "【SendVoice】要发送的语音留言大小大于"+MAX_VOICE_SIZE+"字节，上传（到服务端）没有继续！");
					if(result != null)
						result.processFaild();
					return;
				}
			}
			catch (Exception e) 
			{
				// A failure in the size check is only logged, and the upload still goes ahead.
				Log.e(TAG, "【SendVoice】尝试将音留言临时文件数据读取出来时出错了，"+e.getMessage()+"，上传将不能继续！", e);
			}
	
			UserElementEntity localUserInfo = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
	
			// 要发送的声音文件实际完整路径
			Log.d(TAG, "【SendVoice】========================filePath="+sendedVoiceFile.getAbsolutePath());
			
			// The upload starts only when a local user exists; otherwise nothing more is reported
			// to result.
			if(localUserInfo != null)
			{
				// The context must be an Activity, or the cast throws and the outer catch marks
				// the result failed. The four execute arguments must stay in the order
				// doInBackground reads them: file name, uid, path, URL.
				new VoiceUploadAsync((Activity)context)
				{	
					@Override
					protected void afterSucess()
					{
						if(result != null)
							result.processOk();
					}
					
					@Override
					protected void afterFaild()
					{
						if(result != null)
							result.processFaild();
					}
				}.execute(processedFileName
						, localUserInfo.getUser_uid(), sendedVoiceFile.getAbsolutePath()
						, (isProfileVoice
								?MyApplication.MY$VOICE_UPLOAD_CONTROLLER_URL_ROOT
									:MyApplication.VOICE$MSG_UPLOAD_CONTROLLER_URL_ROOT));
			}
		}catch (Exception e) 
		{
			// Any exception while building the file or starting the task marks the send as failed.
			if(result != null)
				result.processFaild();
			Log.e(TAG, "【SendVoice】出错了。", e);
		}
	}
	
	/**
	 * 语音文件异步上传过程处理类。
	 */
	private static abstract class VoiceUploadAsync extends DataLoadingAsyncTask<Object, Integer, Boolean>
	{
		public VoiceUploadAsync(Activity context)
		{
			super(context, false);
		}

		@Override
		protected Boolean doInBackground(Object... ps)
		{
			Boolean result = false;
			
			// Exactly four arguments are required; any other count leaves the result false.
			if(ps != null && ps.length == 4)
			{
				String fileName = (String)ps[0];
				String userUID = (String)ps[1];
				String filePath = (String)ps[2];
				String serverURL = (String)ps[3];
				
				if(fileName == null || userUID == null || filePath == null || serverURL == null)
				{
					Log.e(VoiceUploadAsync.class.getSimpleName(), "无效的参数：fileName="+fileName+", localUserUid="+userUID+", filePath="+filePath+", serverURL="+serverURL);
					return result;
				}

				// The uid and file name go with the file as form fields.
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("user_uid", userUID);
				params.put("file_name", fileName);
				result = HttpFileUploadHelper.uploadFile(filePath, fileName, serverURL, params);
			}
			else
			{
				Log.e(VoiceUploadAsync.class.getSimpleName(), "无效的参数个数："+(ps == null?0:ps.length));
			}
			
			return result;
		}

		@Override
		protected void onPostExecuteImpl(Object paramObject)
		{
			// A null outcome triggers neither callback.
			if(paramObject != null)
			{
				if((Boolean)paramObject)
				{
					afterSucess();
				}
				else
				{
					afterFaild();
				}
			}
		}

		protected abstract void afterSucess();

		protected abstract void afterFaild();
	}
	
}
