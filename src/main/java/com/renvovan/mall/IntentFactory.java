/*
 * Builds the Intents that open the mall's screens and reads back the extras they carry. Each
 * create method pairs with a parse method through a shared string key, so a key written by one
 * must match the key the other reads. Single objects travel as Serializable extras and come back
 * through getSerializableExtra with a cast to the expected type. Some creators skip the extra when
 * their argument is null, so the matching parse returns null. Intents with several values are
 * unpacked into an ArrayList whose index order is fixed by the parse method.
 */
package com.renvovan.mall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.selsatec.epc.common.util.CommonUtils;
import com.renvovan.mall.logic.shop.GoodDetailActivity;
import com.renvovan.mall.logic.shop.GoodDetailDetailActivity;
import com.renvovan.mall.logic.shop.GoodDetailDetailWebActivity;
import com.renvovan.mall.logic.shop.GoodDetailEvaluateActivity;
import com.renvovan.mall.logic.shop.GoodDetailPortalActivity;
import com.renvovan.mall.logic.shop.OrderComfirmActivity;
import com.renvovan.mall.logic.shop.OrderConfirmCommentActivity;
import com.renvovan.mall.logic.shop.OrderConfirmDetailActivity;
import com.renvovan.mall.logic.shop.OrderConfirmShippingAddressActivity;
import com.renvovan.mall.logic.shop.ShopCarActivity;
import com.renvovan.mall.score.dto.TokenRechangeHistory;
import com.renvovan.mall.shop.dto.Device;
import com.renvovan.mall.shop.dto.SO;
import com.renvovan.mall.shop.dto.SOConsigneeInfo;
import com.renvovan.mall.shop.dto.SODetail;

import java.util.ArrayList;

/**
 * 本类提供了通过Intent方式跳转到本组件时，必须用到的一些常用方法。
 * 实际APP工程中在调用本组件功能时，建议采用如下代码调用方法：<br>
 * mContext.startActivity(
 * 		new Intent({当前上下文context},{组件activity}.class)
 * )
 */
public class IntentFactory
{
	/**
	 * 商品出库目的地址填写界面的Intent工厂方法.
	 * <p>
	 * 此{@link Intent}对象里的初始化数据可用本类中提供的另一个
	 * 静态方法{@link #parseOrderConfirmShippingAddressActivityIntent(Intent)}来解析.
	 * 
	 * @param context {@link Activity}上下文
	 * @param preSoci 本界面的初始化数据
	 * @return {@link Intent}对象
	 * @see #parseOrderConfirmShippingAddressActivityIntent(Intent)
	 */
	public static Intent createOrderConfirmShippingAddressActivityIntent(Context context, SOConsigneeInfo preSoci)
	{
		// The address screen is the target; the consignee info, when given, travels under
		// "__dataForInit__".
		Intent it = new Intent(context, OrderConfirmShippingAddressActivity.class);
		// When preSoci is null no extra is stored, so
		// parseOrderConfirmShippingAddressActivityIntent returns null, which its contract treats
		// as no initial data.
		if(preSoci != null)
			it.putExtra("__dataForInit__", preSoci);
		return it;
	}
	
	
	/**
	 * 解析外部使用工厂方法时传入的商品出库目的地址填写界面的初始化数据.
	 * <p>
	 * 本方法需要与{@link #createOrderConfirmShippingAddressActivityIntent(Context, SOConsigneeInfo)}方法配对使用.
	 * 
	 * @param it 外部使用本工厂方法时创建并传入的{@link Intent}数据
	 * @return null表示无初始化对象数据，否则就是业务逻辑层用到的真正数据对象
	 * @see #createOrderConfirmShippingAddressActivityIntent(Context, SOConsigneeInfo)
	 */
	public static SOConsigneeInfo parseOrderConfirmShippingAddressActivityIntent(Intent it) 
	{
		// The key must stay equal to the one written in
		// createOrderConfirmShippingAddressActivityIntent, and the cast assumes the stored extra
		// is an SOConsigneeInfo.
		return (SOConsigneeInfo)it.getSerializableExtra("__dataForInit__");
	}
	
	public static Intent createShopCarActivityIntent(Context context)
	{
		// Carries no extras; the cart screen gets its goods from elsewhere.
		return new Intent(context, ShopCarActivity.class);
	}
	
	public static Intent createOrderComfirmActivityIntent(Context context)
	{
		// Like the cart Intent, this one carries no data.
		return new Intent(context, OrderComfirmActivity.class);
	}
	
	/**查看未评论商品详情的评论界面(OrderConfirmCommentActivity界面)中产生的意图*/
	public static Intent createOrderComfirmCommentActivityIntent(Context context,SODetail soDetail){
		Intent it = new Intent(context,OrderConfirmCommentActivity.class);
		// Stored without a null check, unlike the address and device creators;
		// parseOrderComfirmCommentActivityIntent reads it back under the same "__sodetail__" key.
		it.putExtra("__sodetail__", soDetail);
		return it;
	}
	
	/**
	 * 解析未评论商品详情评论商品界面意图传参信息。
	 * @param it Intent对象 
	 * @return 商品订单明细对象
	 */
	public static SODetail parseOrderComfirmCommentActivityIntent(Intent it) {
		// Returns null if the Intent was not built by createOrderComfirmCommentActivityIntent or
		// carried a null detail.
		return (SODetail)it.getSerializableExtra("__sodetail__");
	}
	/**查看未评论商品详情的界面(OrderConfirmDetailActivity界面)中产生的意图*/
	public static Intent createOrderComfirmDetailActivityIntent(Context context,SO so){
		Intent it = new Intent(context,OrderConfirmDetailActivity.class);
		// The "__so__" key is also used by createPaymentActivityIntent; each parse reads its own
		// Intent, so the shared key does not collide.
		it.putExtra("__so__", so);
		return it;
		
	}
	
	/**
	 * 解析商品订单信息对象
	 * @param it Intent对象
	 * @return 商品订单信息对象
	 */
	public static SO parseOrderComfirmDetailActivityIntent(Intent it){
		// Cast assumes the extra was written as an SO by createOrderComfirmDetailActivityIntent.
		return (SO)it.getSerializableExtra("__so__");
	}
	
	/**
	 * 商品详情入口界面的Intent工厂方法.
	 * 
	 * @param context 上下文context
	 * @param d 本界面的初始化数据
	 * @return Intent对象
	 */
	public static Intent createGoodDetailPortalActivityIntent(Context context, Device d)
	{
		Intent it = new Intent(context, GoodDetailPortalActivity.class);
		// Uses the same "__goodInfoForInit__" key as createGoodDetailActivityIntent, so
		// parseGoodDetailActivityIntent can also read the device from this Intent.
		if(d != null)
			it.putExtra("__goodInfoForInit__", d);
		
		return it;
	}
	
	/**
	 * 商品详情界面的Intent工厂方法.
	 * 
	 * @param context 上下文context
	 * @param d 本界面的初始化数据
	 * @return Intent对象
	 * @see #parseGoodDetailActivityIntent(Intent)
	 */
	public static Intent createGoodDetailActivityIntent(Context context, Device d)
	{
		Intent it = new Intent(context, GoodDetailActivity.class);
		if(d != null)
			it.putExtra("__goodInfoForInit__", d);
		
		return it;
	}
	
	/**
	 * 解析外部使用工厂方法时传入的初始化数据.
	 * <p>
	 * 本方法需要与{@link #createGoodDetailActivityIntent(Context, Device)}方法配对使用.
	 * 
	 * @param it 外部使用本工厂方法时创建并传入的{@link Intent}数据
	 * @return null表示无初始化对象数据，否则就是业务逻辑层用到的真正数据对象
	 * @see #createGoodDetailActivityIntent(Context, Device)
	 */
	public static Device parseGoodDetailActivityIntent(Intent it) 
	{
		// Returns null when the Intent was created with a null device, since the creator then adds
		// no extra.
		return (Device)it.getSerializableExtra("__goodInfoForInit__");
	}
	
	
	/** 商品有详情URL时进入网页详情界面，否则进入普通详情界面 */
	public static Intent createGoodDetailDetailWebActivityIntent(Context context, Device d)
	{
		Intent it = null;
		// Chooses the target: a device with a non-empty detail URL opens the web screen, while a
		// null device or an empty URL opens the plain detail screen with no extra.
		if(d != null && !CommonUtils.isStringEmpty(d.getDevice_detail_url()))
		{
			it = new Intent(context, GoodDetailDetailWebActivity.class);
			// The servlet root and the device's detail path are joined by plain string
			// concatenation, so the stored path must be relative to that root and no separator is
			// inserted.
			String httpRootPath = MallGlobal.getMallProviderInstance(context).getRobotimeMall()
					.getNoNeedAuthedService().getServletRootURL();
			it.putExtra("__deviceDetailUrl__", httpRootPath+d.getDevice_detail_url());
		}
		else
		{
			it = new Intent(context, GoodDetailDetailActivity.class);
		}
		
		return it;
	}
	public static String parseGoodDetailDetailActivityIntent(Intent it) 
	{
		// Returns null for Intents aimed at GoodDetailDetailActivity, because only the web branch
		// adds "__deviceDetailUrl__".
		return it.getStringExtra("__deviceDetailUrl__");
	}
	
	
	/**
	 * 商品评价界面的Intent工厂方法.
	 * 
	 * @param context 上下文context
	 * @param d 本界面的初始化数据
	 * @return Intent对象
	 */
	public static Intent createGoodDetailEvaluateActivityIntent(Context context, Device d)
	{
		Intent it = new Intent(context, GoodDetailEvaluateActivity.class);
		// Same key as the other device creators, so the evaluate screen can read it with
		// parseGoodDetailActivityIntent.
		if(d != null)
			it.putExtra("__goodInfoForInit__", d);
		
		return it;
	}
	
		
	public static Intent createWebPostActivityIntent(Activity context, String url, String data)
	{
		// Both strings are stored unchecked; either may be null when read back.
		Intent it = new Intent(context, WebPostActivity.class);
		it.putExtra("__url__", url);
		it.putExtra("__data__", data);
		
		return it;
	}
	
	
	public static ArrayList parseWebPostActivityIntent(Intent it) 
	{
		// Index 0 holds the url and index 1 the data; callers must read by this order.
		ArrayList<String> dts = new ArrayList<String>();
		dts.add(it.getStringExtra("__url__"));
		dts.add(it.getStringExtra("__data__"));
		
		return dts;
	}
	
	
	
	public static Intent createPaymentActivityIntent(Activity context, SO so, TokenRechangeHistory history, String rechargeType)
	{
		// All three values are stored unconditionally, so any of them may come back null.
		Intent it = new Intent(context, CommonPaymentActivity.class);
		it.putExtra("__so__", so);
		it.putExtra("__history__", history);
		it.putExtra("__recharge_type__", rechargeType);
		
		return it;
	}
	
	
	
	public static ArrayList parsePaymentActivityIntent(Intent it) 
	{
		// Index 0 is the SO, index 1 the TokenRechangeHistory and index 2 the recharge type
		// string; callers cast each element by position.
		ArrayList<Object> dts = new ArrayList<Object>();
		dts.add(it.getSerializableExtra("__so__"));
		dts.add(it.getSerializableExtra("__history__"));
		dts.add(it.getStringExtra("__recharge_type__"));
		
		return dts;
	}
}
