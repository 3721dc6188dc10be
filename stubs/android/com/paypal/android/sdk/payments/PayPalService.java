/*
 * Stand-in for the PayPal Android SDK's PayPalService (billing SDK, can't be had). It does no
 * work and talks to no one: payments go through PaymentActivity, which answers "not paid".
 */
package com.paypal.android.sdk.payments;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PayPalService extends Service
{
	/** Intent extra: the PayPalConfiguration the service runs with */
	public static final String EXTRA_PAYPAL_CONFIGURATION = "com.paypal.android.sdk.paypalConfiguration";

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
