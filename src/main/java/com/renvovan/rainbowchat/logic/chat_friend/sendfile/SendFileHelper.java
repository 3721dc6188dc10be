/*
 * Opens a single-selection file picker for sending, and uploads a chosen file to the server in
 * chunks with resume support. processBigFileUpload first refuses a second upload of the same MD5
 * through the shared upload manager. It then queries the server on a background task, and the
 * reply decides whether the file counts as already uploaded, resumes from a reported chunk, or
 * starts at chunk 1. Upload callbacks land in a listener that updates the chat list item's
 * secondary send status and progress and notifies the manager's status observer. Success also
 * fires the caller's observer. A separate helper maps file extensions to type icons.
 */
package com.renvovan.rainbowchat.logic.chat_friend.sendfile;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.file.FileHelper;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.leon.lfilepickerlibrary.LFilePicker;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.network.http.bigfile.BigFileUploadManager;
import com.renvovan.rainbowchat.network.http.bigfile.BigFileUploadTask;
import com.renvovan.rainbowchat.network.http.bigfile.BigFileUploadTaskListener;

import java.util.Observer;

public class SendFileHelper
{
	public final static String TAG = "SendFileHelper";

	/** 文件选择器返回结果时使用的requestCode */
	public final static int CHOOSE_FILE_RESULT_FROM_ACTIVITY = 999;
	
	/**
	 * 打开文件选择器去选择要发送的文件。
	 *
	 * @param activityContext
	 */
	public static void openFileChooser(Activity activityContext)
	{
		// The result comes back to the activity's onActivityResult with requestCode 999, so the
		// activity must match it against CHOOSE_FILE_RESULT_FROM_ACTIVITY; the picker starts in
		// the same directory that received files are saved to.
		new LFilePicker()
				.withActivity(activityContext)
				.withRequestCode(CHOOSE_FILE_RESULT_FROM_ACTIVITY)
				.withMutilyMode(false)
				.withMyDefualtDir(ReceivedFileHelper.getReceivedFileSavedDir())
				.start();
	}

	/**
	 * 开始大文件传输过程。
	 *
	 * <p>
	 * 先向服务端查询该文件的断点续传信息：文件已存在于服务器时直接视为上传成功，
	 * 已上传了部分块时从已传块号继续续传，否则从第1块开始上传。
	 *
	 * @param context 调用者上下文
	 * @param fileName 要上传的文件名
	 * @param filePath 要上传的文件本地路径
	 * @param fileMd5 要上传的文件的md5码
	 * @param entityInChatListView 本方法会在内部实时更新此item对象在消息列表上的发送状态和进度
	 * @param observerForFileUploadProcessOK 指定大文件发送成功后的通知观察者
	 *
	 * @see BigFileUploadTaskListenerForChat
	 */
	public static void processBigFileUpload(final Context context, final String fileName, final String filePath,
											final String fileMd5, final ChatMsgEntity entityInChatListView,
											final Observer observerForFileUploadProcessOK)
	{
		// The listener is built before any check so that every failure path below can report
		// through onError, which marks the list item failed and writes the failed status to the
		// database. The caller's observer is called as update(null, null) and gets no data.
		final BigFileUploadTaskListenerForChat utl = new BigFileUploadTaskListenerForChat(context, entityInChatListView)
		{
			@Override
			protected void notificateFileUploaedSucessObserver()
			{
				if(observerForFileUploadProcessOK != null)
					observerForFileUploadProcessOK.update(null, null);
			}
		};

		final BigFileUploadManager um = MyApplication.getInstance(context).getBigFileUploadManager();
		// A null manager skips every other check and ends at the final else branch, which reports
		// the error and also asks the user to restart the app.
		if(um != null)
		{
			// 用此api来检查本地是否存在相同MD5码的上传，如有就直接取消本次上传，这样就不用重复上传一次了
			if(um.isUploading(fileMd5))
			{
				Log.w(TAG, "【大文件上传】要上传大文件：" + filePath + "， 已存在相同的上传任务，本次任务没有继续！");
				// The -1 values fill errorCode, chunk and chunks; the listener only logs them, so
				// its log shows chunk - 1 as -2.
				utl.onError(fileName, fileMd5, filePath, -1, -1, -1);
				return;
			}

			// A null path, name or MD5 cancels the upload through onError before any server
			// request is made.
			if(filePath != null && fileName != null && fileMd5 != null)
			{
				final UserElementEntity localUser = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
				// doInBackground runs on a worker thread and onPostExecute on the main thread, so
				// every listener call made from the query result touches the list item on the UI
				// thread.
				if(localUser != null)
					// 查询服务端对该文件的断点续传信息（这个接口还可用来判断文件是否已存在于服务器，
					// 已存在服务器就不用重传了）
					new AsyncTask<String, Integer, DataFromServer>()
					{
						@Override
						protected DataFromServer doInBackground(String... params)
						{
							return HttpRestHelper.queryBigFileInfoFromServer(fileMd5, localUser.getUser_uid(), 0);
						}

						@Override
						protected void onPostExecute(DataFromServer returnDfs)
						{
							// 查询结果成功地从服务端返回了
							if(returnDfs != null && returnDfs.isSuccess())
							{
								if(returnDfs.getReturnValue() != null)
								{
									// The return value is a string that is parsed into JSON; only
									// its retCode and chunkCount fields are read here.
									JSONObject returnValue = HttpRestHelper.parseBigFileInfoFromServer((String) returnDfs.getReturnValue());
									// 服务端返回的结果码
									String retCode = returnValue.getString("retCode");
									// （大）文件已上传的块数
									String chunkCountInServer = returnValue.getString("chunkCount");
									Log.w(TAG, "【大文件上传】从服务端查询该文件的断点续传信息成功返回，数据结果：retCode=" + retCode + ", chunkCountInServer=" + chunkCountInServer
											+ "（filePath=" + filePath + ", fileName=" + fileName + ", fileMd5=" + fileMd5 + "）");

									// 【case A1】该（大）文件已存在于服务器上了
									if("1".equals(retCode))
									{
										Log.i(TAG, "【大文件上传】大文件：" + filePath + "已经存在于服务器，本次不需要重复上传文件了！【END】");

										// 直接按上传成功处理
										utl.onUploadSuccess(fileName, fileMd5, filePath, -1, -1);
										return;
									}

									// Any retCode other than "1" or "2", including null, falls
									// through to a fresh upload from chunk 1.
									int currentChunk = 1;
									// 【case A2】该（大）文件已在服务器保留了部分块数据，从已传块号基础上继续续传
									if("2".equals(retCode))
									{
										// chunkCount is used directly as the starting chunk, with
										// 1 as the fallback when it can't be parsed; for example
										// "5" sets currentChunk to 5, while "abc" or null gives 1.
										currentChunk = CommonUtils.getIntValue(chunkCountInServer, 1);
										Log.i(TAG, "【大文件上传】大文件：" + filePath + "的第" + chunkCountInServer + "块已经上传，本次将从第" + currentChunk + "块续传。。。");
									}
									// 【case B】该（大）文件从没上传过，所以从第1块开始从头上传
									else
									{
										Log.d(TAG, "【大文件上传】大文件：" + filePath + "从未上传过，本次将从第1块开始从头上传。。。。。。");
									}

									// 大文件上传任务的实质性开始上传处
									if(um != null)
									{
										Log.i(TAG, "【大文件上传】要上传的大文件路径是：" + filePath + "， 上传马上开始.......");

										// The task id is the file's MD5, the same value passed to
										// isUploading above.
										BigFileUploadTask.Builder builder = new BigFileUploadTask.Builder();
										builder.setFileName(fileName);
										builder.setId(fileMd5);
										builder.setUrl(MyApplication.BIG_FILE_UPLOADER_CONTROLLER_URL_ROOT); // the url
										builder.setFilePath(filePath); // the file path
										// The starting chunk comes from the server query, so a
										// resumed upload skips the chunks the server already
										// holds.
										builder.setChunck(currentChunk); // 从第几块开始上传
										builder.setFileMd5(fileMd5);
										builder.setListener(utl); // Listen each chunk upload here
										BigFileUploadTask task = builder.build();
										um.addUploadTask(task);
									}
									else
									{
										Log.w(TAG, "【大文件上传】UploadManager不能是null，本次上传取消!");
										utl.onError(fileName, fileMd5, filePath, -1, -1, -1);
									}
								}
								else
								{
									Log.w(TAG, "【大文件上传】从服务端查询该文件的断点续传信息成功返回了，但返回结果为空，，本次任务没有继续！（filePath=" + filePath + ", fileName=" + fileName + ", fileMd5=" + fileMd5 + "）");
									utl.onError(fileName, fileMd5, filePath, -1, -1, -1);
								}
							}
							else
							{
								Log.w(TAG, "【大文件上传】从服务端查询该文件的信息失败了，原因是：" + (returnDfs != null ? returnDfs.getReturnValue() : null) + "，本次任务没有继续！（filePath=" + filePath + ", fileName=" + fileName + ", fileMd5=" + fileMd5 + "）");
								utl.onError(fileName, fileMd5, filePath, -1, -1, -1);
							}
						}
					}.execute();
				else
				{
					Log.w(TAG, "【大文件上传】上传大文件时，localUser不应为null，本次上传取消!");
					utl.onError(fileName, fileMd5, filePath, -1, -1, -1);
				}
			}
			else
			{
				Log.w(TAG, "【大文件上传】相关参数不能为空，本次上传取消（filePath=" + filePath + ", fileName=" + fileName + ", fileMd5=" + fileMd5 + "）!");
				utl.onError(fileName, fileMd5, filePath, -1, -1, -1);
			}
		}
		else
		{
			utl.onError(fileName, fileMd5, filePath, -1, -1, -1);
			// The dialog comes after onError, so the list item is already marked failed when the
			// user sees it.
			WidgetUtils.showWithDialog(context, "提示","文件上传失败，请重启APP后再试！");
		}
	}

	/**
	 * 获得文件名对应的文件类型图标.
	 *
	 * @param fileName
	 * @return 图标的drawable资源id
	 */
	public static int getFileIconDrawableId(String fileName)
	{
		// Names with no extension, or an extension not listed below, keep the unknown-type icon.
		int result = R.drawable.file_type_unknow;

		String exName = FileHelper.getFileExName(fileName);
		if(exName != null)
		{
			// Lowercasing makes the match case-insensitive, so "Photo.JPG" gets the jpg icon.
			exName = exName.toLowerCase();

			if("xls".equals(exName) || "xlsx".equals(exName))
				result = R.drawable.file_type_excel;
			else if("gif".equals(exName))
				result = R.drawable.file_type_gif;
			else if("html".equals(exName) || "htm".equals(exName))
				result = R.drawable.file_type_html;
			else if("jpg".equals(exName) || "jpeg".equals(exName))
				result = R.drawable.file_type_jpg;
			else if("mp4".equals(exName))
				result = R.drawable.file_type_mp4;
			else if("pdf".equals(exName))
				result = R.drawable.file_type_pdf;
			else if("png".equals(exName))
				result = R.drawable.file_type_png;
			else if("ppt".equals(exName) || "pptx".equals(exName))
				result = R.drawable.file_type_ppt;
			else if("rar".equals(exName))
				result = R.drawable.file_type_rar;
			else if("txt".equals(exName))
				result = R.drawable.file_type_txt;
			else if("apk".equals(exName))
				result = R.drawable.file_type_apk;
			else if("doc".equals(exName) || "docx".equals(exName))
				result = R.drawable.file_type_word;
			else if("zip".equals(exName) || "7z".equals(exName) || "gz".equals(exName) || "tar".equals(exName))
				result = R.drawable.file_type_zip;
		}

		return result;
	}


	/**
	 * 一次大文件上传任务的回调实现，用于更新聊天消息列表中对应文件消息的发送状态和进度。
	 *
	 * 派生自：{@link BigFileUploadTaskListener}
	 */
	private static abstract class BigFileUploadTaskListenerForChat implements BigFileUploadTaskListener
	{
		/**
		 * Both fields are set once in the constructor and used by every callback; the context is
		 * also used to reach the application's managers.
		 */
		private Context context = null;
		private ChatMsgEntity entityInChatListView = null;

		/**
		 * Constructor of the class.
		 *
		 * @param context
		 * @param entityInChatListView
		 */
		public BigFileUploadTaskListenerForChat(Context context, ChatMsgEntity entityInChatListView)
		{
			this.context = context;
			this.entityInChatListView = entityInChatListView;
		}

		@Override
		public void onUploading(String file, String fileMd5,
								final String filePath, int progress, int chunck, int chuncks)
		{
			// chunck - 1 is logged as the number of chunks done; progress is stored on the item as
			// given, with no range check.
			Log.w(TAG, "【大文件上传-onUploading-[" + (chunck - 1) + "/" + chuncks + "]-%" + progress + "】" + file + ",上传进度：" + progress);

			// Secondary status 2 is set on every progress callback, so the item shows as uploading
			// while chunks arrive.
			this.entityInChatListView.setSendStatusSecondary(2);
			this.entityInChatListView.setSendStatusSecondaryProgress(progress);

			notificateStatusChangedObserver(file, fileMd5, filePath);
		}

		@Override
		public void onUploadSuccess(String file, String fileMd5,
									final String filePath, int chunck, int chuncks)
		{
			Log.w(TAG, "【大文件上传-onUploadSuccess】" + file + ", chunk/chunks=" + (chunck - 1) + "/" + chuncks);

			// Progress is forced to 100 because the path where the server already has the file
			// reports success without any earlier onUploading call.
			this.entityInChatListView.setSendStatusSecondary(3);
			// 上传成功后强制设置为100%完成度
			this.entityInChatListView.setSendStatusSecondaryProgress(100);

			// The status observer redraws the item first; the caller's success observer runs after
			// it and in this package sends the file message.
			notificateStatusChangedObserver(file, fileMd5, filePath);
			// 具体动作由子类实现
			notificateFileUploaedSucessObserver();
			Log.e(TAG, "TODO 【大文件上传成功了，该向对方发送文件消息了！！！！！！】");
		}

		@Override
		public void onError(String file, String fileMd5,
							final String filePath, int errorCode, int chunck, int chuncks)
		{
			Log.w(TAG, "【大文件上传-onError】errorCode=" + errorCode + ",file=" + file + ", chunk/chunks=" + (chunck - 1) + "/" + chuncks);

			// The main send status is set to 2 as well, and the same value 2 is written to the
			// database for this item's id and fingerprint, so the failure survives a reload.
			this.entityInChatListView.setSendStatusSecondary(4);
			this.entityInChatListView.setSendStatus(2);

			notificateStatusChangedObserver(file, fileMd5, filePath);

			// 将本item对应的数据库数据同步一次
			MyApplication.getInstance(context).getIMClientManager().getMessagesProvider().updateMessageSendStatus(context, entityInChatListView.getId(), 2, entityInChatListView.getFingerPrintOfProtocal());
		}

		@Override
		public void onPause(String file, String fileMd5, String filePath, int chunck, int chuncks)
		{
			// Pausing only logs; the item's status and progress stay as the last callback left
			// them.
			Log.w(TAG, "【大文件上传-onPause】" + file + ", chunk/chunks=" + (chunck - 1) + "/" + chuncks);
		}

		private void notificateStatusChangedObserver(String file, String fileMd5, String filePath)
		{
			// The manager is fetched again on each call, and its observer gets an Object[] of file
			// name, MD5 and path so it can find the matching item.
			Observer fileStatusChangedObserver = MyApplication.getInstance(context).getBigFileUploadManager().getFileStatusChangedObserver();
			if(fileStatusChangedObserver != null)
			{
				Object[] o = new Object[]{file, fileMd5, filePath};// 传递多个参数
				fileStatusChangedObserver.update(null, o);
			}
		}

		/**
		 * 上传成功后的回调方法，由使用者实现具体逻辑.
		 */
		protected abstract void notificateFileUploaedSucessObserver();
	}
}
