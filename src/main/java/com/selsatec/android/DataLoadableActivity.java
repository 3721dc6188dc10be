package com.selsatec.android;

import android.os.Bundle;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.framework.dto.DataFromServer;

/**
 * 需要加载数据的界面的基类（模板方法）。
 * <p>
 * onCreate 中依次调用：{@link #initDataFromIntent()}（读取 Intent 参数）→ {@link #initViews()}
 * （设置布局、取得组件）→ {@link #initListeners()}（设置事件监听）→ 如果 loadDataOnCreate 为 true
 * （默认，可在 initViews 中用 {@link #setLoadDataOnCreate(boolean)} 关闭）则 {@link #loadData()}。
 * <p>
 * {@link #loadData()} 在后台线程中调用 {@link #queryData(String...)}，完成后在主线程中调用
 * {@link #refreshToView(Object)}：queryData 返回 null 时参数为 null；返回成功的 DataFromServer 时参数为它的返回值；
 * 返回失败的 DataFromServer 时不调用 refreshToView。
 */
public abstract class DataLoadableActivity extends ActivityRoot
{
	/** 是否在界面创建时自动加载数据 */
	private boolean loadDataOnCreate = true;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Runs first so initViews and initListeners can use the Intent values; initViews must come
		// before initListeners, which attach listeners to the views it finds.
		initDataFromIntent();
		initViews();
		initListeners();

		// Read only after initViews, so setLoadDataOnCreate takes effect only if it is called in
		// one of the three init steps or earlier.
		if(loadDataOnCreate)
			loadData();
	}

	/**
	 * 设置是否在界面创建时自动加载数据（须在 initViews 或之前调用）。
	 */
	protected void setLoadDataOnCreate(boolean loadDataOnCreate)
	{
		this.loadDataOnCreate = loadDataOnCreate;
	}

	/**
	 * 异步加载数据：后台执行 {@link #queryData(String...)}，完成后在主线程中执行 {@link #refreshToView(Object)}。
	 *
	 * @param params 传给 queryData 的参数
	 */
	protected void loadData(String... params)
	{
		new DataLoadingAsyncTask<String, Integer, DataFromServer>(this, false)
		{
			@Override
			protected DataFromServer doInBackground(String... p)
			{
				return queryData(p);
			}

			@Override
			protected void onPostExecuteImpl(Object result)
			{
				// Skips the view update when the screen is already closing, because the query may
				// finish after finish() was called.
				if(!isFinishing())
					refreshToView(result);
			}
		}.execute(params);
	}

	/**
	 * 读取 Intent 中传来的参数（默认什么都不做）。
	 */
	protected void initDataFromIntent()
	{
	}

	/**
	 * 设置布局、取得界面组件（子类覆盖；默认什么都不做）。
	 */
	protected void initViews()
	{
	}

	/**
	 * 设置事件监听（默认什么都不做）。
	 */
	protected void initListeners()
	{
	}

	/**
	 * 查询数据（在后台线程中执行）。
	 *
	 * @return 查询结果，不需要加载数据时返回 null
	 */
	protected abstract DataFromServer queryData(String... params);

	/**
	 * 把查询到的数据显示到界面上（在主线程中执行）。
	 *
	 * @param returnValue 查询成功时为服务端的返回值，queryData 返回 null 时为 null
	 */
	protected abstract void refreshToView(Object returnValue);
}
