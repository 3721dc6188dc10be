/*
 * Lists the logged-in user's orders and lets the user pay for or comment on an order from its row.
 * Each onResume refreshes the cart-count badge and starts DataAsyncTask. That task sends the
 * user's uid to the server and feeds the returned SO list into MessagesListAdapter. The PayPal
 * service is started in initViews and stopped in onDestroy. Row buttons keep their listener
 * objects in their view tags. The payment screen's outcome comes back through onActivityResult and
 * is shown as a toast.
 */
package com.renvovan.mall.logic.shop;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.widget.AListAdapter2;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.framework.dto.DataFromClient;
import com.selsatec.framework.dto.DataFromServer;
import com.paypal.android.sdk.payments.PayPalService;
import com.renvovan.mall.CommonPaymentActivity;
import com.renvovan.mall.IntentFactory;
import com.renvovan.mall.MallGlobal;
import com.renvovan.mall.ObjectFactory;
import com.renvovan.mall.PayPalConfig;
import com.renvovan.mall.shop.dto.SO;
import com.renvovan.mall.shop.dto.SODetail;
import com.renvovan.rainbowchat.R;

import java.util.ArrayList;

public class OrderManageActivity extends DataLoadableActivity
{
	private ListView orderListView;
	private MessagesListAdapter orderListAdapter;
	/**
	 * Static, so the order last picked for payment or comment is shared by every instance of this
	 * activity.
	 */
	private static SO itemSO;// 某条订单记录
	private View backBtn = null;
	private Button shopCar = null;// 底部购物车按钮
	private TextView shopCarCountView = null;// 购物车商品总量显示
	/**
	 * Static as well; recomputed from the cart provider on every onResume.
	 */
	private static int shopCarCount;// 购物车商品总量

	@Override
	protected void initViews()
	{
		setContentView(R.layout.common_mall_shop_layout_order_manage);
		
		orderListView = (ListView) this.findViewById(R.id.common_mall_shop_layout_order_manage_good_listView);
		orderListAdapter = new MessagesListAdapter(this);
		orderListView.setAdapter(orderListAdapter);
		
		shopCar = (Button) findViewById(R.id.common_mall_shop_layout_order_manage_good_shopcar);
		shopCarCountView = (TextView) findViewById(R.id.common_mall_shop_layout_order_manage_good_shopcar_count);
		backBtn = findViewById(R.id.common_mall_shop_layout_order_manage_good_backBtn);
		
		//启动PayPal服务
		this.startService(PayPalConfig.getPayPalServiceIntent(this));
	}

	@Override
	protected void initListeners()
	{
		shopCar.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{	
				startActivity(IntentFactory.createShopCarActivityIntent(OrderManageActivity.this));
			}
		});
		
		backBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		// Orders are loaded by DataAsyncTask from onResume, not through this base-class query
		// path.
		return null;
	}

	@Override
	protected void refreshToView(Object data)
	{
		
	}
	
	@Override
	protected void onResume()
	{
		//更新购物车中的显示内容
		shopCarCount = MallGlobal.getMallProviderInstance(this).getRobotimeMall().getShopCarProvider().getGoodsCount();

		// A zero count hides the badge entirely; otherwise the count is shown as text, e.g. 3
		// goods gives "3".
		if (shopCarCount == 0)
		{
			shopCarCountView.setVisibility(View.GONE);
		}
		else
		{
			shopCarCountView.setVisibility(View.VISIBLE);
			shopCarCountView.setText("" + shopCarCount);
		}
		
		
		// Runs on every resume, so the list is reloaded each time the user comes back, such as
		// after the payment, comment or cart screens.
		new DataAsyncTask().execute();
		
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		// Pairs with the startService call in initViews, so the PayPal service lives as long as
		// this activity.
		stopService(new Intent(this, PayPalService.class));
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning false means no options menu is shown.
		return false;
	}
	
	/**
	 * 支付完成之后的回调函数
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent)
	{
		// The request code is not checked; any result other than RESULT_OK, including a cancelled
		// payment, shows the failure toast.
		if (resultCode == Activity.RESULT_OK)
		{
			Toast.makeText(this, R.string.common_mall_shop_order_confirm_result_pay_success,
					Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this, R.string.common_mall_shop_order_confirm_result_pay_faliure,
					Toast.LENGTH_LONG).show();
		}
	}
	
	private class MessagesListAdapter extends AListAdapter2<SO>
	{
		/**
		 * Holds -1 until setSelectedListViewIndex is called.
		 */
		protected int selectedListViewIndex = -1;

		public MessagesListAdapter(Activity context)
		{
			super(context, R.layout.common_mall_shop_layout_order_manage_good_list_item);
		}

		public int getSelectedListViewIndex()
		{
			return selectedListViewIndex;
		}

		public void setSelectedListViewIndex(int selectedListViewIndex)
		{
			this.selectedListViewIndex = selectedListViewIndex;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled rows already carry listeners in their button tags, so only freshly inflated
			// rows get the two listeners created below; on a recycled row those new objects go
			// unused.
			final boolean createNewFlag = (convertView == null);

			SO messageRecord = this.listData.get(position);

			View result = !createNewFlag ? convertView : layoutInflater.inflate(this.itemResId, null);

			TextView orderNoView = (TextView) result.findViewById(R.id.common_mall_shop_layout_order_manage_good_item_order_no);
			TextView orderIdView = (TextView) result.findViewById(R.id.common_mall_shop_layout_order_manage_good_item_order_id);
			TextView orderDateView = (TextView) result.findViewById(R.id.common_mall_shop_layout_order_manage_good_item_order_date);
			TextView currencyView = (TextView) result.findViewById(R.id.common_mall_shop_layout_order_manage_good_item_goodPriceCurrency);
			TextView priceView = (TextView) result.findViewById(R.id.common_mall_shop_layout_order_manage_good_item_goodPrice);
			TextView statusView = (TextView) result.findViewById(R.id.common_mall_shop_layout_order_manage_good_item_status);
			Button goPayBtn = (Button) result.findViewById(R.id.common_mall_shop_layout_order_manage_good_item_goPayBtn);
			Button goCommentBtn = (Button) result.findViewById(R.id.common_mall_shop_layout_order_manage_good_item_goCommentBtn);

			PayOnClickListener poclObj = new PayOnClickListener();
			CommentOnClickListener coclObj = new CommentOnClickListener();

			if (createNewFlag)
			{
				goPayBtn.setOnClickListener(poclObj);
				goPayBtn.setTag(poclObj);

				goCommentBtn.setOnClickListener(coclObj);
				goCommentBtn.setTag(coclObj);
			}
			
			// Row numbers are 1-based: position 0 shows "1.".
			orderNoView.setText(position + 1 + ".");
			orderIdView.setText(messageRecord.getOrder_id());
			orderDateView.setText(messageRecord.getCreate_time());
			// Currency code "0" is shown as "$"; any other value is shown as "￥".
			currencyView.setText(messageRecord.getOrder_currency().equals("0") ? "$" : "￥");
			priceView.setText(messageRecord.getOrder_total());

			// The pay button is visible only for status "0".
			if ("0".equals(messageRecord.getOrder_status()))
				goPayBtn.setVisibility(View.VISIBLE);
			else
				goPayBtn.setVisibility(View.GONE);

			// The comment button needs status "3" and at least one detail not yet evaluated. An
			// order with no details counts as fully evaluated and gets no button.
			if ("3".equals(messageRecord.getOrder_status()) && !isAllEvaluated(messageRecord))
			{
				goCommentBtn.setVisibility(View.VISIBLE);
			}
			else
			{
				goCommentBtn.setVisibility(View.GONE);
			}

			// The status text is looked up by id through the SO status renderer and turned into a
			// String by concatenation.
			statusView.setText(ObjectFactory.createSOStatusRenderer(OrderManageActivity.this).getNameById(messageRecord.getOrder_status()) + "");

			((PayOnClickListener) goPayBtn.getTag()).setPosition(position);

			((CommentOnClickListener) goCommentBtn.getTag()).setPosition(position);

			// Both tag listeners get the current position on every call, so a recycled row's
			// buttons act on the order now shown in that row.
			return result;
		}

		/**
		 * Returns false at the first unevaluated detail; an empty detail list returns true.
		 */
		private boolean isAllEvaluated(SO messageRecord)
		{
			for (SODetail detail : messageRecord.getSoDetails())
			{
				if (!detail.isEvaludated())
					return false;
			}
			return true;
		}
		
		private class PayOnClickListener implements View.OnClickListener {
			int position = 0;

			public void setPosition(int position) {
				this.position = position;
			}

			@Override
			public void onClick(View v) {// 去付款
				// Uses the position last bound to this button, then opens payment with request
				// code 0; the outcome arrives in onActivityResult.
				itemSO = (SO) listData.get(position);
				
				startActivityForResult(IntentFactory.createPaymentActivityIntent(OrderManageActivity.this, itemSO, null, CommonPaymentActivity.PAYPAL_PAYMENT_DEVICE), 0);
			}
		}
		
		private class CommentOnClickListener implements View.OnClickListener {
			int position = 0;

			public void setPosition(int position) {
				this.position = position;
			}

			@Override
			public void onClick(View v) {
				// Same position lookup, made through getItem; opens the order detail screen
				// without waiting for a result.
				itemSO = (SO) MessagesListAdapter.this.getItem(position);
				
				startActivity(IntentFactory.createOrderComfirmDetailActivityIntent(OrderManageActivity.this, itemSO));
			}
		}
	}

	protected class DataAsyncTask extends DataLoadingAsyncTask<String, Integer, DataFromServer>
	{
		public DataAsyncTask()
		{
			// The loading message is handed to the base task to show while the request runs.
			super(OrderManageActivity.this, $$(R.string.common_mall_main_entrance_loading_data));
		}

		@Override
		protected DataFromServer doInBackground(String... params)
		{
			DataFromServer resultFromServer = null;

			// The request carries the logged-in user's uid as its new data, together with fixed
			// processor, job dispatch and action ids.
			DataFromClient dataFromClient = DataFromClient.n()
					//设置操作代码id
					.setProcessorId(8002).setJobDispatchId(1).setActionId(8)
					.setNewData(MallGlobal.getMallProviderInstance(OrderManageActivity.this).getRobotimeMall().getLoginedUserUid());

			//向服务器发送数据
			resultFromServer = MallGlobal.getMallProviderInstance(OrderManageActivity.this).getRobotimeMall().getAuthedService().sendObjToServer(dataFromClient);

			return resultFromServer;
		}

		@Override
		protected void onPostExecuteImpl(Object rawResultData)
		{
			// The raw result is cast to an ArrayList of SO; setListData replaces all rows and
			// notifyDataSetChanged redraws them.
			ArrayList<SO> data = (ArrayList<SO>) rawResultData;
			orderListAdapter.setListData(data);
			orderListAdapter.notifyDataSetChanged();
		}
	}
}
