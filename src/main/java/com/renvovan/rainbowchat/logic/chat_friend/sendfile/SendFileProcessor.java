/*
 * Sends a file to a friend or a group as a chat message. doSend checks the path with beforeSend,
 * computes the file's MD5 off the UI thread behind a loading dialog, and then calls doSendLogic.
 * doSendLogic resolves the path and treats a file with zero local length as one held only on the
 * server. It refuses an MD5 that is already uploading, then adds the message item to the chat
 * list. It then either sends the file message at once or uploads first through SendFileHelper and
 * sends the message from the success observer. usedFor "0" means single chat and "2" means group;
 * any other value adds no item and sends nothing.
 */
package com.renvovan.rainbowchat.logic.chat_friend.sendfile;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.CommonUtils;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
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
 * 此工具类提供“发送文件给好友”这个功能的一个便捷工具使用，
 * 这个设计的好处是发送同一种消息时需要些的逻辑只用像调用
 * 一个static方法一样就能完成了。
 *
 */
public class SendFileProcessor
{
	private final static String TAG = "SendFileProcessor";

	private Context context = null;

	private String filePath = null;
	private String friendUid = null;
	private String usedFor = "";

	/**
	 * SendFileProcessor构造方法。
	 *
	 * @param context
	 * @param usedFor
	 * @param friendUid
	 * @param filePath
	 */
	public SendFileProcessor(Context context, String usedFor, String friendUid, String filePath)
	{
		this.context = context;
		this.usedFor = usedFor;
		this.friendUid = friendUid;
		this.filePath = filePath;
	}

	/**
	 * 发送文件：检查通过后先计算文件的MD5码，再走发送逻辑。
	 */
	public void doSend()
	{
		if(beforeSend())
		{
			File file = new File(this.filePath);
			new DataLoadingAsyncTask<String, Integer, String>(context, "文件准备中，请稍候..")
			{
				@Override
				protected String doInBackground(String... params)
				{
					try
					{
						// Any failure while hashing is logged and turned into a null result, which
						// onPostExecuteImpl reports with a toast.
						return ToolKits.getFileMD5(SendFileProcessor.this.filePath);
					} catch(Exception e)
					{
						Log.w(TAG, e);
					}
					return null;
				}

				@Override
				protected void onPostExecuteImpl(Object result)
				{
					if(result != null && result instanceof String)
					{
						// 文件MD5码
						String fileMD5 = (String) result;
						// Because filePath is not null here, doSendLogic uses it directly and
						// ignores the empty name; the -1 length is replaced by the real length
						// once the file is found locally.
						doSendLogic(context, friendUid, usedFor, filePath, fileMD5, "", -1L);
					}
					else
						WidgetUtils.showToast(context, "文件的MD5码计算失败，发送已被取消！", WidgetUtils.ToastType.WARN);
				}
			}.execute();
		}
	}

	/**
	 * 此方法判断待发送的文件自身最基本的合法性（重点是大小等是否满足规范）。
	 *
	 * @return false表示本次文件发送应该被取消（所以外部调用方应该立即取消发送操作）
	 */
	public boolean beforeSend()
	{
		// This starts false so that an exception in the checks below also cancels the send.
		boolean canContinue = false;

		try
		{
			// A null path makes the File constructor throw NullPointerException, so that case ends
			// in the catch block with the generic retry toast rather than the not-found message.
			File file = new File(this.filePath);

			if(this.filePath == null || !file.exists())
			{
				Log.w(TAG, "【SendFile】要发送的文件" + this.filePath + "不存在，本地发送没有继续！");
				WidgetUtils.showToast(context, "文件不存在，发送已被取消！", WidgetUtils.ToastType.WARN);
				canContinue = false;
			}
			else if(file.isDirectory())
			{// 文件夹
				Log.w(TAG, "【SendFile】要发送的" + this.filePath + "不是文件，本地发送没有继续！");
				WidgetUtils.showToast(context, "不是文件，发送已被取消！", WidgetUtils.ToastType.WARN);
				canContinue = false;
			}
			else// 是文件，再检查大小
			{
				// The limit is 26214400 bytes (25 × 1024 × 1024), and zero-length files are turned
				// away by the same branch and the same dialog.
				if(file.length() > 26214400L || file.length() <= 0)
				{
					Log.w(TAG, "【SendFile】要发送的文件" + this.filePath + "大小非法，(MAX=26214400字节)，本地发送没有继续！");
					WidgetUtils.showWithDialog(context, "文件超限提示", "文件过大，当前允许最大发送" + CommonUtils.getConvenientFileSize(26214400.0, 0) + "的文件，本次发送已取消！");
					canContinue = false;
				}
				else
					canContinue = true;
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "【SendFile】文件发送前的检查过程中出错了！", e);
			WidgetUtils.showToast(context, "文件发送失败，请重试！", WidgetUtils.ToastType.INFO);
		}

		return canContinue;
	}

	/**
	 * 向好友发送文件（注意：本方法调用前应保证要发送的文件已被检查过合法性，如文件
	 * 大小、文件夹还是文件等基本逻辑性的检查）。
	 *
	 * @param context 调用者上下文
	 * @param to 接收文件消息的对方id
	 * @param usedFor 此发送任务是用于单（0）、还是群（2）聊
	 * @param localFilePathInCache 文件的本地绝对路径，为null且fileLength2WWW不为0时使用
	 *                             ReceivedFileHelper的接收文件目录加fileName2WWW组成路径
	 * @param fileMD5 文件的md5码
	 * @param fileName2WWW 接收文件目录下的文件名
	 * @param fileLength2WWW 文件不在本地时使用的文件大小；文件在本地时取其真实大小
	 */
	public static void doSendLogic(final Context context, final String to, final String usedFor, String localFilePathInCache, final String fileMD5, String fileName2WWW, long fileLength2WWW)
	{
		String fileAbsolutePath = null;

		// A null local path with a non-zero length builds the path from the received-file
		// directory; for example fileName2WWW "a.pdf" with length 1200 resolves to that directory
		// plus "a.pdf".
		if(fileLength2WWW != 0 && localFilePathInCache == null)
		{
			fileAbsolutePath = ReceivedFileHelper.getReceivedFileSavedDirHasSlash() + fileName2WWW;
		}
		else
		// filePath参数就是绝对路径，直接传递过来即可
		{
			fileAbsolutePath = localFilePathInCache;
		}

		File file = new File(fileAbsolutePath);
		String fileName = file.getName();
		long fileLength = file.length();

		// File.length() returns 0 for a file that does not exist, so a file held only on the
		// server gives fromWWW = true and keeps the caller's length. A local 1200-byte file
		// replaces the caller's length with 1200.
		Log.d(TAG, "doSendLogic=fileLength:" + fileLength);

		// 本地文件长度为0说明文件不在本地（来自web端），否则就是手机端选择的本地文件
		boolean fromWWW = fileLength == 0;
		// 来自www的，用传过来的参数，否则用准确的实际值
		if(!fromWWW)
			fileLength2WWW = fileLength;


		Log.d(TAG, "doSendLogic=fromWeb:" + fromWWW);


		ChatMsgEntity entityInChatListView = null;

		// The duplicate check returns before the message item is created, so sending the same MD5
		// again adds no second item to the list.
		final BigFileUploadManager um = MyApplication.getInstance(context).getBigFileUploadManager();
		if(um != null)
		{
			// 用此api来检查本地是否存在相同MD5码的上传，如有就直接取消本次上传，这样就不用重复上传一次了
			if(um.isUploading(fileMD5))
			{
				Log.d(TAG, "【大文件上传】要上传大文件：" + fileAbsolutePath + "， 已存在相同的上传任务，本次任务没有继续！");
				WidgetUtils.showToast(context, "文件" + fileName + "已经在发送中，无需重复发送！", WidgetUtils.ToastType.INFO);

				// return的话，下面的执行就不用继续了
				return;
			}
		}

		// 生成本条消息的指纹码（消息id）
		final String fingerPrint = Protocal.genFingerPrint();

		// 消息生成、保存到本地到列表上显示Item则在下面这儿
		if("0".equals(usedFor))
			entityInChatListView = ChatDataHelper.addMsgItemToChat_TO_FILE(context, to, fileName
					,fileMD5, fileLength2WWW, fileAbsolutePath, fingerPrint, fromWWW);
		else if("2".equals(usedFor))
			entityInChatListView = GChatDataHelper.addMsgItemToChat_TO_FILE(context, to, fileName
					,fileMD5, fileLength2WWW, fileAbsolutePath, fingerPrint, fromWWW);

		// 大文件上传成功后的回调：向对方发送文件消息
		final long finalFileLength = fileLength2WWW;
		// The item and the later message share one fingerprint, which ties the sent message to its
		// list item; this observer fires on upload success, including when the server already had
		// the file.
		Observer observer = new Observer()
		{
			@Override
			public void update(Observable o, Object arg)
			{
				sendFileMessage(context, to, usedFor, fileName, fileMD5, finalFileLength, fingerPrint);
			}
		};


		// case1: 文件不在本地（来自web的）
		if(fromWWW)
		{
			// No upload is needed here, so the message goes out at once and the item gets no
			// upload progress updates.
			sendFileMessage(context, to, usedFor, fileName, fileMD5, fileLength2WWW, fingerPrint);
		}
		// case2: 本消息是来自本地的有效文件路径的
		else
		{
			// The new list item is passed in so the upload listener can update its status and
			// progress during the upload.
			SendFileHelper.processBigFileUpload(context, fileName,
					fileAbsolutePath, fileMD5, entityInChatListView, observer);
		}

	}

	/**
	 * 发送文件消息.
	 *
	 * @param context
	 * @param to
	 * @param usedFor
	 * @param fileName
	 * @param fileMD5
	 * @param finalFileLength
	 * @param fingerPrint
	 */
	private static void sendFileMessage(Context context, String to, String usedFor, String fileName, String fileMD5, long finalFileLength, String fingerPrint)
	{
		FileMeta fm = new FileMeta(fileName, fileMD5, finalFileLength, null);

		// The context is cast to Activity, so both send paths need an Activity context; any other
		// Context throws ClassCastException here.
		if("0".equals(usedFor))
			MessageHelper.sendFileMessageAsync((Activity) context, to, fm, fingerPrint, null);
		else if("2".equals(usedFor))
			GMessageHelper.sendFileMessageAsync((Activity) context, to, fm, fingerPrint, null);
	}
}
