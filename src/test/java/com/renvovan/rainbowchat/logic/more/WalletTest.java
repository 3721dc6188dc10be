package com.renvovan.rainbowchat.logic.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.more.wallet.AddCardsActivity;
import com.renvovan.rainbowchat.logic.more.wallet.BillRecordsActivity;
import com.renvovan.rainbowchat.logic.more.wallet.CardsActivity;
import com.renvovan.rainbowchat.logic.more.wallet.CashWithdrawalActivity;
import com.renvovan.rainbowchat.testing.App;
import com.renvovan.rainbowchat.testing.Ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubserver.Store;

/** 钱包：在“我”页签中添加银行卡并在卡列表中看到它，按页签查看账单，进入提现。 */
@RunWith(RobolectricTestRunner.class)
public class WalletTest
{
	@After
	public void stop()
	{
		App.stop();
	}

	@Test
	public void addCardThenSeeItListedBillsByTabAndWithdrawal()
	{
		Store.User me = App.account("13900050001", "钱包测试");
		MoreActivity more = MoreJobs.startAtMore("13900050001");

		CardsActivity cards = MoreJobs.open(more, "我的银行卡", CardsActivity.class);
		MoreJobs.tap(cards, "＋ 添加银行卡");
		AddCardsActivity add = Ui.follow(cards, AddCardsActivity.class);
		// 卡号未通过校验时不能提交；输入有效卡号后自动识别出所属银行
		Ui.type(add, R.id.ed_card, "6222021234567890127");
		assertFalse(add.findViewById(R.id.submit_card).isEnabled());
		Ui.type(add, R.id.ed_name, "张三");
		Ui.type(add, R.id.ed_card, "6222021234567890128");
		assertEquals("工商银行", Ui.texts(add.findViewById(R.id.ed_card_name)).get(0));
		add.findViewById(R.id.submit_card).performClick();

		Ui.waitUntil("the card to be added", () -> add.findViewById(R.id.addComplete).isShown());
		synchronized(App.server().store)
		{
			assertEquals("6222021234567890128", me.bankCards.get(0).cardNo);
			assertEquals("张三", me.bankCards.get(0).holder);
		}
		List<String> listed = Ui.texts(cards.findViewById(R.id.recycleview));
		assertTrue(listed.toString(), listed.contains("工商银行") && listed.contains("****  ****  ****  0128"));

		// 账单：三个页签，逐个查看（服务端按页签序号过滤）
		BillRecordsActivity bills = MoreJobs.open(more, "账单", BillRecordsActivity.class);
		for(String tab : new String[]{"银行卡", "全部", "余额"})
		{
			MoreJobs.tap(bills, tab);
			Ui.settle(300);
		}
		assertFalse(bills.isFinishing());

		CashWithdrawalActivity cash = MoreJobs.open(more, "提现", CashWithdrawalActivity.class);
		assertTrue(Ui.texts(cash).toString(), Ui.texts(cash).contains("提现功能暂未开放"));
	}
}
