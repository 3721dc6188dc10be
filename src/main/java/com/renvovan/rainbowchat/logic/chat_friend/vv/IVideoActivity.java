package com.renvovan.rainbowchat.logic.chat_friend.vv;

/**
 * 正在进行的视频聊天界面：IM收到对方结束通话或切换模式的指令时，经
 * IMClientManager.getCurrentVideoChattingActivity()通知到它。
 */
public interface IVideoActivity
{
	/** 关闭界面 */
	void finish();

	/**
	 * 显示提示文字。
	 *
	 * @param hintContent 提示内容
	 * @param isPlayEndVoice 是否同时播放结束提示音
	 */
	void showHint(String hintContent, boolean isPlayEndVoice);

	/** 对方切换到了纯音频模式（fromPeer为true表示由对方发起） */
	void switchToVoiceOnly(boolean fromPeer);

	/** 对方切换回了音视频模式（fromPeer为true表示由对方发起） */
	void switchToVoiceAndVideo(boolean fromPeer);
}
