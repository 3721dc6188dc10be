/*
 * Stand-in for the PayPal Android SDK's PaymentConfirmation (billing SDK, can't be had): put in
 * PaymentActivity's result only when a payment went through, which in this stand-in happens only
 * after a test's own PaymentActivity.setNextPaymentPaidForTest(true).
 */
package com.paypal.android.sdk.payments;

import java.io.Serializable;

/**
 * The SDK's is Parcelable.
 */
public class PaymentConfirmation implements Serializable
{
	private static final long serialVersionUID = 1L;

	PaymentConfirmation()
	{
	}
}
