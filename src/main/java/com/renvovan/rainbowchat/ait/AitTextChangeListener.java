package com.renvovan.rainbowchat.ait;

/**
 * 群聊@功能对输入框文本的修改请求，由群聊界面实现（{@link AitManager} 通过它修改输入框）。
 */
public interface AitTextChangeListener
{
	/**
	 * 在输入框的指定位置插入文本（选择了要@的群成员后）。
	 *
	 * @param content 要插入的文本
	 * @param start 插入位置
	 * @param length 插入文本的长度
	 */
	void onTextAdd(String content, int start, int length);

	/**
	 * 删除输入框中一段@文本的剩余部分（用户删除了@文本中的一个字符后，整段@文本一并删除）。
	 * 实现方删除 [start, start + length - 1) 的文本。
	 *
	 * @param start 这段@文本的起始位置
	 * @param length 这段@文本删除一个字符之前的长度
	 */
	void onTextDelete(int start, int length);
}
