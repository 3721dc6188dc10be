package com.renvovan.mall.logic.score;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.widget.AListAdapter2;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.framework.dto.DataFromClient;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.mall.CommonPaymentActivity;
import com.renvovan.mall.IntentFactory;
import com.renvovan.mall.MallGlobal;
import com.renvovan.mall.Utility;
import com.renvovan.mall.score.dto.TokenRechangeHistory;
import com.renvovan.rainbowchat.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.UUID;

/**
 * 积分充值界面：列出服务端提供的充值档位（8001/1/1），选一档后通过 PayPal 支付；
 * 支付完成时本界面返回 RESULT_OK。标题栏右侧按钮进入充值记录。
 */
public class RechargeActivity extends DataLoadableActivity
{
	/**
	 * Request code for the payment screen. onActivityResult ignores results that carry any other
	 * code.
	 */
	private static final int REQUEST_PAY = 1;

	private ListView optionsListView = null;
	private OptionListAdapter optionListAdapter = null;

	@Override
	protected void initViews()
	{
		this.customeTitleBarResId = R.id.mall_recharge_titleBar;
		setContentView(R.layout.mall_recharge);
		setTitle(R.string.mall_recharge_title);

		Button historyBtn = getCustomeTitleBar().getRightGeneralButton();
		historyBtn.setText(R.string.mall_recharge_history_btn);
		historyBtn.setVisibility(View.VISIBLE);

		optionsListView = (ListView) findViewById(R.id.mall_recharge_listView);
		optionListAdapter = new OptionListAdapter(this);
		optionsListView.setAdapter(optionListAdapter);
	}

	@Override
	protected void initListeners()
	{
		getCustomeTitleBar().getRightGeneralButton().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(RechargeActivity.this, RechargeHistoryActivity.class));
			}
		});

		optionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The tapped option only supplies the token count and amount. pay() builds a new
				// record from it.
				pay(optionListAdapter.getItem(position));
			}
		});
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		// This uses the service that needs no login, so the options load for guests too. Login is
		// checked only when paying.
		return MallGlobal.getMallProviderInstance(this).getRobotimeMall().getNoNeedAuthedService().sendObjToServer(
				DataFromClient.n().setProcessorId(8001).setJobDispatchId(1).setActionId(1));
	}

	@Override
	protected void refreshToView(Object data)
	{
		// For this request the server is expected to return a list of TokenRechangeHistory.
		// getView reads its items directly.
		optionListAdapter.setListData((ArrayList<TokenRechangeHistory>) data);
		optionListAdapter.notifyDataSetChanged();
	}

	/**
	 * 按所选档位生成一条充值记录并去支付。
	 */
	private void pay(TokenRechangeHistory option)
	{
		MallGlobal mall = MallGlobal.getMallProviderInstance(this).getRobotimeMall();
		// A user who is not logged in is handed to the login handling, and no payment starts.
		if (!mall.isUserLogin())
		{
			mall.processForUserUnLogin(this);
			return;
		}
		// Each tap builds a separate record with its own id, so paying twice is two recharges.
		TokenRechangeHistory history = new TokenRechangeHistory();
		// 服务端据此 id 不重复入账（本地保存后重新提交时也用它）
		history.setHistory_id(UUID.randomUUID().toString());
		history.setUser_uid(mall.getLoginedUserUid());
		history.setHistory_token(option.getHistory_token());
		history.setHistory_amount(option.getHistory_amount());

		// The order argument is null because this is a token recharge, which PAYPAL_PAYMENT_TOKEN
		// tells the payment screen.
		startActivityForResult(IntentFactory.createPaymentActivityIntent(this, null, history
				, CommonPaymentActivity.PAYPAL_PAYMENT_TOKEN), REQUEST_PAY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_PAY)
			return;
		// On success the caller gets RESULT_OK and this screen closes. On failure it stays open so
		// another option can be tried.
		if (resultCode == RESULT_OK)
		{
			WidgetUtils.showToast(this, $$(R.string.common_mall_shop_order_confirm_result_pay_success), WidgetUtils.ToastType.OK);
			setResult(RESULT_OK);
			finish();
		}
		else
		{
			WidgetUtils.showToast(this, $$(R.string.common_mall_shop_order_confirm_result_pay_faliure), WidgetUtils.ToastType.WARN);
		}
	}

	/** 充值档位列表 */
	private class OptionListAdapter extends AListAdapter2<TokenRechangeHistory>
	{
		public OptionListAdapter(Activity context)
		{
			super(context, R.layout.mall_recharge_option_item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
				convertView = layoutInflater.inflate(itemResId, null);
			TokenRechangeHistory option = listData.get(position);
			((TextView) convertView.findViewById(R.id.mall_recharge_option_item_tokenView))
					.setText(MessageFormat.format($$(R.string.mall_recharge_option_token), option.getHistory_token()));
			((TextView) convertView.findViewById(R.id.mall_recharge_option_item_amountView))
					.setText(Utility.DEFAULT_CURRENCY_TYPE_NAME + " " + option.getHistory_amount());
			return convertView;
		}
	}
}
