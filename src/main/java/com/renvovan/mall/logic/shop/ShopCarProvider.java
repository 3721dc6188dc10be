/*
 * Keeps the shopping cart in memory as one list of SODetail rows, each identified by a device id
 * and a color id. Adding an item that is already in the cart merges it by raising that row's
 * quantity. The totals read each row's stored quantity and amount strings.
 */
package com.renvovan.mall.logic.shop;

import android.app.Activity;

import com.selsatec.epc.common.util.CommonUtils;
import com.renvovan.mall.MallGlobal;
import com.renvovan.mall.shop.dto.Device;
import com.renvovan.mall.shop.dto.SODetail;

import java.util.ArrayList;

/**
 * 购物车逻辑提供者.
 * 
 */
public class ShopCarProvider
{
	private static final String TAG = ShopCarProvider.class.getSimpleName();

	/**
	 * Returned directly by getGoodsInCar, so callers that edit that list change the cart itself.
	 */
	private ArrayList<SODetail> goodsInCar = new ArrayList<SODetail>();

	public ShopCarProvider()
	{}

	public boolean contains(String device_id, String color_id)
	{
		// TODO:这里的逻辑可以改进得把两个要判断的参数分别存放到Map列表中
		for (SODetail obj : this.goodsInCar)
		{
			// A row matches only when both ids are equal; the same device in another color is a
			// separate row. equals is called on the stored ids, so they must not be null.
			if (obj.getDevice_id().equals(device_id) && obj.getColor_id().equals(color_id))
				return true;
		}

		return false;
	}
	
	public SODetail getGoodInCar(String device_id, String color_id)
	{
		for (SODetail obj : this.goodsInCar)
		{
			if (obj.getDevice_id().equals(device_id) && obj.getColor_id().equals(color_id))
				return obj;
		}

		return null;
	}

	/**
	 * 购物车数据持有者.
	 */
	public ArrayList<SODetail> getGoodsInCar()
	{
		return this.goodsInCar;
	}

	/**
	 * 添加商品到购物车.
	 * 
	 * @param activity
	 * @param device_id
	 * @param color_id
	 * @param color_desc
	 * @param purchase_quantity
	 * @return 返回购买的数量
	 */
	public int addToCar(Activity activity, String device_id, String color_id, String color_desc
			, int purchase_quantity)
	{
		// When the device and color are already in the cart, the quantities are added instead of
		// creating a second row; for example, an existing 2 plus 3 is stored and returned as 5.
		SODetail foundObj = getGoodInCar(device_id, color_id);
		if(foundObj != null)
		{
			// 原有的数量
			int existNum = Integer.parseInt(foundObj.getPurchase_quantity());
			// 总数量 = 新数量 + 原有数量
			purchase_quantity += existNum;

			foundObj.setPurchase_quantity(String.valueOf(purchase_quantity));
		}
		else
		{
			Device device = MallGlobal.getMallProviderInstance(activity).getRobotimeMall()
					.getGoodsProvider().getDeviceById(device_id);
			
			SODetail obj = new SODetail();
			obj.setDevice_id(device_id);
			obj.setColor_id(color_id);
			obj.setColor_desc(color_desc);
			obj.setPurchase_quantity(String.valueOf(purchase_quantity));
			// The unit price is copied from the device's sale price when the row is first created;
			// merging later keeps that first price.
			obj.setPurchase_price(device.getSale_price());

			this.goodsInCar.add(obj);
		}

		return purchase_quantity;
	}

	/**
	 * 删除购物车中的指定商品.
	 * 
	 * @param device_id
	 * @param color_id
	 * @return 找到并删除时返回true
	 */
	public boolean removeFromCar(String device_id, String color_id)
	{
		for (SODetail obj : this.goodsInCar)
		{
			if (obj.getDevice_id().equals(device_id) && obj.getColor_id().equals(color_id))
			{
				// Returning right after the removal stops the for-each loop, so the list is not
				// iterated again after being changed.
				this.goodsInCar.remove(obj);
				return true;
			}
		}

		return false;
	}

	/**
	 * 购物车商品条目数.
	 */
	public int size()
	{
		return this.goodsInCar.size();
	}

	/**
	 * 清空购物车.
	 */
	public void clearCar()
	{
		this.goodsInCar.clear();
	}

	/**
	 * 购物车商品金额总计.
	 */
	public double getGoodsAmount()
	{
		double total = 0;
		for (SODetail d : this.goodsInCar)
		{
			// Sums each row's stored amount, not price times quantity.
			total += CommonUtils.getDoubleValue(d.getPurchase_amount());
		}

		return total;
	}

	/**
	 * 购物车商品个数总计.
	 */
	public int getGoodsCount()
	{
		int total = 0;
		for (SODetail d : this.goodsInCar)
		{
			// Counts units, not rows; for example, quantities 2 and 3 give 5, while size() gives
			// 2.
			total += CommonUtils.getIntValue(d.getPurchase_quantity());
		}

		return total;
	}

	/**
	 * 购物车中订单待确认条目数.
	 */
	public int getOrdersCount()
	{
		return 0;
	}
}
