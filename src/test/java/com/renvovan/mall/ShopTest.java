/*
 * Robolectric tests that run a buyer through the mall screens, using UI helpers against a stub
 * server. Each test registers its own buyer phone and opens the mall home through mall(phone),
 * which stores that screen so stop() can cancel its timer before App.stop tears the app down.
 * goods() opens a product's detail portal once, keeps it in a one-element array and switches tabs
 * on it, so later steps reach the web and review tabs without tapping the list again. The second
 * test also changes an order's status directly in the stub store to reach the review step.
 */
package com.renvovan.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;

import com.paypal.android.sdk.payments.PaymentActivity;
import com.renvovan.mall.logic.shop.GoodDetailActivity;
import com.renvovan.mall.logic.shop.GoodDetailDetailWebActivity;
import com.renvovan.mall.logic.shop.GoodDetailEvaluateActivity;
import com.renvovan.mall.logic.shop.GoodDetailPicShowerActivity;
import com.renvovan.mall.logic.shop.GoodDetailPortalActivity;
import com.renvovan.mall.logic.shop.OrderComfirmActivity;
import com.renvovan.mall.logic.shop.OrderConfirmCommentActivity;
import com.renvovan.mall.logic.shop.OrderConfirmDetailActivity;
import com.renvovan.mall.logic.shop.OrderConfirmShippingAddressActivity;
import com.renvovan.mall.logic.shop.OrderManageActivity;
import com.renvovan.mall.logic.shop.ShopCarActivity;
import com.renvovan.mall.shop.dto.SO;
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

import java.util.List;

import stubserver.MallProcessor;
import stubserver.Store;

/** 商城（“我 → 商城”）：浏览商品和商品详情；购物车、收货人、下单、支付（未支付）、我的订单、评价。 */
@RunWith(RobolectricTestRunner.class)
public class ShopTest
{
	/**
	 * Holds the last mall home opened so stop() can cancel its timer; it stays null if a test
	 * never opens the mall.
	 */
	private MainActivity mall;

	@After
	public void stop()
	{
		// the mall home's resubmit timer ends with the screen (onDestroy), as it would with the process
		if(mall != null)
			MoreJobs.<java.util.Timer>field(mall, "resubmitTimer").cancel();
		App.stop();
	}

	private MainActivity mall(String phone)
	{
		// Registers the phone as a buyer account, then goes from the More screen through its 商城
		// row to the mall home.
		App.account(phone, "买家");
		mall = MoreJobs.open(MoreJobs.startAtMore(phone), "商城", MainActivity.class);
		return mall;
	}

	/** Taps a goods row of the mall home and shows the tab index of its detail screen. */
	private static Activity goods(MainActivity mall, String name, GoodDetailPortalActivity[] portal, int tab)
	{
		// The array works as a cache: only the first call taps the row named name, and later calls
		// pass null because the name is ignored once the portal exists. Tab 0 is basic info, 1 is
		// the description web page and 2 is the reviews.
		if(portal[0] == null)
		{
			MoreJobs.tapRow((ListView)mall.findViewById(R.id.common_mall_main_layout_entrance_device_devicesGridView), name);
			portal[0] = Ui.follow(mall, GoodDetailPortalActivity.class);
		}
		return Ui.tab(portal[0], tab);
	}

	@Test
	public void browseGoodsAndTheirColoursPicturesDescriptionAndReviews()
	{
		MainActivity mall = mall("13900050031");
		ListView list = mall.findViewById(R.id.common_mall_main_layout_entrance_device_devicesGridView);
		// The list fills asynchronously from the stub server, which holds three goods.
		Ui.waitUntil("the goods listed", () -> list.getAdapter().getCount() == 3);
		List<String> shown = Ui.texts(list);
		assertTrue(shown.toString(), shown.contains("智能手表") && shown.contains("99.00") && shown.contains("运动手环"));

		// 商品详情：名称、价格、参考价、销售和基本信息；颜色（默认第一种）及其图片
		GoodDetailPortalActivity[] portal = new GoodDetailPortalActivity[1];
		GoodDetailActivity basic = (GoodDetailActivity)goods(mall, "智能手表", portal, 0);
		shown = Ui.texts(basic);
		assertTrue(shown.toString(), shown.containsAll(List.of("智能手表", "99.00", "USD129.00", "· 全场包邮", "· 续航：7 天")));
		GridView colours = basic.findViewById(R.id.common_mall_shop_layout_good_detail_goodColorsGV);
		Ui.waitUntil("the colours", () -> colours.getAdapter().getCount() == 2);
		// 滚动或刷新时网格把别的位置的视图交回复用：复用的视图显示并带着本位置的颜色
		View recycled = colours.getAdapter().getView(1, colours.getAdapter().getView(0, null, colours), colours);
		assertEquals(List.of("珍珠白"), Ui.texts(recycled));
		// Selecting the second colour swaps the gallery to that colour's pictures, so its first
		// picture path is checked.
		MoreJobs.tapRow(colours, "珍珠白");
		Gallery pics = basic.findViewById(R.id.common_mall_shop_layout_good_detail_goodPicsGalery);
		assertEquals("1001_2_a.png", ((com.renvovan.mall.shop.dto.Pic)pics.getAdapter().getItem(0)).getPic_path());
		pics.performItemClick(pics.getAdapter().getView(0, null, pics), 0, 0);
		GoodDetailPicShowerActivity shower = Ui.follow(basic, GoodDetailPicShowerActivity.class);
		// The picture viewer receives the selected colour's pictures, two here, through the
		// PicOfColor extra.
		assertEquals(2, ((List<?>)shower.getIntent().getSerializableExtra("PicOfColor")).size());

		// 详细介绍页签打开商品的介绍网页；评价页签列出评价（还没有）
		GoodDetailDetailWebActivity web = (GoodDetailDetailWebActivity)goods(mall, null, portal, 1);
		String url = shadowOf((WebView)web.findViewById(R.id.view_web_webview)).getLastLoadedUrl();
		// Only the path is checked, so the stub server's host and port do not matter.
		assertTrue(url, url.endsWith("/RainbowChatServer/temp_for_mall/detail_1001.html"));
		GoodDetailEvaluateActivity reviews = (GoodDetailEvaluateActivity)goods(mall, null, portal, 2);
		// The list is expected to stay at zero, so waitUntil cannot detect when loading ends; a
		// fixed settle is used instead.
		Ui.settle(300);
		assertEquals(0, ((ListView)reviews.findViewById(R.id.common_mall_shop_layout_good_detail_evaluate_listView)).getAdapter().getCount());
	}

	@Test
	public void buyThroughCartConsigneeOrderUnpaidPaymentThenCommentOnReceivedItem()
	{
		String phone = "13900050032";
		MainActivity mall = mall(phone);
		// The buyer's uid is compared with the review's author at the end.
		Store.User me = App.server().store.userByPhone(App.AREA, phone);
		GoodDetailPortalActivity[] portal = new GoodDetailPortalActivity[1];
		GoodDetailActivity basic = (GoodDetailActivity)goods(mall, "蓝牙耳机", portal, 0);
		GridView colours = basic.findViewById(R.id.common_mall_shop_layout_good_detail_goodColorsGV);
		Ui.waitUntil("the colours", () -> colours.getAdapter().getCount() == 2);
		MoreJobs.tap(basic, "加入购物车");
		MoreJobs.awaitToast("已将 蓝牙耳机 加入购物车，购物车中共有 1 件该商品");

		// 购物车：+ 到 2 件，合计随之变化；减到 1 后不能再减
		MoreJobs.tap(basic, "购物车");
		ShopCarActivity car = Ui.follow(basic, ShopCarActivity.class);
		MoreJobs.tap(car, "+");
		// Two items give 118.0, so each costs 59.0; the cart shows one decimal, while the order
		// total below shows two.
		assertEquals("118.0", Ui.texts(car.findViewById(R.id.common_mall_layout_shopcar_amountView)).get(0));
		MoreJobs.tap(car, "-");
		// The first minus brings the quantity to 1, the second is refused with a toast, and the
		// next plus restores 2 so the order total is 118.00.
		MoreJobs.tap(car, "-");
		assertEquals("商品数量必须大于0", ShadowToast.getTextOfLatestToast());
		MoreJobs.tap(car, "+");

		// 结算 → 确认订单 → 填写收货人（缺少必填项时不能确定）
		MoreJobs.tap(car, "结算");
		OrderComfirmActivity confirm = Ui.follow(car, OrderComfirmActivity.class);
		MoreJobs.tap(confirm, "点击填写收货人信息");
		OwnProfile.forResult(confirm, form -> {
			Ui.type(form, R.id.common_mall_shop_layout_shipping_address_suname, "李");
			Ui.type(form, R.id.common_mall_shop_layout_shipping_address_name, "四");
			Ui.type(form, R.id.common_mall_shop_layout_shipping_address_address, "人民路 1 号");
			Ui.type(form, R.id.common_mall_shop_layout_shipping_address_code, "200000");
			Ui.type(form, R.id.common_mall_shop_layout_shipping_address_email, "li4@example.com");
			Ui.type(form, R.id.common_mall_shop_layout_shipping_address_phone, "13900050032");
			Ui.settle(300);
			MoreJobs.tap(form, "确定");
			// City was left empty, so the first confirm is refused and the form stays open until
			// the city is typed.
			assertEquals("请输入所在城市", ShadowToast.getTextOfLatestToast());
			assertFalse(form.isFinishing());
			Ui.type(form, R.id.common_mall_shop_layout_shipping_address_city, "上海");
			MoreJobs.tap(form, "确定");
		});
		// The confirm screen joins surname and given name, then two spaces, then the phone.
		assertTrue(Ui.texts(confirm).toString(), Ui.texts(confirm).stream().anyMatch(t -> t.startsWith("李四  13900050032")));

		// 提交订单 → PayPal 支付：替身总是答复未支付，订单保持待付款，进入“我的订单”
		MoreJobs.tap(confirm, "提交订单");
		// The outer block handles the payment screen, and the inner one checks that it launched
		// PayPal's PaymentActivity.
		OwnProfile.forResult(confirm, pay -> OwnProfile.forResult(pay, paypal -> assertTrue(paypal instanceof PaymentActivity)));
		MoreJobs.awaitToast("支付失败");
		OrderManageActivity orders = Ui.follow(confirm, OrderManageActivity.class);
		ListView orderList = orders.findViewById(R.id.common_mall_shop_layout_order_manage_good_listView);
		Ui.waitUntil("the order listed", () -> orderList.getAdapter().getCount() == 1);
		SO so = (SO)orderList.getAdapter().getItem(0);
		assertEquals(MallProcessor.SO_UNPAID, so.getOrder_status());
		assertEquals("118.00", so.getOrder_total());
		assertTrue(Ui.texts(orderList).toString(), Ui.texts(orderList).containsAll(List.of("待付款", "去支付")));

		// 后台把订单改为已收货后，“我的订单”中可去评价；评价出现在商品的评价页签
		MallProcessor.of(App.server().store).setOrderStatus(so.getOrder_id(), MallProcessor.SO_RECEIVED);
		MoreJobs.tap(mall, "我的订单");
		OrderManageActivity again = Ui.follow(mall, OrderManageActivity.class);
		ListView againList = again.findViewById(R.id.common_mall_shop_layout_order_manage_good_listView);
		Ui.waitUntil("the received order", () -> Ui.withText(againList, "去评价") != null);
		MoreJobs.tap(again, "去评价");
		OrderConfirmDetailActivity detail = Ui.follow(again, OrderConfirmDetailActivity.class);
		Ui.waitUntil("the order's lines", () -> Ui.withText(detail.getWindow().getDecorView(), "评价") != null);
		MoreJobs.tap(detail, "评价");
		OrderConfirmCommentActivity comment = Ui.follow(detail, OrderConfirmCommentActivity.class);
		MoreJobs.tap(comment, "提交评价");
		// An empty review is refused with a toast before any text is typed.
		assertEquals("请输入评价内容", ShadowToast.getTextOfLatestToast());
		Ui.type(comment, R.id.mall_order_comment_contentEdit, "音质很好");
		MoreJobs.tap(comment, "提交评价");
		MoreJobs.awaitToast("评价成功");
		// This reuses the portal opened at the start of the test and switches it to the reviews
		// tab.
		GoodDetailEvaluateActivity reviews = (GoodDetailEvaluateActivity)goods(mall, null, portal, 2);
		Ui.waitUntil("the review shown", () -> Ui.withText(reviews.getWindow().getDecorView(), "音质很好") != null);
		// The review row shows the author's uid from the stub store.
		assertTrue(Ui.texts(reviews).contains(me.uid));
	}
}
