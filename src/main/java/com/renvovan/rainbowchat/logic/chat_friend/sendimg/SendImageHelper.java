package com.renvovan.rainbowchat.logic.chat_friend.sendimg;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.epc.common.file.FileHelper;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.logic.profile.photo.UploadPhotoHelper;
import com.renvovan.rainbowchat.network.http.HttpFileUploadHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * 发送图片消息帮助类：图片的本地保存目录、下载地址、上传处理，以及待发送图片的预处理。
 * <p>
 * 图片以“内容md5.jpg”为文件名保存在本地图片目录中，同目录下还保存一张以“th_”为前缀的缩略图；
 * 上传时原图和缩略图都上传到服务端（聊天列表里显示的是缩略图，点开查看的是原图）。
 */
public class SendImageHelper
{
	private final static String TAG = SendImageHelper.class.getSimpleName();

	/** 缩略图文件名前缀 */
	public final static String THUMB_FILE_NAME_PREFIX = "th_";

	/** 发送的图片长边的最大像素 */
	private final static int MAX_IMAGE_SIDE = 1280;
	/** 缩略图长边的最大像素 */
	private final static int MAX_THUMB_SIDE = 200;
	/** 图片压缩质量 */
	private final static int JPEG_QUALITY = 80;

	public static String getSendPicSavedDirHasSlash(Context context)
	{
		String s = getSendPicSavedDir(context);
		// Null when there is no external storage directory.
		return (s == null ? null : (s + "/"));
	}

	public static String getSendPicSavedDir(Context context)
	{
		File sdcard = Environment.getExternalStorageDirectory();
		if(sdcard != null && sdcard.exists())
			return sdcard.getAbsolutePath() + "/orangechatx_pro/image";
		return null;
	}

	/**
	 * 图片的下载地址。
	 *
	 * @param imageFileName 图片文件名（缩略图为“th_”+文件名）
	 * @param need_dump 该图片是否是本端产生（发送方本地已有）的
	 * @return 本地用户信息不存在时返回null
	 */
	public static String getImageDownloadURL(Context context, String imageFileName, boolean need_dump)
	{
		UserElementEntity localUser = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if(localUser == null)
			return null;
		return MyApplication.BBONERAY_DOWNLOAD_CONTROLLER_URL_ROOT + "?action=image_d&user_uid="
				+ localUser.getUser_uid()
				+ "&file_name=" + imageFileName
				+ "&need_dump=" + (need_dump ? "1" : "0");
	}

	/**
	 * 处理图片上传任务：先上传原图，再上传缩略图（本地存在时）。
	 *
	 * @param context 须为Activity
	 * @param fileName 图片文件名（位于图片目录中）
	 * @param result 上传过程的回调，可为null
	 * @param isProfilePhoto true表示上传的是“个人相册照片”，false表示“聊天图片”
	 */
	public static void processImageUpload(Context context, final String fileName
			, final ChatMsgEntity.SendStatusSecondaryResult result, boolean isProfilePhoto)
	{
		if(result != null)
			result.processing();

		if(fileName == null)
		{
			Log.w(TAG, "【SendImage】要上传的图片文件名是null！");
			if(result != null)
				result.processFaild();
			return;
		}

		try
		{
			String dir = isProfilePhoto ? UploadPhotoHelper.getSendPhotoSavedDirHasSlash(context)
					: getSendPicSavedDirHasSlash(context);
			final File imageFile = new File(dir + fileName);
			final File thumbFile = new File(dir + THUMB_FILE_NAME_PREFIX + fileName);
			final String serverURL = isProfilePhoto ? MyApplication.MY$PHOTO_UPLOAD_CONTROLLER_URL_ROOT
					: MyApplication.MSG$IMG_UPLOAD_CONTROLLER_URL_ROOT;
			final UserElementEntity localUserInfo = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();

			if(!imageFile.exists() || localUserInfo == null)
			{
				Log.w(TAG, "【SendImage】图片"+imageFile+"不存在或本地用户未登陆，上传没有继续！");
				if(result != null)
					result.processFaild();
				return;
			}

			new DataLoadingAsyncTask<Object, Integer, Boolean>((Activity)context, false)
			{
				@Override
				protected Boolean doInBackground(Object... params)
				{
					boolean ok = upload(imageFile, fileName, localUserInfo.getUser_uid(), serverURL);
					// 缩略图上传失败不影响消息的发送（查看时可打开原图）
					if(ok && thumbFile.exists())
						upload(thumbFile, THUMB_FILE_NAME_PREFIX + fileName, localUserInfo.getUser_uid(), serverURL);
					return ok;
				}

				@Override
				protected void onPostExecuteImpl(Object ret)
				{
					if(result == null)
						return;
					if(ret != null && (Boolean)ret)
						result.processOk();
					else
						result.processFaild();
				}
			}.execute();
		}
		catch (Exception e)
		{
			if(result != null)
				result.processFaild();
			Log.e(TAG, "【SendImage】出错了。", e);
		}
	}

	private static boolean upload(File file, String fileName, String userUid, String serverURL)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_uid", userUid);
		params.put("file_name", fileName);
		return HttpFileUploadHelper.uploadFile(file.getAbsolutePath(), fileName, serverURL, params);
	}

	/**
	 * 把一张选中或拍摄的图片处理成待发送（上传）的图片：缩小到长边不超过1280像素并压缩为JPEG，
	 * 以“内容md5.jpg”为文件名保存到目标目录，同时保存一张“th_”前缀的缩略图。
	 *
	 * @param source 图片来源（相册返回的content uri或拍照保存的文件uri）
	 * @param destDirHasSlash 保存目录（带“/”结尾）
	 * @return 保存后的文件名（不含路径），处理失败时返回null
	 */
	public static String prepareImageForSend(Context context, Uri source, String destDirHasSlash)
	{
		if(source == null || destDirHasSlash == null)
			return null;
		try
		{
			// 先只读取尺寸，按长边算出解码时的缩小倍数
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			decode(context, source, opts);
			if(opts.outWidth <= 0 || opts.outHeight <= 0)
			{
				Log.w(TAG, "【SendImage】无法读取图片"+source);
				return null;
			}
			opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight, MAX_IMAGE_SIDE);
			opts.inJustDecodeBounds = false;
			Bitmap bmp = decode(context, source, opts);
			if(bmp == null)
				return null;

			Bitmap image = scaleDown(bmp, MAX_IMAGE_SIDE);
			byte[] data = compress(image);
			String fileName = FileHelper.getFileMD5(data) + ".jpg";

			File dir = new File(destDirHasSlash);
			if(!dir.exists())
				dir.mkdirs();
			writeFile(new File(destDirHasSlash + fileName), data);
			writeFile(new File(destDirHasSlash + THUMB_FILE_NAME_PREFIX + fileName), compress(scaleDown(image, MAX_THUMB_SIDE)));
			return fileName;
		}
		catch (Exception e)
		{
			Log.e(TAG, "【SendImage】处理待发送图片"+source+"时出错了！", e);
		}
		catch (OutOfMemoryError e)
		{
			Log.e(TAG, "【SendImage】处理待发送图片"+source+"时内存溢出了！", e);
		}
		return null;
	}

	private static Bitmap decode(Context context, Uri source, BitmapFactory.Options opts) throws Exception
	{
		InputStream in = context.getContentResolver().openInputStream(source);
		if(in == null)
			return null;
		try
		{
			return BitmapFactory.decodeStream(in, null, opts);
		}
		finally
		{
			in.close();
		}
	}

	private static int sampleSize(int w, int h, int maxSide)
	{
		int sample = 1;
		while(Math.max(w, h) / (sample * 2) >= maxSide)
			sample *= 2;
		return sample;
	}

	private static Bitmap scaleDown(Bitmap bmp, int maxSide)
	{
		int longSide = Math.max(bmp.getWidth(), bmp.getHeight());
		if(longSide <= maxSide)
			return bmp;
		float scale = maxSide / (float)longSide;
		return Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * scale))
				, Math.max(1, Math.round(bmp.getHeight() * scale)), true);
	}

	private static byte[] compress(Bitmap bmp)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
		return out.toByteArray();
	}

	private static void writeFile(File f, byte[] data) throws Exception
	{
		OutputStream out = new FileOutputStream(f);
		try
		{
			out.write(data);
		}
		finally
		{
			out.close();
		}
	}
}
