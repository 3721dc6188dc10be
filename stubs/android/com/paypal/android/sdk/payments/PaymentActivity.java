/*
 * Stand-in for the PayPal Android SDK's PaymentActivity (billing SDK, can't be had). It takes no
 * payment: it finishes at once with RESULT_CANCELED, so the payment is "not paid". Only a test's
 * own call to setNextPaymentPaidForTest(true) makes the next payment finish with RESULT_OK and a
 * PaymentConfirmation (nothing in the app calls it).
 */
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity
{
	/** Intent extra: the PayPalPayment to pay */
	public static final String EXTRA_PAYMENT = "com.paypal.android.sdk.payments.PaymentActivity.EXTRA_PAYMENT";
	/** result extra: the PaymentConfirmation of a payment that went through */
	public static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.paymentConfirmation";

	private static volatile boolean nextPaymentPaid = false;

	/** For tests only: whether the next payment goes through (it is reset once used). */
	public static void setNextPaymentPaidForTest(boolean paid)
	{
		nextPaymentPaid = paid;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Read as Serializable, as this stub's PayPalPayment is; the SDK's payment is Parcelable.
		PayPalPayment payment = (PayPalPayment) getIntent().getSerializableExtra(EXTRA_PAYMENT);
		if (nextPaymentPaid && payment != null)
		{
			nextPaymentPaid = false;
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT_CONFIRMATION, new PaymentConfirmation()));
		}
		else
		{
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
