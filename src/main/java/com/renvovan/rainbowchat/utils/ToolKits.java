/*
 * Groups the app's small helpers for time text, unit conversion, JSON, input checks, toasts,
 * bitmap shaping and file hashing. Also holds two pieces of process-wide static state: the current
 * chat-history search condition and a map from uid to avatar file name, whose writes are
 * synchronized.
 */
package com.renvovan.rainbowchat.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.selsatec.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_history.FindHistory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * 本应用的常用工具方法（与 com.selsatec.android.ToolKits 不同，此类只服务于本应用）。
 */
public class ToolKits
{
	private final static String TAG = ToolKits.class.getSimpleName();

	/** 邮件地址格式 */
	private final static Pattern EMAIL_PATTERN = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	/** 当前的聊天记录查找条件（为null或未启用时表示不在查找中），由sqlite表的查询读取 */
	private static FindHistory findHistory = null;

	/** 世界频道/群聊中已下载到的用户新头像：key=uid，value=头像文件名 */
	private final static HashMap<String, String> iconMap = new HashMap<String, String>();

	/**
	 * 当前时间戳（毫秒）。
	 */
	public static long getTimeStamp()
	{
		return System.currentTimeMillis();
	}

	/**
	 * 当前本地时间文本（"yyyy-MM-dd HH:mm:ss"，与SQLite datetime函数的格式一致）。
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getDate()
	{
		// A new SimpleDateFormat is made on each call because the class is not thread-safe; the
		// text uses the device's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * dp值转为像素值。
	 */
	public static int dip2px(Context context, float dpValue)
	{
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds positive results to the nearest pixel; for
		// example, 10 dp at density 2.75 gives 27.5 + 0.5 = 28.0, which becomes 28.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 对象转为JSON文本（null转为null）。
	 */
	public static String toJSON(Object obj)
	{
		if(obj == null)
			return null;
		return new Gson().toJson(obj);
	}

	/**
	 * 是否是合法的邮件地址格式。
	 */
	public static boolean isEmail(String str)
	{
		return str != null && EMAIL_PATTERN.matcher(str).matches();
	}

	/**
	 * 本地用户信息丢失等致命错误时的提示（可在任意线程调用，提示在主线程显示）。
	 */
	public static void fetalErrorAlert(final Context context)
	{
		// The log line is written before the null check, so the error is recorded even when no
		// toast can be shown.
		Log.e(TAG, "【致命错误】本地用户信息不存在，请重新登录！");
		if(context == null)
			return;
		// Posting to the main Looper lets callers on worker threads show the toast; the captured
		// context is used later, when the Runnable runs.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run()
			{
				Toast.makeText(context, R.string.model_fetal_error_tip, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * 显示一个操作结果提示。
	 *
	 * @param activity 所在界面
	 * @param ok true表示成功提示，否则为失败提示
	 * @param resId 提示文本资源id
	 * @param duration 显示时长（0为短时间，否则为长时间）
	 */
	public static void showCommonTosat(Activity activity, boolean ok, int resId, int duration)
	{
		// Only Toast.LENGTH_SHORT (0) takes the styled WidgetUtils toast that honours ok. Any
		// other value, such as 1, shows a plain long Toast and ignores ok.
		if(duration == Toast.LENGTH_SHORT)
			WidgetUtils.showToast(activity, activity.getString(resId), ok ? WidgetUtils.ToastType.OK : WidgetUtils.ToastType.ERROR);
		else
			Toast.makeText(activity, resId, Toast.LENGTH_LONG).show();
	}

	/**
	 * 设置TextView左边的图标。
	 */
	public static void setDrawLeft(Context context, int drawableResId, TextView textView)
	{
		Drawable drawable = context.getResources().getDrawable(drawableResId);
		// Bounds are required because setCompoundDrawables, unlike the WithIntrinsicBounds
		// variant, draws nothing for a drawable without bounds.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		textView.setCompoundDrawables(drawable, null, null, null);
	}

	/**
	 * 生成圆角图片。
	 *
	 * @param bitmap 原图
	 * @param roundPx 圆角半径（像素）
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx)
	{
		if(bitmap == null)
			return null;
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		paint.setAntiAlias(true);
		// The canvas is first cleared to transparent, then the rounded rectangle is drawn as an
		// opaque mask. With SRC_IN, the bitmap's pixels are kept only where the mask is, so the
		// corners stay transparent.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * 把图片裁为圆形（以短边为直径，居中裁切）。
	 */
	public static Bitmap toRound(Context context, Bitmap bitmap)
	{
		if(bitmap == null)
			return null;
		// The shorter side sets the size; for a 200x100 bitmap, size is 100, left is 50 and top is
		// 0, so the square from x=50 to 150 is copied and then masked by the circle.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}

	/**
	 * 计算文件的MD5（32位小写十六进制），出错时返回null。
	 */
	public static String getFileMD5(String filePath)
	{
		InputStream in = null;
		try
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(new File(filePath));
			// Reading in 8 KB chunks keeps memory use flat whatever the file size.
			byte[] buffer = new byte[8192];
			int len;
			while((len = in.read(buffer)) != -1)
				digest.update(buffer, 0, len);

			StringBuilder sb = new StringBuilder();
			for(byte b : digest.digest())
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		}
		catch (Exception e)
		{
			// Any failure, including a missing file or a read error, is logged and turned into a
			// null result.
			Log.w(TAG, "计算文件MD5时出错：" + filePath, e);
			return null;
		}
		finally
		{
			if(in != null)
			{
				// A failure while closing is ignored, because the result has already been decided.
				try { in.close(); } catch (Exception e) { }
			}
		}
	}

	/**
	 * The field is static and unsynchronized, so every caller in the process sees and replaces the
	 * same search condition.
	 */
	public static FindHistory getFindHistory()
	{
		return findHistory;
	}

	public static void setFindHistory(FindHistory fh)
	{
		findHistory = fh;
	}

	/**
	 * 记录用户（uid）最新下载到的头像文件名。
	 */
	public static void addIconMap(String uid, String avatarFileName)
	{
		// Writes lock on the map itself. getIconMap returns that same map, so a reader that needs
		// a consistent view must also synchronize on it.
		synchronized (iconMap)
		{
			iconMap.put(uid, avatarFileName);
		}
	}

	public static HashMap<String, String> getIconMap()
	{
		return iconMap;
	}

	/**
	 * 按文件名升序排序的比较器。
	 */
	public static class FileNameComparator implements Comparator<File>
	{
		@Override
		public int compare(File f1, File f2)
		{
			// String.compareTo compares UTF-16 code units and is case-sensitive, so "B.txt" sorts
			// before "a.txt".
			return f1.getName().compareTo(f2.getName());
		}
	}
}
