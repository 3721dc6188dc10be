package com.renvovan.mall;

import android.content.Context;
import android.content.Intent;

import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalService;

/**
 * 商城使用 PayPal 支付的配置。
 */
public class PayPalConfig
{
	/** PayPal 的运行环境：不联网的模拟环境 */
	private static final String CONFIG_ENVIRONMENT = PayPalConfiguration.ENVIRONMENT_NO_NETWORK;
	/** 在 PayPal 申请的应用 client id（模拟环境下不需要） */
	private static final String CONFIG_CLIENT_ID = "";

	/**
	 * PayPal 支付的配置。
	 */
	public static PayPalConfiguration getConfiguration()
	{
		return new PayPalConfiguration().environment(CONFIG_ENVIRONMENT).clientId(CONFIG_CLIENT_ID);
	}

	/**
	 * 启动 PayPal 服务的 Intent（支付前启动，界面销毁时停止）。
	 */
	public static Intent getPayPalServiceIntent(Context context)
	{
		Intent it = new Intent(context, PayPalService.class);
		it.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, getConfiguration());
		return it;
	}
}
