package com.renvovan.mall;

import android.app.Activity;
import android.os.AsyncTask;

import com.selsatec.framework.dto.DataFromClient;
import com.selsatec.framework.dto.DataFromServer;

/**
 * 把一条本地保存的数据提交到服务端的异步任务。
 * <p>
 * 执行时传入 3 个参数：数据 id、数据内容（JSON 文本）、数据的类名。子类在
 * {@link #forDoInBackground(String, String)} 中据内容和类名构造要提交的 {@link DataFromClient}
 * （返回 null 表示不提交），在 {@link #forOnPostExecute(DataFromServer, String)} 中处理服务端的结果。
 */
public abstract class CommonDataAsync extends AsyncTask<String, Integer, DataFromServer>
{
	private Activity context = null;
	/** 本次提交的数据 id */
	private String dataId = null;

	public CommonDataAsync(Activity context)
	{
		this.context = context;
	}

	@Override
	protected DataFromServer doInBackground(String... params)
	{
		dataId = params[0];
		DataFromClient dfc = forDoInBackground(params[1], params[2]);
		if (dfc == null)
			return null;
		return MallGlobal.getMallProviderInstance(context).getRobotimeMall().getAuthedService().sendObjToServer(dfc);
	}

	@Override
	protected void onPostExecute(DataFromServer dfs)
	{
		forOnPostExecute(dfs, dataId);
	}

	/**
	 * 构造要提交到服务端的数据（在后台线程中执行）。
	 *
	 * @param content 数据内容（JSON 文本）
	 * @param clsName 数据的类名
	 * @return 要提交的数据，null 表示不提交
	 */
	protected abstract DataFromClient forDoInBackground(String content, String clsName);

	/**
	 * 处理服务端的结果（在主线程中执行）。
	 *
	 * @param dfs 服务端的结果，没有提交时为 null
	 * @param dataId 本次提交的数据 id
	 */
	protected abstract void forOnPostExecute(DataFromServer dfs, String dataId);
}
