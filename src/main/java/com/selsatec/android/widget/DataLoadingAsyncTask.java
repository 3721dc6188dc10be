package com.selsatec.android.widget;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.renvovan.rainbowchat.R;
import com.selsatec.framework.dto.DataFromServer;
import com.welrilix.baselib.interfaces.SimpleCallback;

/**
 * 带等待提示的数据加载异步任务。
 * <p>
 * 执行前（onPreExecute）显示进度对话框（如果需要），子类在 doInBackground 中完成数据加载，
 * 完成后（onPostExecute）关闭对话框并：
 * <ul>
 * <li>结果为 {@link DataFromServer}：成功时以其返回值调用 {@link #onPostExecuteImpl(Object)}；
 *     失败时不调用它，只提示失败（显示了等待对话框的任务以 Toast 提示，否则仅记入日志）；</li>
 * <li>结果为其它对象（包括 null）：直接以结果调用 {@link #onPostExecuteImpl(Object)}。</li>
 * </ul>
 *
 * @param <Params> 参数类型
 * @param <Progress> 进度类型
 * @param <Result> 结果类型
 */
public abstract class DataLoadingAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
	private static final String TAG = DataLoadingAsyncTask.class.getSimpleName();

	/** 上下文（通常为发起任务的界面） */
	protected Context context = null;
	/** 是否显示等待对话框 */
	private boolean showProgress = true;
	/** 等待对话框中的提示文字 */
	private String progressMessage = null;
	private AProgressDialog progressDialog = null;
	/** 调用者设置的回调，供子类在处理结果时使用 */
	private SimpleCallback simpleCallback = null;

	/**
	 * 显示默认提示文字的等待对话框。
	 */
	public DataLoadingAsyncTask(Context context)
	{
		// The context must be non-null here, because the default message is read from its
		// resources.
		this(context, context.getString(R.string.selsatec_loading));
	}

	/**
	 * 显示指定提示文字的等待对话框。
	 */
	public DataLoadingAsyncTask(Context context, String progressMessage)
	{
		this.context = context;
		this.progressMessage = progressMessage;
		this.showProgress = true;
	}

	/**
	 * @param showProgress true 表示显示默认提示文字的等待对话框，false 表示在后台静默执行
	 */
	public DataLoadingAsyncTask(Context context, boolean showProgress)
	{
		this(context);
		// Delegates to this(context), so even a silent task reads the default message.
		this.showProgress = showProgress;
	}

	/**
	 * 设置是否显示等待对话框（须在 execute 之前调用）。
	 */
	public DataLoadingAsyncTask<Params, Progress, Result> setShowProgress(boolean showProgress)
	{
		this.showProgress = showProgress;
		return this;
	}

	public void setSimpleCallback(SimpleCallback simpleCallback)
	{
		this.simpleCallback = simpleCallback;
	}

	public SimpleCallback getSimpleCallback()
	{
		return simpleCallback;
	}

	@Override
	protected void onPreExecute()
	{
		// 只有界面类的上下文才能显示对话框
		if(showProgress && context instanceof Activity && !((Activity) context).isFinishing())
		{
			try
			{
				progressDialog = new AProgressDialog(context, progressMessage);
				progressDialog.show();
			}
			catch (Exception e)
			{
				Log.w(TAG, "等待对话框显示失败：" + e.getMessage(), e);
				// Left null so dismissProgress does nothing when the dialog was never shown.
				progressDialog = null;
			}
		}
	}

	@Override
	protected void onPostExecute(Result result)
	{
		// Dismissed first, so the dialog closes even if result handling throws.
		dismissProgress();

		if(result instanceof DataFromServer)
		{
			DataFromServer dfs = (DataFromServer) result;
			if(dfs.isSuccess())
			{
				onPostExecuteImpl(dfs.getReturnValue());
			}
			else
			{
				Log.w(TAG, "服务端处理失败：" + dfs.getReturnValue());
				// onPostExecuteImpl is not called on failure. Only tasks that showed progress get
				// a Toast; silent tasks only log.
				if(showProgress && context != null)
					WidgetUtils.showToast(context, context.getString(R.string.selsatec_data_load_failed), WidgetUtils.ToastType.WARN);
			}
		}
		else
		{
			onPostExecuteImpl(result);
		}
	}

	@Override
	protected void onCancelled()
	{
		// After cancel, onPostExecute is not called, so the dialog must be closed here.
		dismissProgress();
	}

	private void dismissProgress()
	{
		if(progressDialog != null)
		{
			try
			{
				if(progressDialog.isShowing())
					progressDialog.dismiss();
			}
			catch (Exception e)
			{
				Log.w(TAG, e.getMessage(), e);
			}
			// Cleared so later calls do nothing.
			progressDialog = null;
		}
	}

	/**
	 * 处理加载的结果（在主线程中执行）。
	 *
	 * @param result 结果为 {@link DataFromServer} 时是它的返回值，否则是结果本身
	 */
	protected abstract void onPostExecuteImpl(Object result);
}
