package com.renvovan.rainbowchat.logic.chat_friend.sendimg;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ViewGroup;

import com.selsatec.android.FileUris;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.permission.PermissionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 聊天界面中“相册”、“拍照”发送图片的封装。
 * <p>
 * 选图（请求码 {@link #REQUEST_CODE_CHOOSE_PHOTO} = 991）和拍照（请求码 {@link #REQUEST_CODE_TAKE_PHOTO}
 * = 996）的结果由所在的聊天界面在 onActivityResult 中转交给
 * {@link #onParantActivityResult(int, int, Intent, int)}：图片被缩小压缩后保存到图片目录，
 * 再由 {@link PreviewAndSendActivity#doSendLogic} 作为待发送的图片消息加入聊天列表。
 */
public class SendImageWrapper
{
	private final static String TAG = SendImageWrapper.class.getSimpleName();

	/** 从相册选取图片的请求码 */
	public final static int REQUEST_CODE_CHOOSE_PHOTO = 991;
	/** 拍照的请求码 */
	public final static int REQUEST_CODE_TAKE_PHOTO = 996;

	/** 拍照时临时照片文件名前缀 */
	private final static String TEMP_PHOTO_FILE_NAME_PREFIX = "temp_";

	private Activity parentActivity = null;
	/** 好友uid、临时聊天对象uid或群id */
	private String toId = null;
	/** "0"为好友聊天、"1"为临时聊天、"2"为群聊 */
	private String usedFor = null;
	/** 拍照时相机写入的临时文件 */
	private File tempPhotoFile = null;

	/**
	 * @param parentActivity 所在的聊天界面，选图、拍照的结果回到它的onActivityResult
	 * @param parentLayout 所在界面的根布局
	 * @param toId 好友uid、临时聊天对象uid或群id
	 * @param usedFor "0"为好友聊天、"1"为临时聊天、"2"为群聊
	 */
	public SendImageWrapper(Activity parentActivity, ViewGroup parentLayout, String toId, String usedFor)
	{
		this.parentActivity = parentActivity;
		this.toId = toId;
		this.usedFor = usedFor;
	}

	/**
	 * 拍照（需要相机权限，未授权时先申请）。
	 */
	public void doTakePhoto()
	{
		PermissionManager.requestPermission_CARMERA(parentActivity, new Observer()
		{
			@Override
			public void update(Observable o, Object arg)
			{
				startCamera();
			}
		}, null);
	}

	private void startCamera()
	{
		String dir = SendImageHelper.getSendPicSavedDirHasSlash(parentActivity);
		if(dir == null)
		{
			WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.chathelpers_sendpic_no_sdcard), WidgetUtils.ToastType.WARN);
			return;
		}
		try
		{
			File d = new File(dir);
			if(!d.exists())
				d.mkdirs();
			tempPhotoFile = new File(dir + TEMP_PHOTO_FILE_NAME_PREFIX + System.currentTimeMillis() + ".jpg");
			Uri output = FileUris.fromFile(parentActivity, tempPhotoFile);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			parentActivity.startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
		}
		catch (Exception e)
		{
			Log.w(TAG, "无法启动相机："+e.getMessage(), e);
			WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.chathelpers_sendpic_no_camera), WidgetUtils.ToastType.WARN);
		}
	}

	/**
	 * 从相册选取一张图片。
	 */
	public void doChoosePhoto()
	{
		doChoosePhoto(false);
	}

	/**
	 * 从相册选取图片。
	 *
	 * @param multiple true表示可一次选取多张图片（每张作为一条图片消息发送）
	 */
	public void doChoosePhoto(boolean multiple)
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
		try
		{
			parentActivity.startActivityForResult(Intent.createChooser(intent
					, parentActivity.getString(R.string.chathelpers_sendpic_choose_title)), REQUEST_CODE_CHOOSE_PHOTO);
		}
		catch (Exception e)
		{
			Log.w(TAG, "无法打开相册："+e.getMessage(), e);
			WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.chathelpers_sendpic_no_album), WidgetUtils.ToastType.WARN);
		}
	}

	/**
	 * 处理选图、拍照的结果（由所在界面的onActivityResult转交）。
	 *
	 * @param requestCode 991（相册）或996（拍照），其它请求码被忽略
	 * @param burnMode 1表示阅后即焚模式（仅好友聊天），0表示普通模式
	 */
	public void onParantActivityResult(int requestCode, int resultCode, Intent data, final int burnMode)
	{
		final ArrayList<Uri> sources = new ArrayList<Uri>();
		final File cameraFile = (requestCode == REQUEST_CODE_TAKE_PHOTO ? tempPhotoFile : null);
		if(requestCode == REQUEST_CODE_TAKE_PHOTO)
			tempPhotoFile = null;

		if(resultCode != Activity.RESULT_OK)
		{
			if(cameraFile != null)
				cameraFile.delete();
			return;
		}

		if(requestCode == REQUEST_CODE_CHOOSE_PHOTO)
		{
			if(data != null)
			{
				ClipData clip = data.getClipData();
				if(clip != null)
				{
					for(int i = 0; i < clip.getItemCount(); i++)
						sources.add(clip.getItemAt(i).getUri());
				}
				else if(data.getData() != null)
					sources.add(data.getData());
			}
		}
		else if(requestCode == REQUEST_CODE_TAKE_PHOTO)
		{
			if(cameraFile != null && cameraFile.exists())
				sources.add(Uri.fromFile(cameraFile));
		}
		else
			return;

		if(sources.isEmpty())
		{
			WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.chathelpers_sendpic_faild), WidgetUtils.ToastType.WARN);
			return;
		}

		// 图片的解码、压缩放到后台线程中进行
		new DataLoadingAsyncTask<Object, Integer, ArrayList<String>>(parentActivity
				, parentActivity.getString(R.string.chathelpers_sendpic_processing))
		{
			@Override
			protected ArrayList<String> doInBackground(Object... params)
			{
				ArrayList<String> fileNames = new ArrayList<String>();
				String dir = SendImageHelper.getSendPicSavedDirHasSlash(parentActivity);
				for(Uri uri : sources)
				{
					String fileName = SendImageHelper.prepareImageForSend(parentActivity, uri, dir);
					if(fileName != null)
						fileNames.add(fileName);
				}
				// 拍照的临时文件已处理成正式的图片文件
				if(cameraFile != null)
					cameraFile.delete();
				return fileNames;
			}

			@Override
			protected void onPostExecuteImpl(Object result)
			{
				ArrayList<String> fileNames = (ArrayList<String>) result;
				if(fileNames == null || fileNames.size() < sources.size())
					WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.chathelpers_sendpic_faild), WidgetUtils.ToastType.WARN);
				if(fileNames == null)
					return;
				for(String fileName : fileNames)
					PreviewAndSendActivity.doSendLogic(parentActivity, toId, usedFor, fileName, burnMode == 1 ? 1 : 0);
			}
		}.execute();
	}
}
