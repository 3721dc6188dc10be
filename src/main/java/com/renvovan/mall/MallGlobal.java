package com.renvovan.mall;

import android.app.Activity;
import android.content.Context;

import com.selsatec.android.HttpServiceFactory4A;
import com.selsatec.android.widget.WidgetUtils;
import com.renvovan.mall.logic.shop.GoodsProvider;
import com.renvovan.mall.logic.shop.ShopCarProvider;
import com.renvovan.rainbowchat.R;

import java.util.Map;

/**
 * 商城组件的全局对象：保存商城的服务地址、HTTP 服务、购物车和商品缓存。
 * <p>
 * 使用本组件的 APP 须让它的 Application 实现 {@link RobotimeMallProvider}，并继承本类实现
 * 与登录用户、退出等有关的抽象方法。
 */
public abstract class MallGlobal
{
	/** 服务根地址（以“/”结尾），HTTP 接口和商品详情网页都相对于它 */
	private String servletRootUrl = null;
	/** 商品图片的根地址（以“/”结尾），图片路径都相对于它 */
	private String goodsPicUrlRoot = null;

	private HttpServiceFactory4A.HttpService noNeedAuthedService = null;
	private HttpServiceFactory4A.HttpService authedService = null;

	/** 购物车（只在内存中） */
	private ShopCarProvider shopCarProvider = new ShopCarProvider();
	/** 商品数据缓存 */
	private GoodsProvider goodsProvider = new GoodsProvider();

	public MallGlobal(String servletRootUrl, String goodsPicUrlRoot)
	{
		this.servletRootUrl = servletRootUrl;
		this.goodsPicUrlRoot = goodsPicUrlRoot;
	}

	/**
	 * 取得实现了 {@link RobotimeMallProvider} 的 Application。
	 */
	public static RobotimeMallProvider getMallProviderInstance(Context context)
	{
		return (RobotimeMallProvider) context.getApplicationContext();
	}

	/**
	 * 当前是否有用户登录（有登录用户的 uid 即为已登录）。
	 */
	public boolean isUserLogin()
	{
		return getLoginedUserUid() != null;
	}

	/**
	 * 用户未登录时要使用须登录的功能：提示先登录。
	 */
	public void processForUserUnLogin(Activity activity)
	{
		WidgetUtils.showToast(activity, activity.getString(R.string.mall_please_login), WidgetUtils.ToastType.WARN);
	}

	/**
	 * 无需登录即可调用的 HTTP 服务（商品、颜色、评价等）。
	 */
	public HttpServiceFactory4A.HttpService getNoNeedAuthedService()
	{
		if(noNeedAuthedService == null)
			noNeedAuthedService = HttpServiceFactory4A.createHttpService(servletRootUrl);
		return noNeedAuthedService;
	}

	/**
	 * 须登录后调用的 HTTP 服务（订单、充值等，提交的数据中带有登录用户的 uid）。
	 */
	public HttpServiceFactory4A.HttpService getAuthedService()
	{
		if(authedService == null)
			authedService = HttpServiceFactory4A.createHttpService(servletRootUrl);
		return authedService;
	}

	/**
	 * 商品图片的根地址。
	 */
	public String GOODS_PIC_HTTP_ROOT_URL()
	{
		return goodsPicUrlRoot;
	}

	public ShopCarProvider getShopCarProvider()
	{
		return shopCarProvider;
	}

	public GoodsProvider getGoodsProvider()
	{
		return goodsProvider;
	}

	/**
	 * 当前登录用户的 uid，未登录时返回 null。
	 */
	public abstract String getLoginedUserUid();

	/**
	 * 当前登录用户的邮箱（收货人信息默认用它），未登录时返回 null。
	 */
	public abstract String getLoginedUserMail();

	/**
	 * PayPal 快速结账的配置：键 __seller_acount__、__express_check_out_url__、__express_check_out_return_url__。
	 */
	public abstract Map<String, String> getPayPalExpressCheckOutConfig();

	/**
	 * 在商城首页按返回键时的退出处理。
	 */
	public abstract void doExit(Activity activity);

	/**
	 * 商品图片的本地缓存目录，不能缓存时返回 null。
	 */
	public abstract String getGoodPicsCachedDirPath();

	/**
	 * 由 APP 的 Application 实现，商城组件通过它取得 {@link MallGlobal}。
	 */
	public interface RobotimeMallProvider
	{
		MallGlobal getRobotimeMall();
	}
}
