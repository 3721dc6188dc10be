package com.renvovan.rainbowchat.logic.chat_friend.vv;

/**
 * 聊天界面上的实时语音对讲组件（录音线程在后台收发语音）。
 */
public interface IRealTimeVoiceWrapper
{
	/** 是否正在实时语音聊天中 */
	boolean isTalking();

	/**
	 * 启动实时语音（通知录音线程后台启动）。
	 *
	 * @param requestByMe 是否由本方发起（接听对方的邀请时为false）
	 * @param friendUid 对方的uid
	 * @param extra 附加参数（接听对方邀请时为-1）
	 */
	void start(boolean requestByMe, String friendUid, int extra);

	/**
	 * 立即停止，不向对方确认。
	 *
	 * @param sendEndMessage 是否向对方发送结束指令（聊天未建立成功时为false）
	 */
	void stopNoConfirm(boolean sendEndMessage);
}
