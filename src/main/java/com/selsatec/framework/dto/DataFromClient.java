package com.selsatec.framework.dto;

import java.io.Serializable;

/**
 * 客户端提交给服务端的数据封装对象：由处理器id、作业调度id和动作id决定服务端的处理逻辑，
 * newData 为本次提交的业务数据。
 */
public class DataFromClient implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int processorId = -1;
	private int jobDispatchId = -1;
	private int actionId = -1;
	private Object newData = null;

	public static DataFromClient n()
	{
		return new DataFromClient();
	}

	public int getProcessorId()
	{
		return processorId;
	}

	public DataFromClient setProcessorId(int processorId)
	{
		this.processorId = processorId;
		return this;
	}

	public int getJobDispatchId()
	{
		return jobDispatchId;
	}

	public DataFromClient setJobDispatchId(int jobDispatchId)
	{
		this.jobDispatchId = jobDispatchId;
		return this;
	}

	public int getActionId()
	{
		return actionId;
	}

	public DataFromClient setActionId(int actionId)
	{
		this.actionId = actionId;
		return this;
	}

	public Object getNewData()
	{
		return newData;
	}

	public DataFromClient setNewData(Object newData)
	{
		this.newData = newData;
		return this;
	}

	@Override
	public String toString()
	{
		return "DataFromClient[processorId=" + processorId + ", jobDispatchId=" + jobDispatchId
				+ ", actionId=" + actionId + ", newData=" + newData + "]";
	}
}
