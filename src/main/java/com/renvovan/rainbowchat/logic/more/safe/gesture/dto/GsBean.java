/*
 * Immutable carrier of one event name, posted through EventBus for gesture-password events.
 */
package com.renvovan.rainbowchat.logic.more.safe.gesture.dto;

/**
 * 手势密码相关的EventBus事件，event 取值见 {@link IEventConstants}。
 */
public class GsBean
{
	private final String event;

	public GsBean(String event)
	{
		this.event = event;
	}

	public String getEvent()
	{
		return event;
	}
}
