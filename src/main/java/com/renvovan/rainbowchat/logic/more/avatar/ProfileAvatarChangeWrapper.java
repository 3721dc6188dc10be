/*
 * Replaces the local user's avatar in three steps. doChoosePhoto or doTakePhoto launches the
 * picker or the camera for a result. The host activity then passes that result to
 * onParantActivityResult, and a DataLoadingAsyncTask prepares the image in the avatar cache
 * directory and uploads it. On success, the local user's avatar file name is set to the uploaded
 * name and the avatar view inside parentView is redrawn from the cached file; on failure a warning
 * toast is shown. tempPhotoFile is the only state carried from the camera launch to its result.
 */
package com.renvovan.rainbowchat.logic.more.avatar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.selsatec.android.FileUris;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.sendimg.SendImageHelper;
import com.renvovan.rainbowchat.network.http.HttpFileUploadHelper;
import com.renvovan.rainbowchat.permission.PermissionManager;

import java.io.File;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * 个人资料界面中更换本人头像的封装：从相册选取或拍摄一张照片，缩小压缩后上传为新头像，
 * 成功后更新本地用户信息中的头像文件名并刷新界面上的头像。
 * <p>
 * 选图、拍照的结果由所在界面在onActivityResult中转交给
 * {@link #onParantActivityResult(int, int, Intent)}，其它请求码被忽略。
 */
public class ProfileAvatarChangeWrapper
{
	private final static String TAG = ProfileAvatarChangeWrapper.class.getSimpleName();

	/** 从相册选取头像的请求码 */
	public final static int REQUEST_CODE_CHOOSE_AVATAR = 992;
	/** 拍摄头像的请求码 */
	public final static int REQUEST_CODE_TAKE_AVATAR = 995;

	private Activity parentActivity = null;
	/** 所在界面的根布局（其中的头像组件在更换成功后被刷新） */
	private View parentView = null;
	/** 拍照时相机写入的临时文件 */
	private File tempPhotoFile = null;

	public ProfileAvatarChangeWrapper(Activity parentActivity, View parentView)
	{
		this.parentActivity = parentActivity;
		this.parentView = parentView;
	}

	/**
	 * 从相册选取一张照片作为新头像。
	 */
	public void doChoosePhoto()
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		try
		{
			// A device with no app that handles ACTION_GET_CONTENT for images throws here, and
			// this becomes a warning toast instead of a crash.
			parentActivity.startActivityForResult(intent, REQUEST_CODE_CHOOSE_AVATAR);
		}
		catch (Exception e)
		{
			Log.w(TAG, "无法打开相册："+e.getMessage(), e);
			WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.chathelpers_sendpic_no_album), WidgetUtils.ToastType.WARN);
		}
	}

	/**
	 * 拍摄一张照片作为新头像（需要相机权限，未授权时先申请）。
	 */
	public void doTakePhoto()
	{
		// The observer runs once the camera permission has been granted; the final null argument
		// is passed as is.
		PermissionManager.requestPermission_CARMERA(parentActivity, new Observer()
		{
			@Override
			public void update(Observable o, Object arg)
			{
				String dir = AvatarHelper.getUserAvatarSavedDirHasSlash(parentActivity);
				// Without an avatar directory the camera is not started and no message is shown.
				if(dir == null)
					return;
				try
				{
					File d = new File(dir);
					if(!d.exists())
						d.mkdirs();
					// The file name has the form temp_<milliseconds>.jpg. The camera writes its
					// photo to this file through a URI from FileUris, and the two grant flags let
					// the camera app read and write that URI.
					tempPhotoFile = new File(dir + "temp_" + System.currentTimeMillis() + ".jpg");
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUris.fromFile(parentActivity, tempPhotoFile));
					intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					parentActivity.startActivityForResult(intent, REQUEST_CODE_TAKE_AVATAR);
				}
				catch (Exception e)
				{
					Log.w(TAG, "无法启动相机："+e.getMessage(), e);
					WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.chathelpers_sendpic_no_camera), WidgetUtils.ToastType.WARN);
				}
			}
		}, null);
	}

	/**
	 * 处理选图、拍照的结果：处理并上传新头像。
	 */
	public void onParantActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The host can forward every result unfiltered, because only codes 992 and 995 are
		// handled.
		if(requestCode != REQUEST_CODE_CHOOSE_AVATAR && requestCode != REQUEST_CODE_TAKE_AVATAR)
			return;

		// The temp file is taken and the field cleared before the result code is checked. Each
		// photo is therefore handled once, and a later result cannot pick up a stale file.
		final File cameraFile = (requestCode == REQUEST_CODE_TAKE_AVATAR ? tempPhotoFile : null);
		if(requestCode == REQUEST_CODE_TAKE_AVATAR)
			tempPhotoFile = null;
		if(resultCode != Activity.RESULT_OK)
		{
			// A cancelled or failed capture deletes the temp photo.
			if(cameraFile != null)
				cameraFile.delete();
			return;
		}

		// Gallery picks use the returned URI. Camera shots use the temp file only if the camera
		// actually wrote it. A null source or a missing local user ends here without a message.
		final Uri source = (requestCode == REQUEST_CODE_CHOOSE_AVATAR
				? (data == null ? null : data.getData())
				: (cameraFile != null && cameraFile.exists() ? Uri.fromFile(cameraFile) : null));
		final UserElementEntity localUser = MyApplication.getInstance(parentActivity).getIMClientManager().getLocalUserInfo();
		if(source == null || localUser == null)
			return;

		new DataLoadingAsyncTask<Object, Integer, String>(parentActivity
				, parentActivity.getString(R.string.chathelpers_avatar_uploading))
		{
			@Override
			protected String doInBackground(Object... params)
			{
				String dir = AvatarHelper.getUserAvatarSavedDirHasSlash(parentActivity);
				// The picked image is written into the avatar directory under the returned name.
				// The same name is uploaded and later stored, and null means preparing failed.
				String fileName = SendImageHelper.prepareImageForSend(parentActivity, source, dir);
				// The camera original is deleted here, whether preparing produced a copy or
				// failed.
				if(cameraFile != null)
					cameraFile.delete();
				if(fileName == null)
					return null;

				HashMap<String, String> params2 = new HashMap<String, String>();
				params2.put("user_uid", localUser.getUser_uid());
				params2.put("file_name", fileName);
				// Uploads the prepared file with the uid and file name as form parameters. Only a
				// true result returns the name, so a failed upload reaches onPostExecuteImpl as
				// null.
				boolean ok = HttpFileUploadHelper.uploadFile(dir + fileName, fileName
						, MyApplication.AVATAR_UPLOAD_CONTROLLER_URL_ROOT, params2);
				return ok ? fileName : null;
			}

			@Override
			protected void onPostExecuteImpl(Object result)
			{
				if(result == null)
				{
					WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.chathelpers_avatar_upload_faild), WidgetUtils.ToastType.WARN);
					return;
				}
				String fileName = (String) result;
				// Updating the in-memory local user makes AvatarHelper.getUserAvatarFileName
				// return the new name, so later avatar loads use the new cache file.
				localUser.setUserAvatarFileName(fileName);

				// 刷新界面上的头像
				ImageView avatarView = (parentView == null ? null : (ImageView) parentView.findViewById(R.id.main_more_settings_avatarView));
				// The view is redrawn from the cached prepared file rather than downloaded again.
				// If parentView has no view with this id, nothing is redrawn but the success toast
				// still shows.
				if(avatarView != null)
				{
					Bitmap bm = BitmapFactory.decodeFile(AvatarHelper.getUserAvatarSavedDirHasSlash(parentActivity) + fileName);
					if(bm != null)
						avatarView.setImageBitmap(bm);
				}
				WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.chathelpers_avatar_upload_ok), WidgetUtils.ToastType.OK);
			}
		}.execute();
	}
}
