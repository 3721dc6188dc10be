/*
 * Stand-in for the PayPal Android SDK's PayPalConfiguration (billing SDK, can't be had): holds
 * the environment and client id the app passes; the stand-in never uses them to reach anyone.
 */
package com.paypal.android.sdk.payments;

import java.io.Serializable;

/**
 * Serializable here, while the SDK's class is Parcelable.
 */
public class PayPalConfiguration implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** environment that makes no network calls */
	public static final String ENVIRONMENT_NO_NETWORK = "mock";

	private String environment = ENVIRONMENT_NO_NETWORK;
	private String clientId = null;

	public PayPalConfiguration environment(String environment)
	{
		this.environment = environment;
		return this;
	}

	public PayPalConfiguration clientId(String clientId)
	{
		this.clientId = clientId;
		return this;
	}
}
