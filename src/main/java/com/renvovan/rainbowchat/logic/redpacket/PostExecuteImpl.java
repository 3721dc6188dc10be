package com.renvovan.rainbowchat.logic.redpacket;

/**
 * The result is an untyped Object; implementers must cast it themselves.
 */
public interface PostExecuteImpl
{
	/**
	 * 异步任务执行完成后的回调处理。
	 *
	 * @param excuteResultObject 执行结果
	 */
	void onPostExecuteImpl(Object excuteResultObject);
}
