/*
 * Serializable result holder with a success flag and a return value, built by chaining setters
 * that each return the same object. It starts as failed with a null value, so only an explicit
 * setSuccess(true) marks success.
 */
package com.selsatec.framework.dto;

import java.io.Serializable;

/**
 * 服务端返回给客户端的数据封装对象（HTTP 接口的统一返回结构）。
 */
public class DataFromServer implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** 本次请求是否处理成功 */
	private boolean success = false;
	/** 处理结果：成功时为业务数据（多为 JSON 文本），失败时为错误说明 */
	private Object returnValue = null;

	public static DataFromServer createDefaultFailed()
	{
		return new DataFromServer().setSuccess(false);
	}

	public boolean isSuccess()
	{
		return success;
	}

	public DataFromServer setSuccess(boolean success)
	{
		this.success = success;
		return this;
	}

	public Object getReturnValue()
	{
		return returnValue;
	}

	public DataFromServer setReturnValue(Object returnValue)
	{
		this.returnValue = returnValue;
		return this;
	}

	@Override
	public String toString()
	{
		return "DataFromServer[success=" + success + ", returnValue=" + returnValue + "]";
	}
}
