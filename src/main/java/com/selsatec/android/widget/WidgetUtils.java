package com.selsatec.android.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renvovan.rainbowchat.R;

/**
 * 界面组件的常用工具方法：提示（Toast）、提示/确认对话框、布局参数设置等。
 */
public class WidgetUtils
{
	private static final String TAG = WidgetUtils.class.getSimpleName();

	/**
	 * 带类型样式（按 {@link ToastType} 着色）的 Toast 所支持的最高系统版本（不含）：
	 * 系统 API 级别大于或等于此值时（Android 12 起不再允许自定义 Toast 视图），
	 * Toast 一律以系统默认的文本样式显示。
	 */
	public static int toastTypeSurport = Build.VERSION_CODES.S;

	/** Toast 的类型（决定提示的样式） */
	public enum ToastType
	{
		/** 成功 */
		OK,
		/** 一般信息 */
		INFO,
		/** 警告 */
		WARN,
		/** 错误 */
		ERROR
	}

	//------------------------------------------------------------------------------ Toast
	public static void showToast(Context context, CharSequence msg)
	{
		showToast(context, msg, ToastType.INFO);
	}

	public static void showToast(Context context, int msgResId)
	{
		showToast(context, context.getText(msgResId), ToastType.INFO);
	}

	public static void showToast(Context context, int msgResId, ToastType type)
	{
		showToast(context, context.getText(msgResId), type);
	}

	public static void showToast(Context context, CharSequence msg, ToastType type)
	{
		showToastImpl(context, msg, type, Toast.LENGTH_SHORT);
	}

	public static void showToastLong(Context context, CharSequence msg)
	{
		showToastLong(context, msg, ToastType.INFO);
	}

	public static void showToastLong(Context context, int msgResId)
	{
		showToastLong(context, context.getText(msgResId), ToastType.INFO);
	}

	public static void showToastLong(Context context, int msgResId, ToastType type)
	{
		showToastLong(context, context.getText(msgResId), type);
	}

	public static void showToastLong(Context context, CharSequence msg, ToastType type)
	{
		showToastImpl(context, msg, type, Toast.LENGTH_LONG);
	}

	private static void showToastImpl(final Context context, final CharSequence msg, final ToastType type, final int duration)
	{
		if(context == null)
			return;
		// Toast 只能在有消息循环的线程中显示，非主线程调用时转到主线程
		if(Looper.myLooper() != Looper.getMainLooper())
		{
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					showToastImpl(context, msg, type, duration);
				}
			});
			return;
		}

		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if(Build.VERSION.SDK_INT >= toastTypeSurport || type == null)
		{
			Toast.makeText(appContext, msg, duration).show();
		}
		else
		{
			TextView tv = new TextView(appContext);
			int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, appContext.getResources().getDisplayMetrics());
			tv.setPadding(pad * 2, pad, pad * 2, pad);
			tv.setTextColor(Color.WHITE);
			tv.setGravity(Gravity.CENTER);
			tv.setText(msg);
			tv.setBackgroundColor(getToastColor(type));
			Toast t = new Toast(appContext);
			t.setDuration(duration);
			t.setView(tv);
			t.show();
		}
	}

	private static int getToastColor(ToastType type)
	{
		switch (type)
		{
			case OK:
				return 0xE0388E3C;
			case WARN:
				return 0xE0EF6C00;
			case ERROR:
				return 0xE0C62828;
			case INFO:
			default:
				return 0xE0424242;
		}
	}

	//------------------------------------------------------------------------------ 对话框
	/**
	 * 显示一个只有“确定”按钮的提示对话框。
	 */
	public static AlertDialog showWithDialog(Context context, String title, String message)
	{
		if(context instanceof Activity && ((Activity) context).isFinishing())
		{
			Log.w(TAG, "界面已关闭，提示对话框没有显示：" + message);
			return null;
		}
		return new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.selsatec_ok, null)
				.show();
	}

	/**
	 * 显示确认对话框，用户点击“确定”后执行 action（actionPerformed 的参数为 null）。
	 */
	public static AlertDialog areYouSure(Context context, String message, final Action action)
	{
		return new AlertDialog.Builder(context)
				.setTitle(R.string.selsatec_prompt)
				.setMessage(message)
				.setPositiveButton(R.string.selsatec_ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if(action != null)
							action.actionPerformed(null);
					}
				})
				.setNegativeButton(R.string.selsatec_cancel, null)
				.show();
	}

	//------------------------------------------------------------------------------ 布局参数
	/**
	 * 设置组件的外边距（像素），组件须处于支持外边距的布局中。
	 */
	public static void setMargins(View v, int left, int top, int right, int bottom)
	{
		if(v != null && v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
		{
			ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			p.setMargins(left, top, right, bottom);
			v.requestLayout();
		}
	}

	/**
	 * 设置组件的高度（像素）。
	 */
	public static void setHeight(View v, int height)
	{
		if(v != null && v.getLayoutParams() != null)
		{
			v.getLayoutParams().height = height;
			v.requestLayout();
		}
	}

	//------------------------------------------------------------------------------ 异步填充的下拉框
	/**
	 * 异步装填下拉框：在后台线程中取得 {@link DataRender}（{@link #fetchDataRender()}），
	 * 完成后在主线程中把它装入下拉框（{@link RenderedSpinnerAdapter}）。
	 */
	public static abstract class RenderedSpinnerCreatorAsync extends AsyncTask<Object, Integer, DataRender>
	{
		protected Activity activity;
		protected Spinner spinner;

		public RenderedSpinnerCreatorAsync(Activity activity, Spinner spinner)
		{
			this.activity = activity;
			this.spinner = spinner;
		}

		@Override
		protected DataRender doInBackground(Object... params)
		{
			return fetchDataRender();
		}

		@Override
		protected void onPostExecute(DataRender dataRender)
		{
			if(spinner != null)
				spinner.setAdapter(new RenderedSpinnerAdapter(spinner, dataRender));
		}

		/**
		 * 取得下拉框的数据（在后台线程中执行）。
		 */
		protected abstract DataRender fetchDataRender();
	}
}
