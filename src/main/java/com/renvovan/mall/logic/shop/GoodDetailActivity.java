/*
 * Shows one good passed in by Intent, loads its colors from the server, and lets the user pick a
 * color, browse that color's pictures, and buy the good or add it to the shopping car.
 * initDataFromIntent reads the Device and turns its sale and basic info strings into list rows.
 * initViews binds those rows, fills the name and prices through refreshToView, then builds
 * GoodColorsWrapper, which starts DataRefreshAsyncTask at once. When the colors arrive, the first
 * one is selected and its pictures fill the gallery and dot indicator. Purchase and add-to-car
 * clicks read the wrapper's selected color, so both are refused until a color exists.
 */
package com.renvovan.mall.logic.shop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.HttpServiceFactory4A;
import com.selsatec.android.widget.AListAdapter2;
import com.selsatec.android.widget.AsyncBitmapLoader;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromClient;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.mall.IntentFactory;
import com.renvovan.mall.MallGlobal;
import com.renvovan.mall.ObjectFactory;
import com.renvovan.mall.Utility;
import com.renvovan.mall.shop.dto.Color;
import com.renvovan.mall.shop.dto.Device;
import com.renvovan.mall.shop.dto.Pic;
import com.renvovan.rainbowchat.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rainbow展示一个商品详情的Activity.
 * 
 * <p>
 * Rainbow注释：本类主要用于用户点击商品详情界面后的展示效果。
 */
public class GoodDetailActivity extends DataLoadableActivity
{
	/**
	 * Static, so the static nested task can log under the same tag.
	 */
	private static final String TAG = GoodDetailActivity.class.getSimpleName();

	private TextView viewGoodName = null;// 商品名称
	private TextView viewGoodPrice = null;// 商品价格
	private TextView viewCurrencyType = null; // 货币类型
	private TextView viewRefPrice = null;// 参考价格
	private ListView saleListView = null;
	private ListView basicListView = null;

	/**
	 * This same list instance is handed to the color grid adapter, so refreshDatas adds into it
	 * and notifies rather than replacing it.
	 */
	private List<Color> colorList = new ArrayList<Color>();// 商品所有的颜色

	/**
	 * Rows for the two disabled info lists, built from the Intent before initViews binds them;
	 * each row map holds its text under the "SHOW_TEXT" key.
	 */
	private List<Map<String, Object>> saleList = null;
	private List<Map<String, Object>> basicList = null;

	private Button btnPurchase = null;
	private Button btnAddToCar = null;
	private Button shopCar = null;
	private TextView shopCarCountView = null;

	private TextView goodDetailTitleView = null;
	private View backBtn = null;

	/**
	 * The good from the Intent; it supplies the device id for the color request and the car, and
	 * the name, prices and title text.
	 */
	private Device goodInfoForInit = null;

	/**
	 * Static, so one count is shared by every instance of this activity; onResume reloads it from
	 * the car provider and the add-to-car click raises it locally.
	 */
	private static int shopCarCount = 0;

	/**
	 * Built at the end of initViews; check(), addToCar() and the click listeners read the selected
	 * color from it.
	 */
	private GoodColorsWrapper goodColorsWrapper = null;

	@Override
	protected DataFromServer queryData(String... params)
	{
		// Returns null because the good arrives with the Intent and loading on create is turned
		// off in initViews.
		return null;
	}

	@Override
	protected void initDataFromIntent()
	{
		// This must run before initViews, which hands saleList and basicList to the list adapters;
		// otherwise the adapters would get null lists.
		this.goodInfoForInit = IntentFactory
				.parseGoodDetailActivityIntent(getIntent());
		saleList = convertString2List(this.goodInfoForInit
				.getDevice_sale_info());
		basicList = convertString2List(this.goodInfoForInit
				.getDevice_basic_info());
	}

	/**
	 * 将商品信息字段的数据解析成List类型的数据.
	 * 
	 * @param _attr
	 *            待解析的商品信息数据内容
	 * @return List类型（一项占一行）的商品信息数据
	 */
	private List<Map<String, Object>> convertString2List(String _attr)
	{
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (!CommonUtils.isStringEmpty(_attr))
		{
			// The regex is a character class, so each single '|' is a separator: "a||b" splits
			// into "a", "" and "b", and the empty piece is dropped below.
			String[] temp = _attr.split("[||]");
			for (String s : temp)
			{
				// Skipping empty pieces keeps leading, trailing or doubled separators from making
				// blank rows; a null or empty input gives an empty list.
				if (!CommonUtils.isStringEmpty(s))
				{
					Map<String, Object> item = new HashMap<String, Object>();
					// The prefix makes each piece a bullet line, so "8GB" becomes "· 8GB".
					item.put("SHOW_TEXT", "· " + s);
					list.add(item);
				}
			}
		}
		return list;
	}

	@Override
	protected void initViews()
	{
		setContentView(R.layout.common_mall_shop_layout_good_detail);

		viewGoodName = (TextView) findViewById(R.id.common_mall_shop_layout_good_detail_goodNameView);
		viewGoodPrice = (TextView) findViewById(R.id.common_mall_shop_layout_good_detail_goodPriceView);
		viewCurrencyType = (TextView) findViewById(R.id.common_mall_shop_layout_good_detail_goodCurrencyTypeView);
		viewRefPrice = (TextView) findViewById(R.id.common_mall_shop_layout_good_detail_refPriceView);

		btnPurchase = (Button) findViewById(R.id.common_mall_shop_layout_good_detail_purchaseBtn);
		btnAddToCar = (Button) findViewById(R.id.common_mall_shop_layout_good_detail_addToShopcarBtn);

		shopCar = (Button) findViewById(R.id.common_mall_shop_layout_good_detail_shopcar);
		shopCarCountView = (TextView) findViewById(R.id.common_mall_shop_layout_good_detail_shopcar_count);

		goodDetailTitleView = (TextView) findViewById(R.id.common_mall_shop_layout_good_detail_title);
		backBtn = findViewById(R.id.common_mall_shop_layout_good_detail_back);

		// 初始化 商品销售信息
		saleListView = (ListView) this
				.findViewById(R.id.common_mall_shop_good_detail_sale_info_listView);
		// 初始化 基本信息
		basicListView = (ListView) this
				.findViewById(R.id.common_mall_shop_good_detail_basic_info_listView);

		// Both lists only display text, so they are disabled and ignore taps.
		basicListView.setEnabled(false);
		saleListView.setEnabled(false);

		saleListView.setAdapter(new SimpleAdapter(this, saleList,
				R.layout.common_mall_shop_good_detail_sale_info_list_item,
				new String[]
				{ "SHOW_TEXT" }, new int[]
				{ R.id.common_mall_shop_good_detail_sale_info_item_text }));
		basicListView.setAdapter(new SimpleAdapter(this, basicList,
				R.layout.common_mall_shop_good_detail_basic_info_list_item,
				new String[]
				{ "SHOW_TEXT" }, new int[]
				{ R.id.common_mall_shop_good_detail_basic_info_item_text }));

		// Called after the adapters are set, so the helper works on the rows just bound.
		Utility.setListViewHeightBasedOnChildren(basicListView);
		Utility.setListViewHeightBasedOnChildren(saleListView);

		// 标题
		String title = $$(R.string.common_mall_shop_good_detail_title1);
		String titleUnknow = $$(R.string.common_mall_shop_good_detail_title2);
		// With no good passed, the second title string is shown; otherwise the good's short name
		// is formatted into the first string with MessageFormat.
		goodDetailTitleView.setText(goodInfoForInit != null ? MessageFormat
				.format(title, goodInfoForInit.getDevice_short_name())
				: titleUnknow);

		// 商品数据已由Intent传入，创建时无需再加载，直接显示
		this.setLoadDataOnCreate(false);
		// Because the data is already here, refreshToView is called directly with the Device
		// instead of waiting for a load.
		this.refreshToView(goodInfoForInit);

		// Created last because its constructor looks up the gallery, dots and color grid on this
		// activity and starts the color request at once.
		this.goodColorsWrapper = new GoodColorsWrapper();
	}

	/** 专用于颜色及对应颜色下的图片的集合管理，方便管理 */
	private class GoodColorsWrapper
	{
		private GridView gridViewColorBtns = null;
		private MyGridViewAdapter myGridViewAdapter = null;

		private Gallery galeryPics = null;
		private IndicationDotList mDotList = null;
		private PicsOfColorGalleryAdapter galleryAdapter = null;

		/** 当前浏览的商品的图片索引号 */
		private int currentSelectedPicIndex = 0;
		/** 当前选中的颜色 */
		private Color currentCheckedGoodColor = null;
		/**
		 * Position in colorList of the highlighted color; starting at 0 makes the first loaded
		 * color the default in refreshDatas.
		 */
		private int currentCheckedGoodColorPosition = 0;

		/**
		 * These calls resolve to the wrapper's own initViews and initListeners, not the
		 * activity's. Views and listeners are set before the request starts, so the reply has
		 * adapters to fill.
		 */
		public GoodColorsWrapper()
		{
			// 异步刷新数据(将从服务端加载当前商品所拥有的不同颜色)
			initViews();
			initListeners();

			refreshDatasAsync();
		}

		private void initViews()
		{
			// These ids are looked up on the enclosing activity, so its content view must already
			// be set.
			galeryPics = (Gallery) findViewById(R.id.common_mall_shop_layout_good_detail_goodPicsGalery);
			mDotList = (IndicationDotList) findViewById(R.id.common_mall_shop_layout_good_detail_index_indication);
			// 初始化颜色GridView
			gridViewColorBtns = (GridView) findViewById(R.id.common_mall_shop_layout_good_detail_goodColorsGV);
			// Shares the activity's colorList, so colors added later appear after
			// notifyDataSetChanged.
			myGridViewAdapter = new MyGridViewAdapter(GoodDetailActivity.this,
					colorList,
					R.layout.common_mall_shop_layout_good_detail_girdview_item);
			gridViewColorBtns.setAdapter(myGridViewAdapter);

			// 让颜色GridView获取焦点
			gridViewColorBtns.requestFocus();

			// 图片展示区域
			galleryAdapter = new PicsOfColorGalleryAdapter(
					GoodDetailActivity.this);
			galeryPics.setAdapter(galleryAdapter);
		}

		private void initListeners()
		{
			gridViewColorBtns
					.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						@Override
						public void onItemClick(AdapterView<?> adapterView,
								View view, int position, long id)
						{

							// 如果选择了不同的颜色：将在图片浏览区域显示该颜色对应的所有图片
							if (currentCheckedGoodColorPosition != position)
							{
								adapterView
										.getChildAt(
												currentCheckedGoodColorPosition)
										.setBackgroundDrawable(
												getResources()
														.getDrawable(
																R.drawable.common_good_detail_color_nor));
								view.setBackgroundDrawable(getResources()
										.getDrawable(
												R.drawable.common_good_detail_color_selected));
								currentCheckedGoodColorPosition = position;

								View checkedBtn = view
										.findViewById(R.id.common_mall_shop_layout_good_detail_girdview_item_radio);
								// The clicked color comes from the tag on the cell's radio view,
								// not from colorList, and is cast without a check.
								Object checkedColorObj = checkedBtn.getTag();

								Color checkedColor = (Color) checkedColorObj;

								switchColorPicsToShow(checkedColor
										.getPicsOfColor());

								// Stored after the pictures are switched; check() and addToCar
								// read it.
								currentCheckedGoodColor = checkedColor;
							}

						}
					});

			galeryPics.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id)
				{
					// 以下信息是进入下一个Activity后必须的：
					// 1 当前颜色下的图片objs
					// 2 哪张被点击的
					Intent intent = new Intent(GoodDetailActivity.this,
							GoodDetailPicShowerActivity.class);
					// The next activity gets the current color's whole picture list plus the
					// clicked position, so it can open on that picture.
					intent.putExtra("PicOfColor",
							currentCheckedGoodColor.getPicsOfColor());
					intent.putExtra("position", position);
					startActivity(intent);
				}
			});
			galeryPics
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
					{
						@Override
						public void onItemSelected(AdapterView<?> adapterView,
								View view, int position, long id)
						{
							// 修改指示点
							mDotList.setIndex(position);

							currentSelectedPicIndex = position;
						}

						@Override
						public void onNothingSelected(AdapterView<?> adapterView)
						{
						}
					});
		}

		/**
		 * 异步刷新当前商品下所有的颜色。
		 */
		public void refreshDatasAsync()
		{
			// The anonymous subclass supplies processDataAfterSucess, which onPostExecute calls on
			// the UI thread, so refreshDatas may touch views.
			DataRefreshAsyncTask task = new DataRefreshAsyncTask(
					GoodDetailActivity.this)
			{
				@Override
				protected void processDataAfterSucess(ArrayList<Color> datas)
				{
					refreshDatas(datas);
				}
			};
			// The device id becomes params[0] in doInBackground and is sent as the request data.
			task.execute(goodInfoForInit.getDevice_id());
		}

		/**
		 * 将从服务端读到的该商品的所有颜色数据加载一下并显示出来.
		 * 
		 * @param _coloryOfGood
		 *            从服务端读到的该商品下的所有颜色数据
		 */
		private void refreshDatas(ArrayList<Color> _coloryOfGood)
		{
			// ** 显示所有的商品颜色
			GoodDetailActivity.this.colorList.addAll(_coloryOfGood);
			// The grid shares colorList, so notifying is enough to show the added colors.
			myGridViewAdapter.notifyDataSetChanged();

			// ** 更新商品图片
			if (_coloryOfGood.size() > 0)
			{
				// With currentCheckedGoodColorPosition still 0, the first color returned becomes
				// selected and its pictures are shown. An empty reply leaves no color selected, so
				// check() keeps refusing.
				switchColorPicsToShow(_coloryOfGood.get(
						currentCheckedGoodColorPosition).getPicsOfColor());
				currentCheckedGoodColor = _coloryOfGood
						.get(currentCheckedGoodColorPosition);
			}
		}

		/**
		 * 重置指示器.
		 * 
		 * @param _picsOfColor
		 *            用于计算指示器显示的数量
		 */
		private void __resetIndicators(ArrayList<Pic> _picsOfColor)
		{
			// The dot count equals the picture count, so 4 pictures give 4 dots.
			mDotList.setCount(_picsOfColor.size());
		}

		/**
		 * 切换显示颜色对应的图片。
		 * 
		 * @param _picsOfColor
		 */
		private void switchColorPicsToShow(ArrayList<Pic> _picsOfColor)
		{

			// A color with no picture list leaves the gallery and dots as they were.
			if (_picsOfColor == null)
				return;

			currentSelectedPicIndex = 0; // 显示的是该商品的第1张图片

			// 显示该商品所有图片
			galleryAdapter.setListData(_picsOfColor);
			galleryAdapter.notifyDataSetChanged();

			// 显示重置指点器
			__resetIndicators(_picsOfColor);
			if (_picsOfColor.size() > 0)
			{
				// 滚动到中间来（前后可以滚动）
				int index = _picsOfColor.size() / 2;

				// Selects the middle picture so the user can scroll both ways: 5 pictures give
				// index 2, 4 give index 2, and 1 gives 0.
				galeryPics.setSelection(index);
			}
		}

		public Color getCurrentCheckedGoodColor()
		{
			// Null until a non-empty color list has arrived.
			return currentCheckedGoodColor;
		}
	}

	/**
	 * 检查当前是否已选择商品颜色
	 * 
	 * @return 检查通过，返回true；否则返回false
	 */
	private boolean check()
	{
		// 当前选中的颜色
		Color eColor = goodColorsWrapper.getCurrentCheckedGoodColor();
		// 如果为空，提示选择颜色
		if (null == eColor)
		{
			// No color is selected while the color request is pending, after it fails, or when the
			// good has no colors; the toast asks the user to pick one.
			WidgetUtils.showToast(
					GoodDetailActivity.this,
					$$(R.string.common_mall_shop_good_detail_select_color_toast),
					WidgetUtils.ToastType.INFO);// 请选择商品颜色
			return false;
		}

		return true;
	}

	/**
	 * 添加至购物车。
	 * 
	 * @param count
	 *            添加的数量
	 * 
	 * @return 商品列表中（不同的商品颜色认为是属于不同的商品项），该商品颜色下的数量
	 */
	private int addToCar(int count)
	{
		// ** 以下调用购物车的addToCar()方法实现添加至购物车
		// 返回值：商品列表中（不同的商品颜色认为是属于不同的商品项），该商品颜色下的数量
		return MallGlobal.getMallProviderInstance(GoodDetailActivity.this)
				.getRobotimeMall().getShopCarProvider()
				.addToCar(GoodDetailActivity.this,
						goodInfoForInit.getDevice_id(),
						goodColorsWrapper.getCurrentCheckedGoodColor().getColor_id(),
						goodColorsWrapper.getCurrentCheckedGoodColor().getColor_desc(),
						count);
	}

	@Override
	protected void initListeners()
	{
		// Purchase needs a logged-in user: otherwise the mall's unlogged handler runs and nothing
		// else happens.
		btnPurchase.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if(!MallGlobal.getMallProviderInstance(GoodDetailActivity.this).getRobotimeMall().isUserLogin())
				{
					MallGlobal.getMallProviderInstance(GoodDetailActivity.this).getRobotimeMall().processForUserUnLogin(GoodDetailActivity.this);
					return;
				}

				// check() must pass before addToCar, which reads the selected color's id and
				// description.
				if (!check())
					return;

				// A purchase adds one unit of the chosen color to the car and then opens order
				// confirmation, so the order is built from the car's contents.
				addToCar(1); // 添加至购物车
				// 跳转到“下单-确认收货地址”的Activity
				startActivity(IntentFactory
						.createOrderComfirmActivityIntent(GoodDetailActivity.this));
			}
		});

		// 添加至购物车按钮
		btnAddToCar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!check())
					return;

				// i is how many of this good in this color are now in the car; the toast below
				// shows it.
				int i = addToCar(1); // 添加至购物车
				
				if (shopCarCountView.getVisibility() != View.VISIBLE)
					shopCarCountView.setVisibility(View.VISIBLE);
				// The badge shows the count one higher before the field is updated: with
				// shopCarCount at 3 it shows "4" and the field becomes 4.
				shopCarCountView.setText(shopCarCount + 1 + "");
				shopCarCount += 1;

				// 显示提示信息
				WidgetUtils.showToast(GoodDetailActivity.this,
						MessageFormat.format(
								$$(R.string.common_mall_shop_good_detail_add_shop_car_toast),
								goodInfoForInit.getDevice_short_name(), i),
						WidgetUtils.ToastType.OK);
			}
		});

		// Opens the shopping car screen.
		shopCar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// 跳转到购物车
				startActivity(IntentFactory
						.createShopCarActivityIntent(GoodDetailActivity.this));
			}
		});

		backBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Closes this screen and returns to the previous one.
				GoodDetailActivity.this.finish();
			}
		});
	}

	@Override
	protected void refreshToView(Object dataToRefresh)
	{
		// The instanceof test also rejects null; anything that is not a Device is logged and shown
		// as a warning toast.
		if ((dataToRefresh != null) && (dataToRefresh instanceof Device))
		{
			Device good = (Device) dataToRefresh;

			viewGoodName.setText(good.getDevice_short_name());
			viewGoodPrice.setText(good.getSale_price());
			// The currency name comes from the renderer, looked up by the good's currency type id.
			viewCurrencyType.setText(""
					+ ObjectFactory.createCurrencyTypeRenderer().getNameById(
							good.getSale_currency_type()));
			// The reference price is prefixed with the currency name just shown, so name "X" and
			// price "99" give "X99".
			viewRefPrice.setText(viewCurrencyType.getText()
					+ good.getReference_price() + "");
			// 参考价格显示删除线（并抗锯齿）
			viewRefPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		}
		else
		{
			Log.w(TAG, "dateToView=" + dataToRefresh);
			WidgetUtils.showToast(GoodDetailActivity.this, "dateToView=" + dataToRefresh,
					WidgetUtils.ToastType.WARN);
		}
	}

	@Override
	protected void onResume()
	{
		// Reloaded on every resume, so the provider's total replaces any count raised locally or
		// changed on other screens.
		shopCarCount = MallGlobal.getMallProviderInstance(this)
				.getRobotimeMall().getShopCarProvider().getGoodsCount();

		// 根据购物车中正在购买的商品数量，来确定是否显示购物车数量控件，因为没有商品时就不显示
		if (shopCarCount == 0)
			shopCarCountView.setVisibility(View.GONE);
		else
		{
			// A zero count hides the badge; otherwise it shows the provider's total.
			shopCarCountView.setVisibility(View.VISIBLE);
			shopCarCountView.setText(shopCarCount + "");
		}
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning false keeps the options menu from being shown.
		return false;
	}

	/**
	 * 从服务端异步加载商品颜色数据的任务.
	 */
	private static abstract class DataRefreshAsyncTask extends
			AsyncTask<Object, Integer, DataFromServer>
	{
		/**
		 * Used only for the provider lookup and for HttpServiceFactory4A.isSuccess.
		 */
		private Activity activity = null;

		public DataRefreshAsyncTask(Activity context)
		{
			this.activity = context;
		}

		protected void onPreExecute()
		{
		}

		/**
		 * 核心计算线程代码必须在此方法中进行。
		 */
		protected DataFromServer doInBackground(Object... params)
		{
			// Runs on the background thread and sends params[0], the device id, as the request
			// data through the provider's no-auth service.
			return MallGlobal.getMallProviderInstance(activity).getRobotimeMall()
					.getNoNeedAuthedService().sendObjToServer(
							DataFromClient.n().setProcessorId(8003)
							.setJobDispatchId(2)
							.setActionId(7).setNewData(params[0]));
		}

		/**
		 * 将取回来的网络结果在此方法中进行界面刷新。
		 */
		@SuppressWarnings("unchecked")
		protected void onPostExecute(DataFromServer result)
		{
			// The subclass hook runs only when the result is non-null, is judged a success and
			// carries a non-null list; otherwise only a debug line is logged.
			if ((result != null)
					&& (HttpServiceFactory4A.isSuccess(result, activity)))
			{
				Log.d(TAG, "--成功");
				ArrayList<Color> datas = (ArrayList<Color>) result
						.getReturnValue();

				if (datas != null)
				{
					processDataAfterSucess(datas);
				}
			}
			else
				Log.d(TAG, "--失败");
		}

		/**
		 * Rainbow注释：本方法当从服务端取回数据后，对之进行的正常业务处理。
		 * 
		 * @param datas
		 *            从服务端取回、并放于ArrayList中的业务数据
		 */
		protected abstract void processDataAfterSucess(ArrayList<Color> datas);
	}

	/** 专用于商品对应颜色的图片集合的获取及显示的adapter */
	private static class PicsOfColorGalleryAdapter extends AListAdapter2<Pic>
	{
		/**
		 * Built with the mall's cached picture directory.
		 */
		private AsyncBitmapLoader asyncLoader = null;

		private int selectedListViewIndex = -1;

		public PicsOfColorGalleryAdapter(Activity context)
		{
			super(context,
					R.layout.common_mall_shop_layout_good_detail_pic_item);

			asyncLoader = new AsyncBitmapLoader(
					MallGlobal.getMallProviderInstance(context).getRobotimeMall().
							getGoodPicsCachedDirPath());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			boolean newView = false;
			// A new item view is inflated only when the gallery offers none to reuse.
			if (convertView == null)
			{
				newView = true;
			}

			try
			{
				Pic item = this.listData.get(position);

				if (newView)
				{
					convertView = layoutInflater.inflate(itemResId, null);
				}

				ImageView iv = (ImageView) convertView
						.findViewById(R.id.common_mall_shop_layout_good_detail_pic_item_imageView);

				// The URL is the mall's picture root plus the item's path. A null return means the
				// bitmap isn't ready, so the default picture shows until the callback sets the
				// real one and calls notifyDataSetChanged to redraw.
				Bitmap bp = asyncLoader
						.loadBitmap(
								iv,
										MallGlobal
												.getMallProviderInstance(getContext())
												.getRobotimeMall()
												.GOODS_PIC_HTTP_ROOT_URL()
												+ item.getPic_path(),
								new AsyncBitmapLoader.ImageCallBack()
								{
									@Override
									public void imageLoad(ImageView imageView,
											Bitmap bitmap)
									{
										imageView.setImageBitmap(bitmap);
										notifyDataSetChanged();
									}
								});
				// 图片尚未加载完成时先显示默认图片
				if (bp == null)
					iv.setImageResource(R.drawable.common_mall_default_pic);
				else
					iv.setImageBitmap(bp);
			}
			catch (OutOfMemoryError e)
			{
				// An OutOfMemoryError while loading is caught so the gallery keeps running; the
				// user is warned, and the view returned may lack its picture.
				Log.w(GoodDetailActivity.class.getSimpleName(),
						"商品图片显示内存不足,建议退出程序并重新进入.", e);

				Toast.makeText(getContext(), "商品图片显示内存不足,建议退出程序并重新进入.",
						Toast.LENGTH_SHORT).show();
			}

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
	}

	/** 一个RadioButton的扩展，用于专门为点击了颜色切换按钮后执行的操作的高内聚实现 */
	private static abstract class ColorSelectButton extends RadioButton
	{
		/**
		 * The pictures for this color, handed to fireCheckted when the button becomes checked.
		 */
		private ArrayList<Pic> picsOfColor = null;

		public ColorSelectButton(Context context, AttributeSet attrs,
				ArrayList<Pic> picsOfColor)
		{
			super(context, attrs);
			this.picsOfColor = picsOfColor;
			init();
		}

		public ColorSelectButton(Context context, ArrayList<Pic> picsOfColor)
		{
			this(context, null, picsOfColor);
		}

		private void init()
		{
			this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			// 不显示单选按钮的图标
			this.setButtonDrawable(R.drawable.null_pic);

			this.setTextColor(((Activity) getContext()).getResources()
					.getColor(R.color.rb_common_m00_text_black_666666_color));

			LinearLayout.LayoutParams linearLayoutP = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Keeps the current left padding plus 2, and sets top and bottom to 6 and right to 10.
			this.setPadding(this.getPaddingLeft() + 2, 6, 10, 6);
			this.setLayoutParams(linearLayoutP);

			this.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked)
				{
					// Only a change to checked fires, so a button being unchecked does not trigger
					// a second switch.
					if (isChecked)
					{
						fireCheckted(ColorSelectButton.this, picsOfColor);
					}
				}
			});
		}

		/**
		 * Subclasses decide what checking a color does with its pictures.
		 */
		protected abstract void fireCheckted(ColorSelectButton colorbtn,
				ArrayList<Pic> picsOfColor);
	}

	/** 一个界面指示指点器的扩展专用于图片指示显示的相关实现 */
	private static class IndicatorImageView extends ImageView
	{

		public IndicatorImageView(Context context)
		{
			this(context, null);
		}

		public IndicatorImageView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			init();
		}

		/** 初始化 */
		private void init()
		{
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Every dot gets 5 pixels of padding on each side and starts unselected.
			setPadding(5, 5, 5, 5);
			setLayoutParams(params);

			// 默认选择是未选中
			setIndicatorSelected(false);
		}

		/**
		 * 设置是否为选中状态
		 * 
		 * @param isSelected
		 */
		public void setIndicatorSelected(boolean isSelected)
		{
			// Selected shows the black dot, unselected the white dot.
			if (isSelected)
			{
				setImageResource(R.drawable.common_mall_guide_dot_black);
			}
			else
			{
				setImageResource(R.drawable.common_mall_guide_dot_white);
			}
		}
	}
}
