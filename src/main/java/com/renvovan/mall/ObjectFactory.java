package com.renvovan.mall;

import android.app.Activity;
import android.widget.Spinner;

import com.selsatec.android.widget.DataRender;
import com.renvovan.rainbowchat.R;

/**
 * 商城中各种数据字典（id -> 显示名称）及相关组件的工厂。
 */
public class ObjectFactory
{
	/**
	 * 币种：{@code "0"} 美元，{@code "1"} 人民币。
	 */
	public static DataRender createCurrencyTypeRenderer()
	{
		return new DataRender()
				.addItem("0", "USD")
				.addItem("1", "CNY");
	}

	/**
	 * 商品适用性别：{@code "0"} 女款，{@code "1"} 男款，{@code "2"} 通用。
	 */
	public static DataRender createForSexRenderer(Activity activity)
	{
		return new DataRender()
				.addItem("0", activity.getString(R.string.mall_for_sex_female))
				.addItem("1", activity.getString(R.string.mall_for_sex_male))
				.addItem("2", activity.getString(R.string.mall_for_sex_all));
	}

	/**
	 * 订单状态：{@code "0"} 待付款，{@code "1"} 已付款，{@code "2"} 已发货，{@code "3"} 已收货。
	 */
	public static DataRender createSOStatusRenderer(Activity activity)
	{
		return new DataRender()
				.addItem("0", activity.getString(R.string.mall_so_status_unpaid))
				.addItem("1", activity.getString(R.string.mall_so_status_paid))
				.addItem("2", activity.getString(R.string.mall_so_status_shipped))
				.addItem("3", activity.getString(R.string.mall_so_status_received));
	}

	/**
	 * 收货国家：国家代码 -> 国家名称（两个数组资源按位置一一对应）。
	 */
	public static DataRender createCountryRenderer(Activity activity)
	{
		String[] codes = activity.getResources().getStringArray(R.array.mall_country_codes);
		String[] names = activity.getResources().getStringArray(R.array.mall_country_names);
		DataRender dr = new DataRender();
		for(int i = 0; i < codes.length && i < names.length; i++)
			dr.addItem(codes[i], names[i]);
		return dr;
	}

	/**
	 * 取得界面中选择国家的下拉框（其数据由 {@link #createCountryRenderer(Activity)} 异步填充）。
	 */
	public static Spinner createCountrySpinner(Activity activity, int viewId)
	{
		return (Spinner) activity.findViewById(viewId);
	}
}
