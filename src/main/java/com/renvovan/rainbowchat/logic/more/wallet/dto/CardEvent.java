/*
 * Immutable EventBus message; SubmitBankAsync posts it with true after a successful add.
 */
package com.renvovan.rainbowchat.logic.more.wallet.dto;

/**
 * 添加银行卡的结果（EventBus事件）。
 */
public class CardEvent
{
	private final boolean complete;

	public CardEvent(boolean complete)
	{
		this.complete = complete;
	}

	/**
	 * 银行卡是否已添加成功。
	 */
	public boolean isComplete()
	{
		return complete;
	}
}
