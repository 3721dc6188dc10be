/*
 * Shows the items in the shopping car with their total, lets the user choose the consignee, then
 * submits the order and opens payment. queryData asks the server for a default consignee, and
 * refreshToView applies it only while none is set. The consignee screen and the payment screen
 * both report back through onActivityResult, told apart by REQUEST_CONSIGNEE and REQUEST_PAY.
 * After submission the car is emptied before payment starts, and the screen ends on the order list
 * whatever the payment result.
 */
package com.renvovan.mall.logic.shop;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.widget.AListAdapter2;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.framework.dto.DataFromClient;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.mall.CommonPaymentActivity;
import com.renvovan.mall.IntentFactory;
import com.renvovan.mall.MallGlobal;
import com.renvovan.mall.ObjectFactory;
import com.renvovan.mall.Utility;
import com.renvovan.mall.shop.dto.Device;
import com.renvovan.mall.shop.dto.SO;
import com.renvovan.mall.shop.dto.SOConsigneeInfo;
import com.renvovan.mall.shop.dto.SODetail;
import com.renvovan.rainbowchat.R;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * 确认订单界面：列出购物车中的商品和合计金额，填写收货人信息后提交订单（8002/1/0），
 * 提交成功后清空购物车并去支付。
 * <p>
 * 收货人信息默认取该用户上一个订单所用的（8002/1/3）。
 */
public class OrderComfirmActivity extends DataLoadableActivity
{
	/**
	 * Request codes that onActivityResult uses to tell the consignee screen's answer from the
	 * payment screen's.
	 */
	private static final int REQUEST_CONSIGNEE = 1;
	private static final int REQUEST_PAY = 2;

	private TextView consigneeView = null;
	private ListView listView = null;
	private OrderDetailListAdapter listAdapter = null;
	private TextView amountView = null;
	private Button submitBtn = null;

	/** 收货人信息，尚未填写时为 null */
	private SOConsigneeInfo consigneeInfo = null;

	@Override
	protected void initViews()
	{
		this.customeTitleBarResId = R.id.mall_order_confirm_titleBar;
		setContentView(R.layout.mall_order_confirm);
		setTitle(R.string.mall_order_confirm_title);

		consigneeView = (TextView) findViewById(R.id.mall_order_confirm_consigneeView);
		listView = (ListView) findViewById(R.id.mall_order_confirm_listView);
		amountView = (TextView) findViewById(R.id.mall_order_confirm_amountView);
		submitBtn = (Button) findViewById(R.id.mall_order_confirm_submitBtn);

		listAdapter = new OrderDetailListAdapter(this);
		listView.setAdapter(listAdapter);

		// The header total is read from the car once, when the views are built.
		amountView.setText(Utility.DEFAULT_CURRENCY_TYPE_NAME + " " + MallGlobal.getMallProviderInstance(this)
				.getRobotimeMall().getShopCarProvider().getGoodsAmount());
		// Shows the hint until a consignee is known; a server default can arrive later through
		// refreshToView.
		showConsignee();
	}

	@Override
	protected void initListeners()
	{
		consigneeView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Passes the current consignee, which is null if none has been chosen, so the
				// address screen can start from it.
				startActivityForResult(IntentFactory.createOrderConfirmShippingAddressActivityIntent(
						OrderComfirmActivity.this, consigneeInfo), REQUEST_CONSIGNEE);
			}
		});

		submitBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				submitOrder();
			}
		});
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		// 取该用户上一个订单的收货人信息作为默认值
		MallGlobal mall = MallGlobal.getMallProviderInstance(this).getRobotimeMall();
		// With no logged-in user no request is made; submitOrder handles that case itself when the
		// user submits.
		if (!mall.isUserLogin())
			return null;
		return mall.getAuthedService().sendObjToServer(DataFromClient.n().setProcessorId(8002)
				.setJobDispatchId(1).setActionId(3).setNewData(mall.getLoginedUserUid()));
	}

	@Override
	protected void refreshToView(Object data)
	{
		// 用户已自己填写过的不被覆盖
		if (data instanceof SOConsigneeInfo && consigneeInfo == null)
		{
			// Reached only for a non-null SOConsigneeInfo, because instanceof is false for null,
			// so a missing default keeps the hint showing.
			consigneeInfo = (SOConsigneeInfo) data;
			showConsignee();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CONSIGNEE)
		{
			// A cancelled or empty result keeps the previous consignee; a successful one replaces
			// it, including a server default.
			if (resultCode == RESULT_OK && data != null)
			{
				consigneeInfo = (SOConsigneeInfo) data.getSerializableExtra("__consignee$info$dto__");
				showConsignee();
			}
		}
		else if (requestCode == REQUEST_PAY)
		{
			// Only the toast depends on the payment result; the steps after it run in both cases.
			WidgetUtils.showToast(this, resultCode == RESULT_OK
					? R.string.common_mall_shop_order_confirm_result_pay_success
					: R.string.common_mall_shop_order_confirm_result_pay_faliure);
			// 订单已生成（未支付的可在“我的订单”中再去支付）
			startActivity(new Intent(this, OrderManageActivity.class));
			// Finishing removes this screen, so Back does not return to a confirmation whose car
			// has already been cleared.
			finish();
		}
	}

	private void showConsignee()
	{
		consigneeView.setText(consigneeInfo == null ? $$(R.string.mall_order_confirm_consignee_hint)
				: getConsigneeText(this, consigneeInfo));
	}

	/**
	 * 收货人信息的显示文本。
	 */
	static String getConsigneeText(Activity activity, SOConsigneeInfo ci)
	{
		// Builds three lines: surname and name joined with no space, two spaces, then the phone;
		// the country name looked up from the stored code, the city, the address, two spaces, then
		// the code field; and finally the mail. For surname X and name Y the first line starts XY.
		// Any null field is printed as the text null by string concatenation.
		return ci.getConsignee_surname() + ci.getConsignee_name() + "  " + ci.getPhone_of_consignee() + "\n"
				+ ObjectFactory.createCountryRenderer(activity).getNameById(ci.getCountry_of_consignee()) + " "
				+ ci.getCity_of_consignee() + " " + ci.getAddr_of_consignee() + "  " + ci.getCode_of_consignee() + "\n"
				+ ci.getMail_of_consignee();
	}

	/**
	 * 商品的显示名称（商品数据中没有时显示其 id）。
	 */
	static String getDeviceName(Activity activity, String deviceId)
	{
		// Looks the id up in the goods provider; the detail and comment screens also call this.
		Device d = MallGlobal.getMallProviderInstance(activity).getRobotimeMall().getGoodsProvider().getDeviceById(deviceId);
		return d != null ? d.getDevice_short_name() : deviceId;
	}

	private void submitOrder()
	{
		final MallGlobal mall = MallGlobal.getMallProviderInstance(this).getRobotimeMall();
		// Checks run in order: login, a non-empty car, then a consignee. The first check that
		// fails returns, and nothing is sent.
		if (!mall.isUserLogin())
		{
			mall.processForUserUnLogin(this);
			return;
		}
		if (mall.getShopCarProvider().size() <= 0)
		{
			WidgetUtils.showToast(this, $$(R.string.mall_order_confirm_no_goods), WidgetUtils.ToastType.WARN);
			return;
		}
		if (consigneeInfo == null)
		{
			WidgetUtils.showToast(this, $$(R.string.mall_order_confirm_no_consignee), WidgetUtils.ToastType.WARN);
			return;
		}

		final SO so = new SO();
		so.setUser_uid(mall.getLoginedUserUid());
		// Following the codes listed on SO, "0" marks the order as dollars.
		so.setOrder_currency("0");
		so.setOrder_total(String.valueOf(mall.getShopCarProvider().getGoodsAmount()));
		// Copied into a new list, so the order has its own list and clearCar after submission does
		// not change it.
		so.setSoDetails(new ArrayList<SODetail>(mall.getShopCarProvider().getGoodsInCar()));
		so.setConsigneeInfo(consigneeInfo);

		new DataLoadingAsyncTask<Object, Integer, DataFromServer>(this, $$(R.string.mall_order_confirm_submitting))
		{
			@Override
			protected DataFromServer doInBackground(Object... params)
			{
				return mall.getAuthedService().sendObjToServer(DataFromClient.n().setProcessorId(8002)
						.setJobDispatchId(1).setActionId(0).setNewData(so));
			}

			@Override
			protected void onPostExecuteImpl(Object result)
			{
				// 服务端返回生成的订单（含订单号、按商品售价算出的金额）
				SO created = (SO) result;
				// The car is emptied here, before payment starts, so it stays empty whether or not
				// the payment succeeds.
				mall.getShopCarProvider().clearCar();
				listAdapter.notifyDataSetChanged();
				// Pays for the order the server returned rather than the local so; the result
				// comes back under REQUEST_PAY.
				startActivityForResult(IntentFactory.createPaymentActivityIntent(OrderComfirmActivity.this
						, created, null, CommonPaymentActivity.PAYPAL_PAYMENT_DEVICE), REQUEST_PAY);
			}
		}.execute();
	}

	/**
	 * Rows show the car's items for display only.
	 */
	private class OrderDetailListAdapter extends AListAdapter2<SODetail>
	{
		public OrderDetailListAdapter(Activity context)
		{
			super(context, R.layout.mall_order_detail_list_item);
		}

		@Override
		protected ArrayList<SODetail> createListData()
		{
			return MallGlobal.getMallProviderInstance(context).getRobotimeMall().getShopCarProvider().getGoodsInCar();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Reuses a recycled row when the list supplies one and inflates a new row only when
			// convertView is null.
			if (convertView == null)
				convertView = layoutInflater.inflate(itemResId, null);
			// Each row's amount is price times quantity from SODetail; for example, price 19.90
			// and quantity 2 show 39.80.
			SODetail item = listData.get(position);

			((TextView) convertView.findViewById(R.id.mall_order_detail_list_item_nameView))
					.setText(getDeviceName(OrderComfirmActivity.this, item.getDevice_id()));
			((TextView) convertView.findViewById(R.id.mall_order_detail_list_item_colorView)).setText(item.getColor_desc());
			((TextView) convertView.findViewById(R.id.mall_order_detail_list_item_quantityView))
					.setText(MessageFormat.format($$(R.string.mall_order_detail_quantity), item.getPurchase_quantity()));
			((TextView) convertView.findViewById(R.id.mall_order_detail_list_item_amountView))
					.setText(Utility.DEFAULT_CURRENCY_TYPE_NAME + " " + item.getPurchase_amount());
			// An order that has not been placed cannot be commented on, so this screen always
			// hides the button in the shared row layout.
			convertView.findViewById(R.id.mall_order_detail_list_item_commentBtn).setVisibility(View.GONE);
			return convertView;
		}
	}
}
