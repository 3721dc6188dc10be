/*
 * Shows the logged-in user's recharge history in a list. initViews sets the layout and binds an
 * empty HistoryListAdapter. queryData sends a request carrying the user's uid through the authed
 * service. refreshToView hands the returned list to that adapter and redraws it.
 */
package com.renvovan.mall.logic.score;

import android.widget.ListView;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.framework.dto.DataFromClient;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.mall.MallGlobal;
import com.renvovan.mall.logic.shop.HistoryListAdapter;
import com.renvovan.rainbowchat.R;

import java.util.ArrayList;

public class RechargeHistoryActivity extends DataLoadableActivity
{
	// 各个控件
	private ListView rechangeHistoryListView;
	private HistoryListAdapter lvRechangeHistoryAdapter;

	@Override
	protected void initViews()
	{
		this.customeTitleBarResId = R.id.common_score_layout_recharge_history_titleBar;
		setContentView(R.layout.common_score_layout_recharge_history_activity);

		// 标题栏
		setTitle(R.string.common_mall_recharge_history_title);

		rechangeHistoryListView = (ListView)findViewById(R.id.rechange_history_list_view);

		// 加载充值历史到列表中
		lvRechangeHistoryAdapter = new HistoryListAdapter(this);
		rechangeHistoryListView.setAdapter(lvRechangeHistoryAdapter);
	}

	@Override
	protected void initListeners()
	{
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
			// The ids are sent as given, and the request data is the logged-in user's uid read
			// from the mall provider.
			return MallGlobal.getMallProviderInstance(this).getRobotimeMall()
			.getAuthedService().sendObjToServer(
					DataFromClient.n().setProcessorId(8001)
					.setJobDispatchId(1).setActionId(5)
					.setNewData(MallGlobal.getMallProviderInstance(this).getRobotimeMall().getLoginedUserUid()));
	}

	@Override
	protected void refreshToView(Object dataToRefresh)
	{
		// The result must be an ArrayList or the cast throws; the adapter takes it as it is and
		// notifyDataSetChanged redraws the rows.
		@SuppressWarnings("unchecked")
		ArrayList datas = (ArrayList)dataToRefresh;
		lvRechangeHistoryAdapter.setListData(datas);
		lvRechangeHistoryAdapter.notifyDataSetChanged();
	}

}
