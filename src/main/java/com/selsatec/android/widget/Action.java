package com.selsatec.android.widget;

/**
 * 一个可执行的动作（如用户确认后要做的事）。
 */
public interface Action
{
	/**
	 * 执行动作。
	 *
	 * @param data 执行时传入的数据，可为 null
	 */
	void actionPerformed(Object data);
}
