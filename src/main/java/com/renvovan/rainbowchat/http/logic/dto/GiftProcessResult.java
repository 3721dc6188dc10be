/*
 * Carries the server's result code and value for a gift or points request.
 */
package com.renvovan.rainbowchat.http.logic.dto;

import java.io.Serializable;

/**
 * 礼品相关请求（送礼、兑换积分）的服务端处理结果。
 * <p>
 * resultCode：0 成功，1 服务端更新数据出错，2 积分不足，3 其它错误；
 * resultValue：结果数据（通常为用户最新积分的文本）。
 */
public class GiftProcessResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Starts at -1, outside the 0 to 3 codes, so an unfilled result never reads as success.
	 */
	private int resultCode = -1;
	private String resultValue = null;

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
}
