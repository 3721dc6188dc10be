/*
 * Binds recharge history entries to list rows. For each position it reuses or inflates the row
 * layout, then puts the entry's token, amount and creation time into three text views. It also
 * stores a selected index, which getView never reads.
 */
package com.renvovan.mall.logic.shop;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsatec.android.widget.AListAdapter2;
import com.renvovan.mall.score.dto.TokenRechangeHistory;
import com.renvovan.rainbowchat.R;

public class HistoryListAdapter extends AListAdapter2<TokenRechangeHistory>
{
	/**
	 * -1 stands for no selection, and the value is only reached through the accessors below.
	 */
	protected int selectedListViewIndex = -1;

	public HistoryListAdapter(Activity activity)
	{
		super(activity, R.layout.common_score_layout_recharge_history_list_item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A row is inflated only when no recycled view is given. Recycled rows are bound again
		// below, so they never show another entry's values.
		boolean viewCreated = false;
		if (convertView == null)
		{
			viewCreated = true;
		}
		
		TokenRechangeHistory p = this.listData.get(position);

		if (viewCreated)
		{
			convertView = this.layoutInflater.inflate(this.itemResId, null);
		}
		
		
		//binding data
		TextView scoreAmountView = (TextView) convertView.findViewById(R.id.common_mall_score_layout_charge_history_scoreAmount);
		TextView amountView = (TextView) convertView.findViewById(R.id.common_mall_score_layout_charge_history_amount);
		TextView timeView = (TextView) convertView.findViewById(R.id.common_mall_score_layout_charge_history_create_time);

		scoreAmountView.setText(p.getHistory_token());
		amountView.setText(p.getHistory_amount());
		timeView.setText(p.getCreate_time());
		
		return convertView;
	}

	public int getSelectedListViewIndex()
	{
		return selectedListViewIndex;
	}

	public void setSelectedListViewIndex(int selectedListViewIndex)
	{
		this.selectedListViewIndex = selectedListViewIndex;
	}
}
