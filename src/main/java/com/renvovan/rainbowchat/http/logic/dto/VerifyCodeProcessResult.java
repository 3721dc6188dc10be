/*
 * Serializable result of a verification-code step: an integer outcome code from the constants
 * below, an optional result value and an optional error message.
 */
package com.renvovan.rainbowchat.http.logic.dto;

import java.io.Serializable;

public class VerifyCodeProcessResult implements Serializable
{
	private static final long serialVersionUID = 1L;
	public static final int RESULT_CODE_OK = 0;
	public static final int RESULT_CODE_PHONE$ILLEGAL = 1;
	public static final int RESULT_CODE_DB$ERROR = 2;
	public static final int RESULT_CODE_DAY$LIMIT$CONTROL = 3;
	public static final int RESULT_CODE_FINGER$NOT$EXIST = 4;
	public static final int RESULT_CODE_FINGER$INVAILD = 5;
	public static final int RESULT_CODE_FINGER$EXPIRE = 6;
	public static final int RESULT_CODE_VCODE$NOT$EXIST = 7;
	public static final int RESULT_CODE_VCODE$INVALID = 8;
	public static final int RESULT_CODE_VCODE$EXPIRE = 9;
	public static final int RESULT_CODE_PHONE$REUSED = 10;
	public static final int RESULT_CODE_PASSWORD$FAILED = 11;
	public static final int RESULT_CODE_OTHERERROR = 12;
	
	/**
	 * Starts as RESULT_CODE_OTHERERROR (12), so a result returned before any setResultCode call
	 * never reads as RESULT_CODE_OK.
	 */
	private int resultCode = RESULT_CODE_OTHERERROR;
	/**
	 * Both strings stay null until set, so readers must handle null.
	 */
	private String resultValue = null;
	private String errMessage = null;
	
	public VerifyCodeProcessResult() {}

	public int getResultCode()
	{
		return resultCode;
	}

	public void setResultCode(int resultCode)
	{
		this.resultCode = resultCode;
	}

	public String getResultValue()
	{
		return resultValue;
	}

	public void setResultValue(String resultValue)
	{
		this.resultValue = resultValue;
	}

	public String getErrMessage()
	{
		return errMessage;
	}

	public void setErrMessage(String errMessage)
	{
		this.errMessage = errMessage;
	}
}
