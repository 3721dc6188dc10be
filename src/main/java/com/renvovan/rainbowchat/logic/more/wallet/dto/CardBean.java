/*
 * Immutable value holding card number, card type and bank name as given to the constructor;
 * SubmitBankAsync posts one on EventBus after a card is added.
 */
package com.renvovan.rainbowchat.logic.more.wallet.dto;

/**
 * 一张银行卡（卡号、卡类型、所属银行名称）。添加成功的卡也以此对象作为EventBus事件通知卡列表界面。
 */
public class CardBean
{
	private final String card_Num;
	private final String card_Type;
	private final String card_name;

	public CardBean(String cardNum, String cardType, String cardName)
	{
		this.card_Num = cardNum;
		this.card_Type = cardType;
		this.card_name = cardName;
	}

	public String getCard_Num()
	{
		return card_Num;
	}
	public String getCard_Type()
	{
		return card_Type;
	}
	public String getCard_name()
	{
		return card_name;
	}
}
