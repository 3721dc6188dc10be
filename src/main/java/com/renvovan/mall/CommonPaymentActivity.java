package com.renvovan.mall;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.selsatec.android.widget.BaseActivity;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.framework.dto.DataFromClient;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.mall.logic.score.DBAdapter;
import com.renvovan.mall.score.dto.TokenRechangeHistory;
import com.renvovan.mall.shop.dto.SO;
import com.renvovan.rainbowchat.R;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * 通过 PayPal 支付一个商品订单或一次积分充值的界面（由 {@link IntentFactory#createPaymentActivityIntent} 打开）。
 * <p>
 * 支付完成后把支付结果提交到服务端（订单：8002/1/1；充值记录：8001/1/0），提交不成功时保存到本地数据库
 * （{@link DBAdapter}），由商城首页的定时任务重新提交。支付完成时本界面返回 RESULT_OK，
 * 未支付（取消或失败）时返回 RESULT_CANCELED。
 */
public class CommonPaymentActivity extends BaseActivity
{
	private static final String TAG = CommonPaymentActivity.class.getSimpleName();

	/** 支付类型：用 PayPal 支付商品订单 */
	public static final String PAYPAL_PAYMENT_DEVICE = "paypal_payment_device";
	/** 支付类型：用 PayPal 充值积分 */
	public static final String PAYPAL_PAYMENT_TOKEN = "paypal_payment_token";

	private static final int REQUEST_PAYPAL_PAYMENT = 1;

	private SO so = null;
	private TokenRechangeHistory history = null;
	private String paymentType = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall_common_payment);

		ArrayList datas = IntentFactory.parsePaymentActivityIntent(getIntent());
		so = (SO) datas.get(0);
		history = (TokenRechangeHistory) datas.get(1);
		paymentType = (String) datas.get(2);

		String amount;
		String currency;
		String desc;
		if (PAYPAL_PAYMENT_TOKEN.equals(paymentType))
		{
			amount = history.getHistory_amount();
			currency = Utility.DEFAULT_CURRENCY_TYPE_NAME;
			desc = MessageFormat.format($$(R.string.mall_payment_desc_recharge), history.getHistory_token());
		}
		else
		{
			amount = so.getOrder_total();
			currency = String.valueOf(ObjectFactory.createCurrencyTypeRenderer().getNameById(so.getOrder_currency()));
			desc = MessageFormat.format($$(R.string.mall_payment_desc_order), so.getOrder_id());
		}
		((TextView) findViewById(R.id.mall_common_payment_infoView)).setText(desc + "  " + currency + " " + amount);

		// 界面重建（如旋转屏幕）时 PayPal 支付界面已经打开，不再重复打开
		if (savedInstanceState == null)
		{
			Intent it = new Intent(this, PaymentActivity.class);
			it.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, PayPalConfig.getConfiguration());
			it.putExtra(PaymentActivity.EXTRA_PAYMENT
					, new PayPalPayment(new BigDecimal(amount), currency, desc, PayPalPayment.PAYMENT_INTENT_SALE));
			startActivityForResult(it, REQUEST_PAYPAL_PAYMENT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_PAYPAL_PAYMENT)
			return;

		PaymentConfirmation confirm = (resultCode == RESULT_OK && data != null)
				? (PaymentConfirmation) data.getSerializableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION) : null;
		if (confirm != null)
		{
			new SubmitPaidAsyncTask().execute();
		}
		else
		{
			Log.i(TAG, "PayPal 未支付，resultCode=" + resultCode);
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * 把已支付的订单或充值记录提交到服务端，不成功时保存到本地待重新提交。
	 */
	private class SubmitPaidAsyncTask extends DataLoadingAsyncTask<Object, Integer, Boolean>
	{
		public SubmitPaidAsyncTask()
		{
			super(CommonPaymentActivity.this, $$(R.string.mall_payment_submitting));
		}

		@Override
		protected Boolean doInBackground(Object... params)
		{
			Object paid = PAYPAL_PAYMENT_TOKEN.equals(paymentType) ? history : so;
			DataFromClient dfc = PAYPAL_PAYMENT_TOKEN.equals(paymentType)
					? DataFromClient.n().setProcessorId(8001).setJobDispatchId(1).setActionId(0).setNewData(history)
					: DataFromClient.n().setProcessorId(8002).setJobDispatchId(1).setActionId(1).setNewData(so);
			DataFromServer dfs = MallGlobal.getMallProviderInstance(CommonPaymentActivity.this).getRobotimeMall()
					.getAuthedService().sendObjToServer(dfc);
			boolean submitted = (dfs != null && dfs.isSuccess());
			if (!submitted)
			{
				Log.w(TAG, "支付结果提交失败，保存到本地待重新提交：" + (dfs == null ? null : dfs.getReturnValue()));
				DBAdapter db = new DBAdapter(getApplication());
				db.open();
				try
				{
					db.insert(PAYPAL_PAYMENT_TOKEN.equals(paymentType) ? history.getHistory_id() : so.getOrder_id()
							, JSON.toJSONString(paid), paid.getClass().getCanonicalName());
				}
				finally
				{
					db.close();
				}
			}
			return submitted;
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			// 支付已完成（提交失败的也已保存待重新提交）
			setResult(RESULT_OK);
			finish();
		}
	}
}
