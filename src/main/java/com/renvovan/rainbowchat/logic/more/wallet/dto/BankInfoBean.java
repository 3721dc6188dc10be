/*
 * Pairs a card number with a bank name found once, in the constructor, by matching the number's
 * start against the BINS table; getBankName returns that stored result.
 */
package com.renvovan.rainbowchat.logic.more.wallet.dto;

/**
 * 根据银行卡号的发卡行识别码（卡号前6位，BIN）识别所属银行。
 */
public class BankInfoBean
{
	/** 常见借记卡BIN与银行名称的对应表 */
	private final static String[][] BINS = {
			{"621661", "中国银行"}, {"621663", "中国银行"}, {"621785", "中国银行"}, {"456351", "中国银行"}, {"601382", "中国银行"},
			{"621700", "建设银行"}, {"622700", "建设银行"}, {"436742", "建设银行"}, {"622280", "建设银行"},
			{"622202", "工商银行"}, {"622208", "工商银行"}, {"621226", "工商银行"}, {"621225", "工商银行"}, {"622203", "工商银行"},
			{"622848", "农业银行"}, {"622845", "农业银行"}, {"622823", "农业银行"},
			{"622588", "招商银行"}, {"622575", "招商银行"}, {"621483", "招商银行"}, {"410062", "招商银行"},
			{"621098", "邮政储蓄银行"}, {"622188", "邮政储蓄银行"}, {"621799", "邮政储蓄银行"},
			{"622521", "浦发银行"}, {"622522", "浦发银行"}, {"621791", "浦发银行"},
			{"622568", "广发银行"}, {"621462", "广发银行"}, {"622558", "广发银行"},
			{"622630", "华夏银行"}, {"622631", "华夏银行"}, {"622632", "华夏银行"},
	};

	private final String cardNum;
	private final String bankName;

	public BankInfoBean(String cardNum)
	{
		this.cardNum = cardNum;
		this.bankName = findBankName(cardNum);
	}

	private static String findBankName(String cardNum)
	{
		if(cardNum != null)
		{
			// Entries are tried in table order and the first prefix the number starts with wins,
			// e.g. a number beginning 622202 gives 工商银行. The test is on raw text, so a number with
			// grouping spaces such as "6222 02..." matches nothing.
			for(String[] bin : BINS)
			{
				if(cardNum.startsWith(bin[0]))
					return bin[1];
			}
		}
		// 未能识别时返回空文本，由用户自行填写
		return "";
	}

	public String getCardNum()
	{
		return cardNum;
	}

	/**
	 * 所属银行名称，未能识别时为空文本。
	 */
	public String getBankName()
	{
		return bankName;
	}
}
