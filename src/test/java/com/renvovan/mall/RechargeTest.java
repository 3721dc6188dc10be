/*
 * Robolectric test of the mall's recharge flow against the test server's store. The first payment
 * attempt reports unpaid; the test checks for a failure toast, an unchanged score and that the
 * recharge screen stays open. After PaymentActivity.setNextPaymentPaidForTest(true), the same
 * package credits 550 points and the screen closes with RESULT_OK. The history screen then shows
 * that single recharge. The steps must run in this order, since each depends on the store state
 * left by the one before.
 */
package com.renvovan.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.paypal.android.sdk.payments.PaymentActivity;
import com.renvovan.mall.logic.score.RechargeActivity;
import com.renvovan.mall.logic.score.RechargeHistoryActivity;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.more.MoreJobs;
import com.renvovan.rainbowchat.logic.more.OwnProfile;
import com.renvovan.rainbowchat.testing.App;
import com.renvovan.rainbowchat.testing.Ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/** 积分充值（“我 → 商城”首页的“充值”按钮）及充值记录。 */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest
{
	/**
	 * Shuts the app and server down after the test so the next test starts fresh.
	 */
	@After
	public void stop()
	{
		App.stop();
	}

	@Test
	public void unpaidRechargeChangesNothingPaidOneRaisesScoreAndIsInHistory()
	{
		Store.User me = App.account("13900050041", "充值测试");
		MainActivity mall = MoreJobs.open(MoreJobs.startAtMore("13900050041"), "商城", MainActivity.class);
		MoreJobs.tap(mall, "充值");
		RechargeActivity recharge = Ui.follow(mall, RechargeActivity.class);
		ListView options = recharge.findViewById(R.id.mall_recharge_listView);
		// Polls until the adapter lists all three packages before rows are tapped.
		Ui.waitUntil("the score packages", () -> options.getAdapter().getCount() == 3);
		assertTrue(Ui.texts(options).toString(), Ui.texts(options).contains("550 积分"));

		// PayPal 替身答复未支付：提示支付失败，积分不变，留在充值界面
		MoreJobs.tapRow(options, "550 积分");
		// The nested forResult calls follow the activity the recharge screen starts and then the
		// one that activity starts, checking that the second is PaymentActivity.
		OwnProfile.forResult(recharge, pay -> OwnProfile.forResult(pay, paypal -> assertTrue(paypal instanceof PaymentActivity)));
		MoreJobs.awaitToast("支付失败");
		assertFalse(recharge.isFinishing());
		// The score is read straight from the store's user object, so it shows what the server
		// recorded.
		assertEquals(0, me.score);

		// 支付成功（测试自己让下一次支付通过）：服务端入账，充值界面带 RESULT_OK 关闭
		PaymentActivity.setNextPaymentPaidForTest(true);
		MoreJobs.tapRow(options, "550 积分");
		OwnProfile.forResult(recharge, pay -> {
			OwnProfile.forResult(pay, paypal -> {});
			// Waits for the payment screen to finish, so the toast and the recharge screen's
			// result exist before the asserts.
			Ui.waitUntil("the payment submitted", pay::isFinishing);
		});
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(recharge).getResultCode());
		synchronized(App.server().store)
		{
			assertEquals(550, me.score);
		}

		// 充值记录（充值界面标题栏右边的按钮）
		MoreJobs.tap(mall, "充值");
		// A new RechargeActivity, since the first one closed after the paid recharge.
		RechargeActivity again = Ui.follow(mall, RechargeActivity.class);
		again.getCustomeTitleBar().getRightGeneralButton().performClick();
		RechargeHistoryActivity history = Ui.follow(again, RechargeHistoryActivity.class);
		ListView rows = history.findViewById(R.id.rechange_history_list_view);
		Ui.waitUntil("the recharge listed", () -> rows.getAdapter().getCount() == 1);
		// The one row shows both the points (550) and the amount paid (5.00).
		assertTrue(Ui.texts(rows).toString(), Ui.texts(rows).containsAll(java.util.List.of("550", "5.00")));
	}
}
