/*
 * Serializable holder of a recharge record's five text fields, with only getters and setters and
 * no checks.
 */
package com.renvovan.mall.score.dto;

import java.io.Serializable;

/**
 * 积分充值记录（也用作充值档位：充值金额 history_amount 美元可得 history_token 积分）。
 * <p>
 * history_id 由客户端在支付前生成，服务端据此不重复入账。
 */
public class TokenRechangeHistory implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Every field starts null and the setters store values unchanged. Parsing the token count and
	 * amount, and any format of create_time, is left to callers.
	 */
	private String history_id = null;
	private String user_uid = null;
	private String history_token = null;
	private String history_amount = null;
	private String create_time = null;

	public String getHistory_id()
	{
		return history_id;
	}

	public void setHistory_id(String history_id)
	{
		this.history_id = history_id;
	}

	public String getUser_uid()
	{
		return user_uid;
	}

	public void setUser_uid(String user_uid)
	{
		this.user_uid = user_uid;
	}

	public String getHistory_token()
	{
		return history_token;
	}

	public void setHistory_token(String history_token)
	{
		this.history_token = history_token;
	}

	public String getHistory_amount()
	{
		return history_amount;
	}

	public void setHistory_amount(String history_amount)
	{
		this.history_amount = history_amount;
	}

	public String getCreate_time()
	{
		return create_time;
	}

	public void setCreate_time(String create_time)
	{
		this.create_time = create_time;
	}
}
