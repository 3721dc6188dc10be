/*
 * Stand-in for the PayPal Android SDK's PayPalPayment (billing SDK, can't be had): the amount,
 * currency and description of one payment, handed to PaymentActivity.
 */
package com.paypal.android.sdk.payments;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Serializable here, while the SDK's class is Parcelable.
 */
public class PayPalPayment implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** pay at once */
	public static final String PAYMENT_INTENT_SALE = "sale";

	private final BigDecimal amount;
	private final String currencyCode;
	private final String shortDescription;
	private final String paymentIntent;

	public PayPalPayment(BigDecimal amount, String currencyCode, String shortDescription, String paymentIntent)
	{
		this.amount = amount;
		this.currencyCode = currencyCode;
		this.shortDescription = shortDescription;
		this.paymentIntent = paymentIntent;
	}
}
