/*
 * Tests the wallet screens reached from "我": adding bank cards with card-number checking and bank
 * detection, listing saved cards on reopen, bill tabs, and the withdrawal screen. Bills are seeded
 * through the real HttpRestHelper calls before login: a 300-cent packet from the friend that the
 * user opens, and a 100-cent packet the user sends back. Amounts are sent to the server as cents
 * strings and shown in yuan, so "300" becomes "+3.00元". Store data is read under its lock because
 * the stub server writes it.
 */
package com.renvovan.rainbowchat.logic.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.google.gson.Gson;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.RedPacketBean;
import com.renvovan.rainbowchat.logic.more.wallet.AddCardsActivity;
import com.renvovan.rainbowchat.logic.more.wallet.BillRecordsActivity;
import com.renvovan.rainbowchat.logic.more.wallet.CardsActivity;
import com.renvovan.rainbowchat.logic.more.wallet.CashWithdrawalActivity;
import com.renvovan.rainbowchat.testing.App;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.testing.Ui;
import com.welrilix.baselib.bean.ResultBean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubserver.Store;

/** 钱包：在“我”页签中添加银行卡并在卡列表中看到它（再打开时列出已保存的卡），按页签查看账单，进入提现。 */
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
		Store.User me = App.account("13900050001", "钱包测试"), f = App.account("13900070001", "钱包友");
		// 钱包里已有往来：好友发给我3元红包、我已领取，我又给他发了1元红包
		App.server().store.makeFriends(me.uid, f.uid);
		// The friend needs a balance of 1000 to pay for the 300 packet.
		f.balance = 1000;
		RedPacketBean open = new RedPacketBean();
		open.setRedpack_id(packet(f, me, "300"));
		open.setUser_uid(me.uid);
		HttpRestHelper.submitGetRedPacketToServer(open);
		packet(me, f, "100");
		MoreActivity more = MoreJobs.startAtMore("13900050001");

		CardsActivity cards = MoreJobs.open(more, "我的银行卡", CardsActivity.class);
		MoreJobs.tap(cards, "＋ 添加银行卡");
		AddCardsActivity add = Ui.follow(cards, AddCardsActivity.class);
		// 卡号未通过校验时不能提交；输入有效卡号后自动识别出所属银行
		Ui.type(add, R.id.ed_card, "6222021234567890127");
		assertFalse(add.findViewById(R.id.submit_card).isEnabled());
		Ui.type(add, R.id.ed_name, "张三");
		// With the last digit 8 the number passes, the bank name is filled in and submit is
		// enabled.
		Ui.type(add, R.id.ed_card, "6222021234567890128");
		assertEquals("工商银行", Ui.texts(add.findViewById(R.id.ed_card_name)).get(0));
		assertTrue(add.findViewById(R.id.submit_card).isEnabled());
		// 改错最后一位，卡号又不通过校验：又不能提交；改回后才可以
		Ui.type(add, R.id.ed_card, "6222021234567890129");
		assertFalse(add.findViewById(R.id.submit_card).isEnabled());
		Ui.type(add, R.id.ed_card, "6222021234567890128");
		add.findViewById(R.id.submit_card).performClick();

		Ui.waitUntil("the card to be added", () -> add.findViewById(R.id.addComplete).isShown());
		synchronized(App.server().store)
		{
			// The server stores the full number and the holder as typed.
			assertEquals("6222021234567890128", me.bankCards.get(0).cardNo);
			assertEquals("张三", me.bankCards.get(0).holder);
		}
		List<String> listed = Ui.texts(cards.findViewById(R.id.recycleview));
		// The list masks all but the last four digits, 0128.
		assertTrue(listed.toString(), listed.contains("工商银行") && listed.contains("****  ****  ****  0128"));

		// 再添加一张卡；离开卡列表后再打开，已保存的两张卡都列出，各带所属银行
		MoreJobs.tap(cards, "＋ 添加银行卡");
		AddCardsActivity add2 = Ui.follow(cards, AddCardsActivity.class);
		Ui.type(add2, R.id.ed_name, "王五");
		Ui.type(add2, R.id.ed_card, "6217001234567890122");
		add2.findViewById(R.id.submit_card).performClick();
		Ui.waitUntil("the second card to be added", () -> add2.findViewById(R.id.addComplete).isShown());
		// Finishing the list and opening it again makes the screen list the cards the server
		// saved.
		cards.finish();
		CardsActivity reopened = MoreJobs.open(more, "我的银行卡", CardsActivity.class);
		// Both cards in order of adding, each as bank, card type and masked number.
		List<String> saved = Arrays.asList("工商银行", "储蓄卡", "****  ****  ****  0128", "建设银行", "储蓄卡", "****  ****  ****  0122");
		Ui.waitUntil("the saved cards", () -> saved.equals(Ui.texts(reopened.findViewById(R.id.recycleview))));

		// 账单：打开即是“余额”页签的往来（新的在前），“银行卡”页签没有，“全部”页签又都有
		BillRecordsActivity bills = MoreJobs.open(more, "账单", BillRecordsActivity.class);
		List<String> both = Arrays.asList("发红包给钱包友", "-1.00元", "领取钱包友的红包", "+3.00元");
		Ui.waitUntil("the balance bills", () -> Ui.texts(bills.findViewById(R.id.recycleview)).containsAll(both));
		List<String> rows = Ui.texts(bills.findViewById(R.id.recycleview));
		// Newest first: the packet sent last comes before the one received earlier.
		assertTrue(rows.toString() + " ", rows.indexOf("发红包给钱包友") < rows.indexOf("领取钱包友的红包"));
		tab(bills, "银行卡");
		// Neither red packet bill may show in the bank-card tab.
		Ui.waitUntil("no bank card bills", () -> Collections.disjoint(both, Ui.texts(bills.findViewById(R.id.recycleview))));
		tab(bills, "全部");
		Ui.waitUntil("all bills", () -> Ui.texts(bills.findViewById(R.id.recycleview)).containsAll(both));

		CashWithdrawalActivity cash = MoreJobs.open(more, "提现", CashWithdrawalActivity.class);
		assertTrue(Ui.texts(cash).toString(), Ui.texts(cash).contains("提现功能暂未开放"));
	}

	/** Taps a tab of a TabLayout (its tab view takes the click, not the label). */
	private static void tab(Activity a, String text)
	{
		((View)Ui.withText(a.getWindow().getDecorView(), text).getParent()).performClick();
		// Lets the tab switch and its reload start before the caller checks the list.
		Ui.settle(0);
	}

	/** A red packet the server takes from one's balance for a friend (as his client sends it); its id. */
	private static String packet(Store.User from, Store.User to, String cents)
	{
		// Built as the sender's client would; the number of packets is "1", so the whole amount
		// goes to the one friend.
		RedPacketBean b = new RedPacketBean();
		b.setUser_uid(from.uid);
		b.setMis_user_uid(to.uid);
		b.setChat_type(1);
		b.setType("0");
		b.setNumber("1");
		b.setAmount(cents);
		// The return value is JSON of a ResultBean whose result value is the packet id, which the
		// caller uses to open the packet.
		return new Gson().fromJson(HttpRestHelper.submitSendRedPacketToServer(b).getReturnValue().toString(), ResultBean.class).getResultValue();
	}
}
