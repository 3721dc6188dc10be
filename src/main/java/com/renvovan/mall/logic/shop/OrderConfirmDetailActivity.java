/*
 * Shows one order: its id, status, total, consignee and lines, with a comment button on the lines
 * that may still get a comment. initViews draws the order from the intent straight away. Each
 * onResume then reloads it by order id, and refreshToView replaces the so field and redraws.
 * showOrder is the one place that copies so into the views and the list. The adapter also reads so
 * to get the currency and status for each row.
 */
package com.renvovan.mall.logic.shop;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.widget.AListAdapter2;
import com.selsatec.framework.dto.DataFromClient;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.mall.IntentFactory;
import com.renvovan.mall.MallGlobal;
import com.renvovan.mall.ObjectFactory;
import com.renvovan.mall.shop.dto.SO;
import com.renvovan.mall.shop.dto.SODetail;
import com.renvovan.rainbowchat.R;

import java.text.MessageFormat;

/**
 * 订单详情界面：订单号、状态、金额、收货人和各商品明细；已收货订单中未评价的商品可去评价。
 * <p>
 * 每次回到本界面时从服务端重新读取该订单（8002/1/2），评价过的商品不再显示评价按钮。
 */
public class OrderConfirmDetailActivity extends DataLoadableActivity
{
	private SO so = null;

	private TextView orderIdView = null;
	private TextView statusView = null;
	private TextView totalView = null;
	private TextView consigneeView = null;
	private ListView listView = null;
	private DetailListAdapter listAdapter = null;

	@Override
	protected void initDataFromIntent()
	{
		// The order from the intent stays on screen until a reload returns, and its order_id
		// drives every reload.
		so = IntentFactory.parseOrderComfirmDetailActivityIntent(getIntent());
	}

	@Override
	protected void initViews()
	{
		this.customeTitleBarResId = R.id.mall_order_detail_titleBar;
		setContentView(R.layout.mall_order_detail);
		setTitle(R.string.mall_order_detail_title);

		orderIdView = (TextView) findViewById(R.id.mall_order_detail_orderIdView);
		statusView = (TextView) findViewById(R.id.mall_order_detail_statusView);
		totalView = (TextView) findViewById(R.id.mall_order_detail_totalView);
		consigneeView = (TextView) findViewById(R.id.mall_order_detail_consigneeView);
		listView = (ListView) findViewById(R.id.mall_order_detail_listView);
		listAdapter = new DetailListAdapter(this);
		listView.setAdapter(listAdapter);

		// 在 onResume 中加载
		setLoadDataOnCreate(false);
		showOrder();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// onResume also runs right after creation, so this call covers the first load as well.
		loadData();
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		return MallGlobal.getMallProviderInstance(this).getRobotimeMall().getAuthedService().sendObjToServer(
				DataFromClient.n().setProcessorId(8002).setJobDispatchId(1).setActionId(2).setNewData(so.getOrder_id()));
	}

	@Override
	protected void refreshToView(Object data)
	{
		// instanceof also filters out a null or different result, which leaves the last shown
		// order in place.
		if (data instanceof SO)
		{
			so = (SO) data;
			showOrder();
		}
	}

	private void showOrder()
	{
		orderIdView.setText(so.getOrder_id());
		// The renderer maps the status code to a display name, for example "3" to the received
		// status listed on SO.
		statusView.setText(String.valueOf(ObjectFactory.createSOStatusRenderer(this).getNameById(so.getOrder_status())));
		totalView.setText(ObjectFactory.createCurrencyTypeRenderer().getNameById(so.getOrder_currency()) + " " + so.getOrder_total());
		// An order without a consignee shows an empty field instead of calling getConsigneeText
		// with null.
		consigneeView.setText(so.getConsigneeInfo() == null ? ""
				: OrderComfirmActivity.getConsigneeText(this, so.getConsigneeInfo()));
		// The adapter's list is replaced with this order's lines and then redrawn.
		listAdapter.setListData(so.getSoDetails());
		listAdapter.notifyDataSetChanged();
	}

	private class DetailListAdapter extends AListAdapter2<SODetail>
	{
		public DetailListAdapter(Activity context)
		{
			super(context, R.layout.mall_order_detail_list_item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Inflates a row only when the list has no recycled row to reuse.
			if (convertView == null)
				convertView = layoutInflater.inflate(itemResId, null);
			// Amounts use the order's own currency name, not the default name that the
			// confirmation screen shows.
			final SODetail item = listData.get(position);

			((TextView) convertView.findViewById(R.id.mall_order_detail_list_item_nameView))
					.setText(OrderComfirmActivity.getDeviceName(OrderConfirmDetailActivity.this, item.getDevice_id()));
			((TextView) convertView.findViewById(R.id.mall_order_detail_list_item_colorView)).setText(item.getColor_desc());
			((TextView) convertView.findViewById(R.id.mall_order_detail_list_item_quantityView))
					.setText(MessageFormat.format($$(R.string.mall_order_detail_quantity), item.getPurchase_quantity()));
			((TextView) convertView.findViewById(R.id.mall_order_detail_list_item_amountView))
					.setText(ObjectFactory.createCurrencyTypeRenderer().getNameById(so.getOrder_currency())
							+ " " + item.getPurchase_amount());

			// 已收货的订单中未评价的商品才能评价
			View commentBtn = convertView.findViewById(R.id.mall_order_detail_list_item_commentBtn);
			// For example, status "2" hides the button even on a line that has no comment yet.
			// Visibility and the listener are set on every bind because a recycled row may have
			// shown a different line before.
			commentBtn.setVisibility("3".equals(so.getOrder_status()) && !item.isEvaludated() ? View.VISIBLE : View.GONE);
			commentBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// item is this row's final local, so the comment screen receives the line that
					// belongs to this row.
					startActivity(IntentFactory.createOrderComfirmCommentActivityIntent(OrderConfirmDetailActivity.this, item));
				}
			});
			return convertView;
		}
	}
}
