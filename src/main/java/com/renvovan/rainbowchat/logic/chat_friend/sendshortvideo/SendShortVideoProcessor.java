/*
 * Sends a short video into a friend chat or a group chat. doSend checks the path and then takes
 * one of two routes. An album video must be 15 MB or less. A recorded video needs the user to
 * confirm. Either route continues in doSendImpl, which runs beforeSend's checks and computes the
 * file's MD5 in a background task. It renames recorded files by MD5 and duration, skips files
 * whose MD5 is already uploading, saves a compressed first-frame thumbnail, and hands off to
 * doSendLogic. doSendLogic stores a local message item and starts the upload, and the upload
 * observer sends the chat message with the same fingerprint.
 */
package com.renvovan.rainbowchat.logic.chat_friend.sendshortvideo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selsatec.android.BitmapHelper;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.file.FileHelper;
import com.selsatec.epc.common.util.CommonUtils;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.meta.FileMeta;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rainbowchat.logic.chat_group.utils.GChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_group.utils.GMessageHelper;
import com.renvovan.rainbowchat.network.http.bigfile.BigFileUploadManager;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import net.openmob.mobileimsdk.server.protocal.Protocal;

/**
 * 短视频的发送处理器。
 */
public class SendShortVideoProcessor {

	private static final String TAG = SendShortVideoProcessor.class.getSimpleName();
	
	private Context context = null;
	
	private String friendUid = null;
	/**
	 * Compared against the strings "0" and "2" in doSendLogic; for any other value no local
	 * message item is stored (null goes to the upload helper) and the observer sends no message.
	 */
	private String usedFor = "";
	
	private String originalPath = null;

	/**
	 * Milliseconds; beforeSend rejects anything under 1000, and renameUseMD5 puts it into the new
	 * file name.
	 */
	private long originalDuration = 0;

	/**
	 * Only changes the wording of the confirmation prompt shown for recorded videos.
	 */
	private boolean reachedMaxRecordTime = false;

	// 是否为相册中的视频
	private boolean isLocalVideo = false;

	/**
	 * 构造方法.
	 *
	 * @param context
	 * @param usedFor 该短视频的用途，0表示用于好友聊天，2表示用于群聊
	 * @param friendUid 短视频的接收方id，也可能是群id
	 * @param originalPath 要发送的短视频文件的原始路径（录制的视频会先以MD5摘要重命名后再做文件上传等操作）
	 * @param originalDuration 源短视频时长，单位毫秒
	 * @param reachedMaxRecordTime 是否达到了最大录制时长
	 */
	public SendShortVideoProcessor(Context context, String usedFor, String friendUid, String originalPath, long originalDuration, boolean reachedMaxRecordTime) {
		this.context = context;
		this.usedFor = usedFor;
		this.friendUid = friendUid;
		this.originalPath = originalPath;
		this.originalDuration = originalDuration;
		this.reachedMaxRecordTime = reachedMaxRecordTime;
	}

	/**
	 * Same as the six-argument constructor, plus isLocalVideo: when true the file gets the 15 MB
	 * check without a prompt and keeps its original name.
	 */
	public SendShortVideoProcessor(Context context, String usedFor, String friendUid, String originalPath, long originalDuration, boolean reachedMaxRecordTime, boolean isLocalVideo) {
		this.context = context;
		this.usedFor = usedFor;
		this.friendUid = friendUid;
		this.originalPath = originalPath;
		this.originalDuration = originalDuration;
		this.reachedMaxRecordTime = reachedMaxRecordTime;
		this.isLocalVideo = isLocalVideo;
	}

	/**
	 * 发送短视频。
	 */
	public void doSend() {
		
		// A null path is reported in a dialog and nothing else runs.
		if(this.originalPath != null)
		{
			File f = new File(this.originalPath);

			if(f.exists() && !f.isDirectory())
			{
				long fileLength = f.length();

				if (isLocalVideo) {
					// Bytes to MB, rounded to two decimals: 15,800,000 bytes gives 15.07 and is
					// rejected, while exactly 15,728,640 bytes gives 15.00 and passes because the
					// test is strictly greater than 15.
					double fileSizeMB = CommonUtils.roundEx((double) fileLength / (double) 1024 / (double) 1024, 2);
					if (fileSizeMB > 15) {
						WidgetUtils.showWithDialog(this.context, "友情提示", "您发送的短视频太大，最大允许15MB的视频");
						return;
					}
					doSendImpl();
				} else {
					// Recorded videos have no 15 MB limit here; only beforeSend's 50 MB limit
					// applies, after the user confirms.
					doSendForTakeRecord(fileLength);
				}
			}
			else
			{
				WidgetUtils.showWithDialog(this.context, "友情提示", "要发送的短视频不存在，请稍后再试！");
			}
		}
		else
		{
			WidgetUtils.showWithDialog(this.context, "友情提示", "无效的参数，短视频发送没有继续！");
		}
	}

	/**
	 * 录制的视频确认是否发送
	 * @param fileLength
	 */
	private void doSendForTakeRecord(long fileLength) {
		String fileLengthFormat = CommonUtils.getConvenientFileSize((double) fileLength, 2);
		String prompt = reachedMaxRecordTime ? ("当前录制已达最大允许的10秒时长（视频文件大小为：" + fileLengthFormat + "），是否发送该视频？")
				: "视频文件大小为：" + fileLengthFormat + "，是否发送该视频？";
		new MaterialDialog.Builder(context)
				.title(R.string.general_prompt)
				.content(prompt)
				.positiveText(R.string.general_ok)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						doSendImpl();
					}
				})
				.negativeText(R.string.general_cancel)
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						// Cancelling deletes the recorded file at originalPath, so the recording
						// is discarded rather than kept.
						FileHelper.deleteFile(originalPath);
					}
				}).show();
	}

	private void doSendImpl() {
		// beforeSend shows its own toast or dialog on every failure, so a false result just ends
		// the send silently here.
		if(this.beforeSend()) {
			new DataLoadingAsyncTask<String, Integer, String>(context, "视频准备中，请稍候..") {
				@Override
				protected String doInBackground(String... arg0) {
					String fileMd5 = null;
					try {
						// Hashing runs off the UI thread; any exception is logged and yields null,
						// which onPostExecuteImpl reports as an MD5 failure.
						fileMd5 = ToolKits.getFileMD5(originalPath);
					} catch (Exception e) {
						Log.w(TAG, e);
					}
					return fileMd5;
				}

				@Override
				protected void onPostExecuteImpl(Object md5) {
					// Runs back on the UI thread with the hash, or null when hashing failed.
					if(md5 != null && md5 instanceof String) {
						// 真正开始短视频发送逻辑
						
						String fileMD5 = (String)md5;

						File finalFile = null;
						if (isLocalVideo) { // 相册中的视频不需要重命名
							finalFile = new File(originalPath);
						} else {
							// 根据计算出的录制好的文件MD5，对视频文件重命名（用"MD5+时长"形式命名）
							finalFile = renameUseMD5(new File(originalPath), fileMD5, originalDuration);
						}
						// Only the rename branch can leave this null; the album branch always
						// builds a File from originalPath.
						if (finalFile == null) {
							Log.e(TAG, "【SendShortVideo】要发送的短视频重命名失败！");
							WidgetUtils.showToast(context, "短视频文件重命名失败，请检查SD卡，发送已被取消！", WidgetUtils.ToastType.INFO);
						} else {
							Log.d(TAG, "【SendShortVideo】要发送的短视频文件重命名完成.");

							// 拿到最终的短视频相关文件
							String finalFileName = finalFile.getName();
							long finalFileLength = finalFile.length();
							String finalFilePath = finalFile.getAbsolutePath();

							// 已存在相同文件（根据文件的md5判定）的上传任务时取消本次执行
							BigFileUploadManager bup = MyApplication.getInstance(context).getBigFileUploadManager();
							// The MD5 is the key for duplicate detection, so the same content
							// under another name is still treated as already uploading; with no
							// manager the send simply proceeds.
							if(bup != null && bup.isUploading(fileMD5)) {
								Log.d(TAG, "【短视频上传】要上传短视频："+finalFilePath+"， 已存在相同的上传任务，本次任务没有继续！");
								WidgetUtils.showToast(context, "文件"+finalFileName+"已经在发送中，无需重复发送！", WidgetUtils.ToastType.INFO);
							} else {
								// 生成视频首帧预览图
								try {
									// Thumbnail generation is best effort: a null frame, a failed
									// compression, an exception or an OutOfMemoryError (an Error,
									// hence its own catch) is only logged and sending continues
									// below.
									Bitmap bmp = com.selsatec.android.ToolKits.getFirstFrameForVideo(finalFilePath);
									if(bmp != null) {
										// The frame is shrunk via decreaseBitmapSize with factor
										// 0.6, then written at quality 75 into the received-video
										// directory under a name derived from the video's final
										// file name.
										Bitmap bmpCompress = BitmapHelper.decreaseBitmapSize(bmp, 0.6f, true);
										if(bmpCompress != null) {
											String optSavedFileName = ReceivedShortVideoHelper
												.constructShortVideoThumbName_localSaved(finalFileName);
											File optSavedFile = new File(ReceivedShortVideoHelper
													.getReceivedShortVideoSavedDirHasSlash()
													+optSavedFileName);
											// The directory may not exist yet, and saving into it
											// would fail without it.
											if(!optSavedFile.getParentFile().exists()) {
												optSavedFile.getParentFile().mkdirs();
											}

											boolean saveFirstFrameResult = BitmapHelper.saveBitmapToFile(bmpCompress, 75, optSavedFile);
											if(saveFirstFrameResult) {
												Log.i(TAG, "【短视频上传-首帧预览图生成】首帧保存文件成功【OK】（位置："
														+optSavedFile.getAbsolutePath()+"）");
											}
										} else {
											Log.w(TAG, "【短视频上传-首帧预览图生成】视频"+finalFilePath+"的首帧图片尺寸压缩失败了，"
													+"结果为null，本次首帧处理提前结束！");
										}
									} else {
										Log.w(TAG, "【短视频上传-首帧预览图生成】视频"+finalFilePath+"的首帧预览图保存失败！");
									}
								} catch (OutOfMemoryError e) {
									Log.w(TAG, "【短视频上传-首帧预览图生成】视频"+finalFilePath+"的首帧图片尺寸压缩时OOM了", e);
								} catch (Exception e) {
									Log.w(TAG, "【短视频上传-首帧预览图生成】视频"+finalFilePath+"的首帧生成过程中" +
											"出错了，原因："+e.getMessage(), e);
								}


								// 开始视频发送并上传
								doSendLogic(context, friendUid, usedFor, finalFilePath, fileMD5);
							}
						}
					}
					else {
						WidgetUtils.showToast(context, "短视频的MD5码计算失败，发送已被取消！", WidgetUtils.ToastType.WARN);
					}
				}
			}.execute();
		}
	}
	
	/**
	 * 短视频的发送逻辑真正执行处（包括消息的本地保存、文件上传、消息发送逻辑等）。
	 * 
	 * @param context
	 * @param toId
	 * @param usedFor 0表示用于好友聊天，2表示用于群聊
	 * @param fileFullPath 要上传文件的完整路径
	 * @param fileMD5 文件的MD5码
	 */
	public static void doSendLogic(final Context context, final String toId, final String usedFor, String fileFullPath, final String fileMD5) {
		
		File newFile = new File(fileFullPath);
				
		final String newFileName = newFile.getName();
		final long newSize = newFile.length();
		final String newFilePath = fileFullPath;
		
		// One fingerprint is shared by the stored message item and the message sent after upload,
		// so both refer to the same chat entry.
		final String fingerPrint = Protocal.genFingerPrint();

		// The message item is added to the friend or group chat data while the arguments are
		// evaluated, before the upload helper is called.
		SendShortVideoHelper.processShortVideoUpload(context, newFileName, newFilePath, fileMD5
				, "0".equals(usedFor)
					? ChatDataHelper.addMsgItemToChat_TO_SHORTVIDEO(context, toId, newFileName, fileMD5, newSize, newFilePath, fingerPrint)
					: "2".equals(usedFor)
						? GChatDataHelper.addMsgItemToChat_TO_SHORTVIDEO(context, toId, newFileName, fileMD5, newSize, newFilePath, fingerPrint)
						: null
				, new Observer()
		{
			@Override
			public void update(Observable p1, Object p2)
			{
				// Runs when the upload helper notifies the observer; the message carries the file
				// name, MD5 and size captured before the upload.
				FileMeta fm = new FileMeta(newFileName, fileMD5, newSize, null);
				
				// The cast means the context passed to doSendLogic must be an Activity for the
				// message to be sent.
				if("0".equals(usedFor))
					MessageHelper.sendShortVideoMessageAsync((Activity)context, toId, fm, fingerPrint, null);
				else if("2".equals(usedFor))
					GMessageHelper.sendShortVideoMessageAsync((Activity)context, toId, fm, fingerPrint, null);
			}
		});
	}

	/**
	 * 开始发送之前进行必要的检查（文件存在、大小、时长检查等）.
	 */
	public boolean beforeSend() {
		try
		{
			File f = new File(this.originalPath);

			if(this.originalPath == null
				|| !f.exists())
			{
				Log.w(TAG, "【SendShortVideo】要发送的短视频文件"+this.originalPath+"不存在，本地发送没有继续！");
				WidgetUtils.showToast(this.context, "短视频文件不存在，发送已被取消！", WidgetUtils.ToastType.WARN);
				return false;
			}
			if(f.isDirectory())
			{
				Log.w(TAG, "【SendShortVideo】要发送的"+this.originalPath+"不是文件，本地发送没有继续！");
				WidgetUtils.showToast(this.context, "不是文件，发送已被取消！", WidgetUtils.ToastType.WARN);
				return false;
			}
			// The limit is 50 × 1024 × 1024 = 52,428,800 bytes, the same number written as
			// 5.24288E7 in the dialog text; a zero-length file also fails this test.
			if(f.length() > (50*1024*1024) || f.length() <= 0)
			{
				Log.w(TAG, "【SendShortVideo】要发送的短视频文件"+this.originalPath+"大小非法，(MAX="+(50*1024*1024)+"字节)，本地发送没有继续！");
				WidgetUtils.showWithDialog(this.context, "文件超限提示", "文件过大，当前允许最大发送"
						+CommonUtils.getConvenientFileSize(5.24288E7, 0)+"的短视频，本次发送已取消！");
				return false;
			}
			// Integer division: 999 ms gives 0 and is rejected, while 1000 ms gives 1 and passes.
			if(this.originalDuration/1000 < 1)
			{
				Log.w(TAG, "【SendShortVideo】要发送的短视频文件"+this.originalPath+"时长太短duration="+this.originalDuration+"毫秒(MIN=1秒)，本地发送没有继续！");
				WidgetUtils.showToast(this.context, "视频时间太短，发送已被取消！", WidgetUtils.ToastType.INFO);
				return false;
			}
		}
		catch (Exception e) {
			Log.e(TAG, "【SendShortVideo】短视频文件发送前的检查过程中出错了！", e);
			WidgetUtils.showToast(this.context, "短视频文件发送失败，请重试！", WidgetUtils.ToastType.INFO);
			return false;
		}
		
		return true;
	}

	/**
	 * 将指定文件用给定的MD5码重命名。
	 * 
	 * @param tmpFile 要被重命名的文件
	 * @param MD5 用于命名的MD5码
	 * @param duration 文件的播放时长
	 * @return 重命名后的新文件，出错时可能返回null
	 */
	public static File renameUseMD5(File tmpFile, String MD5, long duration) {
		File newFile = null;
		
		// A null MD5 skips everything and returns null at the end.
		if(MD5 != null) {
			try {
				final String saveFileName = ReceivedShortVideoHelper
						.constructShortVideoFileName(duration, MD5);
				
				try {
					// The new name comes from duration and MD5, and the file stays in the same
					// directory as the temporary file.
					newFile = new File(tmpFile.getParent()+"/"+saveFileName);

					// 直接改名（好处：效率高），坏处是原来的名字就不存在了
					if(!tmpFile.renameTo(newFile)) {
						Log.e(TAG, "【SendShortVideo】将临时文件"+tmpFile+"重命名失败了，上传将不能继续！");
						return null;
					}
					return newFile;
				} catch(Exception e) {
					Log.e(TAG, "【SendShortVideo】将临时文件"+tmpFile+"重命名失败了，上传将不能继续！", e);
				}
				
				// Reached only when the rename block threw; both the target and the source file
				// are deleted before falling through.
				try {
					newFile.delete();
					tmpFile.delete();
				} catch (Exception e) {}
			} catch (Exception e) {
				Log.e(TAG, "【SendShortVideo】重命名短视频文临时文件的逻辑中出错了，"+e.getMessage()+"，上传将不能继续！", e);
				return null;
			}
		}
		
		return newFile;
	}
}
