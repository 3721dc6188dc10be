/*
 * Shows the in-memory shopping cart as an editable list, with a running total and a settlement
 * button that opens order confirmation. The cart is never fetched from a server, so queryData and
 * refreshToView do nothing. DetailListAdapter reads the cart list from ShopCarProvider. Every
 * refresh goes through its overridden notifyDataSetChanged. That method redraws the rows,
 * recomputes the total through listDataOnChanged, and switches between the empty-cart and
 * filled-cart layouts. Row buttons change a quantity or delete one item, and the header delete
 * button removes every item after the user confirms.
 */
package com.renvovan.mall.logic.shop;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.widget.AListAdapter2;
import com.selsatec.android.widget.Action;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.mall.IntentFactory;
import com.renvovan.mall.MallGlobal;
import com.renvovan.mall.ObjectFactory;
import com.renvovan.mall.Utility;
import com.renvovan.mall.shop.dto.Device;
import com.renvovan.mall.shop.dto.SODetail;
import com.renvovan.rainbowchat.R;

import java.util.ArrayList;

/**
 * 购物车界面.
 * 
 */
public class ShopCarActivity extends DataLoadableActivity
{
	// 日志
	private static final String TAG = ShopCarActivity.class.getSimpleName();
	
	private TextView viewAmountCurrency = null;
	private TextView viewAmount = null;
	private Button btnSettlement = null;

	/**
	 * Only one of these two is visible at a time; the adapter's notifyDataSetChanged chooses by
	 * whether the list has any rows.
	 */
	private ViewGroup layoutForNoGoods = null;
	private ViewGroup layoutForHasGoods = null;

	/**
	 * 可编辑列表控件.
	 */
	private ListView listView = null;
	private DetailListAdapter listAdapter = null;

	/**
	 * Header delete-all button; the adapter hides it for an empty cart and attaches a fresh
	 * delete-all listener on each refresh that has rows.
	 */
	private Button delBtn = null;
	private View backBtn = null;

	@Override
	protected void initViews()
	{
		super.setContentView(R.layout.common_mall_shop_layout_shop_car);

		this.delBtn = (Button) super.findViewById(R.id.common_mall_shopcar_delbtn);
		backBtn = super.findViewById(R.id.common_mall_shop_car_back);

		this.viewAmountCurrency = (TextView) super
				.findViewById(R.id.common_mall_layout_shopcar_amountCurrentcyView);
		this.viewAmount = (TextView) super.findViewById(R.id.common_mall_layout_shopcar_amountView);
		this.btnSettlement = (Button) super
				.findViewById(R.id.common_mall_layout_shopcar_settlementBtn);

		this.listView = (ListView) super.findViewById(R.id.common_mall_layout_shopcar_listView);

		// Both layouts must be found before the adapter is created and refreshed below, because
		// the adapter's notifyDataSetChanged writes to them and to delBtn.
		layoutForNoGoods = (ViewGroup) super
				.findViewById(R.id.common_mall_shop_layout_shop_car_noGoodsLL);
		layoutForHasGoods = (ViewGroup) super
				.findViewById(R.id.common_mall_shop_layout_shop_car_goodsLL);

		this.listAdapter = new DetailListAdapter(this);
		this.listView.setAdapter(listAdapter);
		// 重要：刷新，以保正购物车合计价格能即时刷新
		this.listAdapter.notifyDataSetChanged();

		// 由于购物车列表的数据来源于内存Model，所以不需要执行“加载数据”的方法
		super.setLoadDataOnCreate(false);

		// 币种暂写死
		this.viewAmountCurrency.setText(Utility.DEFAULT_CURRENCY_TYPE_NAME);
		// Shows the current total at once; for example, items with amounts 10.5 and 4 display
		// 14.5.
		this.listDataOnChanged(MallGlobal.getMallProviderInstance(this).getRobotimeMall()
				.getShopCarProvider().getGoodsAmount());
	}

	/**
	 * 当列表数据发生变化时的处理.
	 * 
	 * @param amount 购物车商品金额总计
	 */
	protected void listDataOnChanged(double amount)
	{
		// String.valueOf formats the double as is, so an empty cart shows 0.0.
		viewAmount.setText(String.valueOf(amount));
	}

	@Override
	protected void initListeners()
	{
		btnSettlement.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(IntentFactory.createOrderComfirmActivityIntent(ShopCarActivity.this));
			}
		});

		backBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ShopCarActivity.this.finish();
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Refreshing on every return means changes made to the cart while this screen was hidden
		// appear with a recomputed total and the right layout.
		this.listAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return false;
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		return null;
	}

	@Override
	protected void refreshToView(Object list)
	{
	}

	/**
	 * Binds each SODetail in the cart to a row. Each row button's listener is kept in the button's
	 * tag, so a recycled row only needs its position updated.
	 */
	private class DetailListAdapter extends AListAdapter2<SODetail>
	{
		protected int selectedListViewIndex = -1; // 选中的列表项的下标索引（-1表示整个列表中都没有选中）

		/**
		 * 数量监听器.
		 * 
		 */
		private class ChangeQuantityClickListener implements View.OnClickListener
		{
			/**
			 * Set on every bind in getView, so it always refers to the row the view currently
			 * shows.
			 */
			private int position = 0;
			private int changeSl = 0;
			private EditText editNumber;

			public ChangeQuantityClickListener(EditText editNumber, int changeSl)
			{
				this.changeSl = changeSl;
				this.editNumber = editNumber;
			}

			public void setPosition(int position)
			{
				this.position = position;
			}

			@Override
			public void onClick(View v)
			{
				loction = position;
				// Uses the number currently shown in the edit box, not the stored value; for
				// example, a box showing 1 plus the reduce listener's -1 gives 0.
				int newQuantity = CommonUtils.getIntValue(this.editNumber.getText().toString())
						+ changeSl;
				// Zero or negative results are rejected with a toast, so a quantity can't drop
				// below 1 through these buttons.
				if (newQuantity > 0)
				{
					// 设置数量到内存model中
					listData.get(loction).setPurchase_quantity(String.valueOf(newQuantity));
					// Calls the adapter's own override, which also redraws the cart total and the
					// layouts.
					notifyDataSetChanged();
				}
				else
					WidgetUtils.showToast(layoutInflater.getContext(),
							$$(R.string.common_mall_shop_shop_car_good_list_count_validate),
							WidgetUtils.ToastType.ERROR);
			}
		}

		/**
		 * 删除监听器.
		 * 
		 */
		private class DeleteOnClickListener implements View.OnClickListener
		{
			int position = 0;

			public void setPosition(int position)
			{
				this.position = position;
			}

			@Override
			public void onClick(View v)
			{
				WidgetUtils.areYouSure(layoutInflater.getContext(),
						$$(R.string.common_mall_shop_shop_car_sure_delete), new Action()
						{
							@Override
							public void actionPerformed(Object data)
							{
								// position is read when the user confirms, so it is the row this
								// button was last bound to.
								removeItem(position);
							}
						});
			}
		};

		/**
		 * Shared by every quantity listener and overwritten on each click.
		 */
		private int loction;

		public DetailListAdapter(Activity context)
		{
			super(context, R.layout.common_mall_shop_layout_shop_car_list_item);
		}

		@Override
		protected ArrayList<SODetail> createListData()
		{
			// getGoodsInCar hands back the provider's own list field, not a copy.
			return MallGlobal.getMallProviderInstance(context).getRobotimeMall().getShopCarProvider()
					.getGoodsInCar();
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent)
		{
			// A null convertView means no recycled row was offered, so listeners are attached only
			// in that case.
			boolean createNewView = (convertView == null);
			final SODetail item = listData.get(position);

			// 没有可复用的视图时才新建
			if (createNewView)
				convertView = layoutInflater.inflate(this.itemResId, null);

			ImageView goodPicView = (ImageView) convertView
					.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_goodPicView);
			TextView goodNameView = (TextView) convertView
					.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_goodNameView);

			TextView goodDescView = (TextView) convertView
					.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_goodDescView);
			EditText quantityEdit = (EditText) convertView
					.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_quantityEdit);
			TextView priceCurrencyView = (TextView) convertView
					.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_priceCurrencyView);
			TextView priceView = (TextView) convertView
					.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_priceView);
			TextView amountCurrencyView = (TextView) convertView
					.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_amountCurrencyView);
			TextView amountView = (TextView) convertView
					.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_amountView);
			TextView colorDescView = (TextView) convertView
					.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_colorDescView);

			final View quantityPlusBtn = convertView
					.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_quantityPlusBtn);
			final View quantityReduceBtn = convertView
					.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_quantityReduceBtn);
			final Button delBtn = (Button) convertView
					.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_delBtn);

			TextView forSexView = (TextView) convertView
					.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_forSexView);

			// 如果是重新创建的视图，才需要设置监听器！
			if (createNewView)
			{
				// The listener goes both on the button and in its tag, so later binds can fetch it
				// and update its position without allocating new listeners.
				ChangeQuantityClickListener plusListener = new ChangeQuantityClickListener(
						quantityEdit, 1);
				quantityPlusBtn.setOnClickListener(plusListener);
				quantityPlusBtn.setTag(plusListener);
				ChangeQuantityClickListener reduceListener = new ChangeQuantityClickListener(
						quantityEdit, -1);
				quantityReduceBtn.setOnClickListener(reduceListener);
				quantityReduceBtn.setTag(reduceListener);
				DeleteOnClickListener dListener = new DeleteOnClickListener();
				delBtn.setOnClickListener(dListener);
				delBtn.setTag(dListener);
			}

			// Name, picture, description and sex label come from the device catalogue, looked up
			// by the row's device id; the row itself holds only purchase data.
			Device device = MallGlobal.getMallProviderInstance(context).getRobotimeMall()
					.getGoodsProvider().getDeviceById(item.getDevice_id());
			goodPicView.setImageResource(Utility.getDefaultGoodPreviewIconRes(device
					.getDevice_short_name()));

			goodNameView.setText(device.getDevice_short_name());

			goodDescView.setText(device.getDevice_desc());
			// Quantity, price and amount are stored as strings and shown without any formatting.
			quantityEdit.setText(item.getPurchase_quantity());
			// 币种暂写死
			priceCurrencyView.setText(Utility.DEFAULT_CURRENCY_TYPE_NAME);
			priceView.setText(item.getPurchase_price());
			// 币种暂写死
			amountCurrencyView.setText(Utility.DEFAULT_CURRENCY_TYPE_NAME);
			amountView.setText(item.getPurchase_amount());

			colorDescView.setText(item.getColor_desc());

			forSexView.setText(String.valueOf(ObjectFactory.createForSexRenderer(
					ShopCarActivity.this).getNameById(device.getFor_sex())));

			// 更新动作监听器所关联的位置（position）
			((ChangeQuantityClickListener) quantityReduceBtn.getTag()).setPosition(position);
			((ChangeQuantityClickListener) quantityPlusBtn.getTag()).setPosition(position);
			((DeleteOnClickListener) delBtn.getTag()).setPosition(position);

			return convertView;
		}

		public int getSelectedListViewIndex()
		{
			return selectedListViewIndex;
		}

		public void setSelectedListViewIndex(int selectedListViewIndex)
		{
			this.selectedListViewIndex = selectedListViewIndex;
		}

		@Override
		public void notifyDataSetChanged()
		{
			super.notifyDataSetChanged();

			listDataOnChanged(MallGlobal.getMallProviderInstance(context).getRobotimeMall()
					.getShopCarProvider().getGoodsAmount());

			// Controls the activity's header delBtn field, not the per-row button of the same name
			// that getView declares locally.
			if (getCount() <= 0)
			{
				layoutForNoGoods.setVisibility(View.VISIBLE);
				layoutForHasGoods.setVisibility(View.GONE);

				delBtn.setVisibility(View.GONE);
			}
			else
			{
				delBtn.setVisibility(View.VISIBLE);

				layoutForNoGoods.setVisibility(View.GONE);
				layoutForHasGoods.setVisibility(View.VISIBLE);

				// Attached again on every refresh that has rows, replacing the previous listener.
				delBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						WidgetUtils.areYouSure(layoutInflater.getContext(), $$(R.string.common_mall_shop_shop_car_sure_delete_all), new Action()
						{
							@Override
							public void actionPerformed(Object data)
							{
								// Removes from the last index down, so if removeItem shifts later
								// items, each lower index still points at an item not yet removed.
								for (int i = listData.size() - 1; i > -1; i--)
								{
									removeItem(i);
								}
							}
						});
					}
				});
			}
		}
	}
}
