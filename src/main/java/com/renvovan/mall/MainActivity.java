/*
 * Mall home screen: header buttons for the cart, orders and recharge, a goods list and a picture
 * gallery fed by the goods provider, and a background timer that resends records left in a local
 * database to the server. initViews sets the layout and then builds two inner wrappers, one for
 * the recharge button and the resend timer, one for the list, gallery, dot indicator and async
 * goods refresh; both look up their views in that layout, so the layout must be set first.
 * onResume refreshes the cart badge, onDestroy cancels the timer, and back presses are handed to
 * the mall's doExit.
 */
package com.renvovan.mall;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.widget.AListAdapter2;
import com.selsatec.android.widget.AsyncBitmapLoader;
import com.selsatec.framework.dto.DataFromClient;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.mall.logic.score.DBAdapter;
import com.renvovan.mall.logic.score.RechargeActivity;
import com.renvovan.mall.logic.shop.GoodDetailActivity;
import com.renvovan.mall.logic.shop.GoodsProvider;
import com.renvovan.mall.logic.shop.IndicationDotList;
import com.renvovan.mall.logic.shop.OrderManageActivity;
import com.renvovan.mall.score.dto.TokenRechangeHistory;
import com.renvovan.mall.shop.dto.Device;
import com.renvovan.mall.shop.dto.Feature;
import com.renvovan.mall.shop.dto.SO;
import com.renvovan.rainbowchat.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * queryData and refreshToView are stubs here; the goods data reaches the screen through
 * ShopOperationWrapper's own async task.
 */
public class MainActivity extends DataLoadableActivity
{
	/** 充值界面的请求码 */
	public static final int REQUEST_TO_RECHARGEACTIVITY = 1;
	
	public static final String KPLAYER_SHOW_BACK = "__show_back___";

	/**
	 * Created in initViews and set to null in onDestroy.
	 */
	private ScoreOperationWrapper scoreOperationWrapper = null;
	
	private ShopOperationWrapper shopOperationWrapper = null;
	
	// 右上角购物车图标
	private Button shopCar = null;
	private Button myOrder = null;
	// 购物车商品条数
	private TextView shopCarCountView = null;
	// 购物车商品数量
	private static int shopCarCount;

	/**
	 * Reassigned to a fresh adapter on each timer run and on each successful resend.
	 */
	private DBAdapter mDBAdapter;
	// 重新提交本地遗留数据的定时器，界面销毁时取消
	private Timer resubmitTimer = new Timer();
	
	@Override
	protected void initViews()
	{
		// The layout must be in place before any findViewById call here and before the wrappers
		// are built, since both look up their views in it.
		this.setContentView(R.layout.common_mall_main_layout_entrance);
		
		shopCar = (Button) findViewById(R.id.common_mall_main_layout_entrance_header_shop_car);
		shopCarCountView = (TextView) findViewById(R.id.common_mall_main_layout_entrance_header_shop_car_count);
		myOrder = (Button) findViewById(R.id.common_mall_main_layout_entrance_header_my_order);
		
		// Building the score wrapper also schedules the resend timer, so it starts as soon as the
		// views exist.
		this.scoreOperationWrapper = new ScoreOperationWrapper();
		this.shopOperationWrapper = new ShopOperationWrapper();
	}
	
	@Override
	protected void initListeners()
	{
		// The cart opens without a login check, while the order button below requires a logged-in
		// user.
		shopCar.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				startActivity(IntentFactory.createShopCarActivityIntent(MainActivity.this));
			}
		});
		
		myOrder.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// When no user is logged in, the mall's processForUserUnLogin runs instead of
				// opening OrderManageActivity.
				if(!MallGlobal.getMallProviderInstance(MainActivity.this)
					.getRobotimeMall().isUserLogin())
					MallGlobal.getMallProviderInstance(MainActivity.this)
						.getRobotimeMall().processForUserUnLogin(MainActivity.this);
				else
				{
					Intent it =new Intent(MainActivity.this,OrderManageActivity.class);
					startActivity(it);
				}
			}
		});
	}


	@Override
	protected void initDataFromIntent()
	{
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		Log.d("XXXXXXXXXXXXXX","onCreate");	
		super.onCreate(savedInstanceState);		
	}	
	
	@Override
	protected void onStart() {
		Log.d("XXXXXXXXXXXXXX","onStart");	
		super.onStart();
	}
	
	@Override
	protected void onRestart() {
		Log.d("XXXXXXXXXXXXXX","onRestart");	
		super.onRestart();
	}

	@Override
	protected void onResume() {
		Log.d("XXXXXXXXXXXXXX","onResume");	
		
		// Read again on every resume so the badge reflects changes made on the cart screen; for
		// example 0 hides the badge and 3 shows "3".
		shopCarCount = MallGlobal.getMallProviderInstance(this).getRobotimeMall()
				.getShopCarProvider().getGoodsCount();
		if(shopCarCount == 0)
		{
			this.shopCarCountView.setVisibility(View.GONE);
		}
		else
		{
			Log.d("XXXXXXXXXXXXXX","执行");	
			this.shopCarCountView.setVisibility(View.VISIBLE);
			this.shopCarCountView.setText(""+shopCarCount);
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		Log.d("XXXXXXXXXXXXXX","onPause");	
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		Log.d("XXXXXXXXXXXXXX","onStop");	
		super.onStop();
	}
	
	@Override
	protected void onDestroy() 
	{
		Log.d("XXXXXXXXXXXXXX","onDestroy");	
		// Cancelling stops all future runs of the resend task, whose Timer thread would otherwise
		// keep firing after the screen is gone.
		resubmitTimer.cancel();
		this.scoreOperationWrapper = null;
		this.shopOperationWrapper = null;
		
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}
	
	@Override
	public void onBackPressed()
	{
		// super is not called, so leaving the screen is handled entirely by doExit.
		MallGlobal.getMallProviderInstance(this).getRobotimeMall()
			.doExit(this);
	}
    
	
	@Override
	protected DataFromServer queryData(String... params)
	{
		// No data is loaded through this path.
		return null;
	}
	
	@Override
	protected void refreshToView(Object dfs)
	{
	}
	
	/**
	 * 私有内部类：实现主界面积分操作功能模块内的组件控制功能。
	 * <p>
	 * 封装此 内部类后，可以减少和杂糅Activity生命周期方法的代码，提高可读性。
	 * 
	 */
	private class ScoreOperationWrapper
	{
		/**
		 * Header button that opens the recharge screen.
		 */
		private Button btnGoToChongZhi = null;
		
		public ScoreOperationWrapper()
		{
			initViews();
			initListeners();
			
			// First run comes 5 seconds after construction, then one every 30 seconds on the
			// Timer's own thread; each run reads all stored rows and starts one async resend per
			// row.
			resubmitTimer.schedule(new TimerTask() {      
				@Override      
		        public void run() {                
					// A new adapter is opened per run and closed in the finally block below.
					mDBAdapter = new DBAdapter(getApplication());
					// open db data
					mDBAdapter.open();
					Cursor mCursor = null;
					try {
						// get all data and move cursor point to first
						mCursor = mDBAdapter.getAll();    
						System.out.println("[LZ]============ 本地数据库遗留数据数量：" + mCursor.getCount());
						// The cursor is moved to the first row and then advanced once per loop
						// pass, getCount passes in all.
						mCursor.moveToFirst();
						// 逐条将本地遗留数据重新提交到服务端
				        for (int i = 0; i < mCursor.getCount(); i++) {
							// Each row supplies its id, its JSON content and the name of the class
							// that content was serialized from.
							String dataId = mCursor.getString(mCursor.getColumnIndex("key_id"));     
				            String dataContent = mCursor.getString(mCursor.getColumnIndex("content"));  
				            final String clsName = mCursor.getString(mCursor.getColumnIndex("cls_name"));  
				            
				            // Each row gets its own async task, given the row id, content and
				            // class name through execute.
				            new CommonDataAsync(MainActivity.this){
								@Override
								protected DataFromClient forDoInBackground(String dataContent, String clsName) 
								{
									// The class name picks the request: TokenRechangeHistory goes
									// to processor 8001 with action 0, SO goes to processor 8002
									// with action 1, both with job dispatch 1, and the JSON is
									// parsed back into the matching type.
									if(clsName.equals(TokenRechangeHistory.class.getCanonicalName())){	//充值记录
										DataFromClient dfc =
												// the token recharge history request to server
												 DataFromClient.n().setProcessorId(8001)
												.setJobDispatchId(1)
												.setActionId(0)
												.setNewData(JSON.parseObject(dataContent, TokenRechangeHistory.class));
												
										return dfc;
									}
									if(clsName.equals(SO.class.getCanonicalName())){	//商品订单（记录）
										DataFromClient dfc = 
												// the so order to server
												DataFromClient.n().setProcessorId(8002)
												.setJobDispatchId(1)
												.setActionId(1)
												.setNewData(JSON.parseObject(dataContent, SO.class));
										return dfc;
									}
									// Any other class name yields no request object.
									return null;
								}

								@Override
								protected void forOnPostExecute(DataFromServer dfs, String dataId) 
								{
									Log.v("TAG", "定时器服务端返回数据:");	
									// A row is deleted only when the response is non-null and
									// reports success, so failed rows stay stored and are read
									// again on the next timer run.
									if(dfs != null && dfs.isSuccess())
									{//只有发送到服务器成功之后，才删除本地数据
										// Opens a fresh adapter rather than the timer run's, which
										// that run closes in its finally block.
										mDBAdapter = new DBAdapter(getApplication());
										// open db data
										mDBAdapter.open();
										System.out.println("=======打开");	
										// Deletes by the row's key_id value.
										mDBAdapter.delete(dataId);
										System.out.println("======剩余 count : " + mDBAdapter.getAll().getCount());
										mDBAdapter.close();
										System.out.println("=======关闭");	
									}
								}
			            	}.execute(dataId, dataContent, clsName);
				            mCursor.moveToNext();
				        } 
					} catch (Exception e) {
						// Any exception ends only this run; the finally block still closes the
						// cursor and adapter, and the timer keeps scheduling later runs.
						e.printStackTrace();
					} finally{
						if(mCursor != null){
							mCursor.close();
						}
						mDBAdapter.close();

						System.out.println("=========定时器结束！");
					}

				}      
		    }, 5000,30000);   //第一个参数为延迟执行任务的执行时间，第2个参数为每隔多少时间调用一次
		}

		private void initViews()
		{
			btnGoToChongZhi = (Button) findViewById(R.id.common_mall_main_layout_entrance_header_chongzhi);
		}
		
		private void initListeners()
		{
			btnGoToChongZhi.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Started for a result under REQUEST_TO_RECHARGEACTIVITY.
					startActivityForResult(new Intent(MainActivity.this, RechargeActivity.class), REQUEST_TO_RECHARGEACTIVITY);
				}
			});
		}
	}
	
	/**
	 * 私有内部类：实现主界面商品操作功能模块内的组件控制功能。
	 * <p>
	 * 封装此 内部类后，可以减少和杂糅Activity生命周期方法的代码，提高可读性。
	 * 
	 */
	private class ShopOperationWrapper
	{
		private LinearLayout layoutInfiniteProgessBar = null;
		private ListView gridview = null;
		private DefaultListAdapter listAdapter = null;
		/**
		 * Holds the provider's roster taken once in initViews; DefaultListAdapter starts from it
		 * and getFeatures builds the gallery items from it.
		 */
		private ArrayList<Device>  staticListData = null;
		
		private ArrayList<Feature> features = null;
		private Gallery galeryPics = null;
		private IndicationDotList mDotList = null;
		private PicsGalleryAdapter galleryAdapter = null;
		
		public ShopOperationWrapper()
		{
			// Views come first because initDatas uses the adapters and progress bar that initViews
			// creates.
			initViews();
			initListeners();
			initDatas();
		}

		private void initViews()
		{
			// 商品列表没有初始化时候的进度条
			this.layoutInfiniteProgessBar = 
					(LinearLayout)findViewById(R.id.common_mall_main_layout_entrance_device_goodslist_infinite_progress_ll);
			
			// 设备列表
			this.gridview = (ListView) findViewById(R.id.common_mall_main_layout_entrance_device_devicesGridView);
			
			// Loaded only when still null; the wrapper is built once per screen.
			if(this.staticListData == null)
				this.staticListData = MallGlobal.getMallProviderInstance(MainActivity.this)
					.getRobotimeMall().getGoodsProvider().getRosterData();
			// 商品列表显示适配器
			listAdapter = new DefaultListAdapter(MainActivity.this);
			this.gridview.setAdapter(listAdapter);
			
			// 轮播图片的Gallery
			this.galeryPics = (Gallery) findViewById(R.id.common_mall_main_layout_entrance_header_picsGalery);
			this.galleryAdapter = new PicsGalleryAdapter(MainActivity.this);
			
			this.galeryPics.setAdapter(this.galleryAdapter);
			
			// 轮播图片下面的点标识
			this.mDotList = (IndicationDotList) findViewById(R.id.common_mall_main_layout_entrance_header_index_indication);
		}
		
		private void initListeners()
		{
			// A tap on a row opens the product portal for that row's Device.
			this.gridview.setOnItemClickListener(new DefaultItemClickListener());
			this.galeryPics.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id)
				{
					// Keeps the dot indicator on the same position as the selected gallery
					// picture.
					mDotList.setIndex(position);
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
					
				}
			});
			
			this.galeryPics.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
				}
			});
		}

		
		private void initDatas()
		{
			Log.d("XXXXXXXXXXXXXX","initDatas,isHasInit?"+MallGlobal.getMallProviderInstance(MainActivity.this)
					.getRobotimeMall().getGoodsProvider().isHasInit());	
			// 当首次进入时候是没有商品数据的，所以先刷新显示
			// 不过此时基本上不会有商品数据，所以本步骤相当于让界面显示出来而已
			refreshDatasToUI();
			// 异步从服务器刷新商品数据，成功后再刷新界面
			GoodsProvider goodsProvider = MallGlobal.getMallProviderInstance(MainActivity.this)
					.getRobotimeMall().getGoodsProvider();
			// Refreshes goods from the server asynchronously; the progress bar is shown and hidden
			// through these callbacks, and on success the list and gallery are redrawn.
			new GoodsProvider.DataRefreshAsyncTask(MainActivity.this, goodsProvider)
			{
				@Override
				protected void _showProgessBar()
				{
					MainActivity.ShopOperationWrapper.this.showProgessBar();
				}
				@Override
				protected void _hideProgessBar()
				{
					MainActivity.ShopOperationWrapper.this.hideProgessBar();
				}
				@Override
				protected void _dataLoadSucess()
				{
					MainActivity.ShopOperationWrapper.this.refreshDatasToUI();
				}
			}
			.execute();
		}

		private void showProgessBar()
		{
			this.layoutInfiniteProgessBar.setVisibility(View.VISIBLE);
		}

		private void hideProgessBar()
		{
			this.layoutInfiniteProgessBar.setVisibility(View.GONE);
		}

		private void refreshDatasToUI()
		{
			// The list takes the provider's current roster, while getFeatures builds the gallery
			// items from staticListData.
			this.listAdapter.setListData(MallGlobal.getMallProviderInstance(MainActivity.this)
					.getRobotimeMall().getGoodsProvider().getRosterData());
			features = getFeatures();
			this.galleryAdapter.setListData(this.features);
			// One dot per gallery item; for example 4 devices of which 2 have a Feature give 2
			// pictures and 2 dots.
			this.mDotList.setCount(this.features.size());
			
			// Both adapters are notified after their data is set, and the list height is then
			// recalculated so it measures the new rows.
			this.listAdapter.notifyDataSetChanged();
			this.galleryAdapter.notifyDataSetChanged();
			
			// 计算并动态设置ListView的总高度
			Utility.setListViewHeightBasedOnChildren(this.gridview);
		}
		
		private class DefaultListAdapter extends AListAdapter2<Device>
		{
			/**
			 * -1 stands for no selection; read and written only through the accessors below.
			 */
			private int selectedListViewIndex = -1;

			public DefaultListAdapter(Activity context)
			{
				super(context, R.layout.common_mall_main_layout_entrance_gridview_item);
			}
			
			@Override
			protected ArrayList<Device> createListData()
			{
				// Supplies the initial list before any setListData call.
				return MainActivity.ShopOperationWrapper.this.staticListData;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// A non-null convertView is a recycled row that only needs new values.
				boolean isViewInited = (convertView != null);
				
				final Device d = listData.get(position);
				if (!isViewInited)
				{
					// Inflated with no parent view.
					convertView = layoutInflater.inflate(itemResId, null); // 装载布局管理器
				}
				
				TextView textView = (TextView) convertView
						.findViewById(R.id.common_mall_main_layout_entrance_gridview_item_textView);
				ImageView imgView = (ImageView) convertView
						.findViewById(R.id.common_mall_main_layout_entrance_gridview_item_imageView);
				
				
				// 商品描述
				TextView tvGoodsNameView = (TextView) convertView
						.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_goodDescView);
				
				// 价格类型
				TextView tvGoodsPriceTypeView = (TextView) convertView
						.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_priceCurrencyView);
				
				// 商品销售价格
				TextView tGoodsPriceView = (TextView) convertView
						.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_goodPriceView);
				
				
				textView.setText(d.getDevice_short_name()); //商品品牌型号
				// The preview icon is picked by Utility from the device's short name, not
				// downloaded.
				imgView.setImageResource(Utility.getDefaultGoodPreviewIconRes(d.getDevice_short_name()));
				tvGoodsNameView.setText(d.getDevice_desc());    //商品描述
				// The currency label is a fixed Utility constant, the same for every row.
				tvGoodsPriceTypeView.setText(Utility.DEFAULT_CURRENCY_TYPE_NAME);
				tGoodsPriceView.setText(d.getSale_price());	//商品销售价格
				
				return convertView;
			}

			/**
			 * @return the selectedListViewIndex
			 */
			public int getSelectedListViewIndex()
			{
				return selectedListViewIndex;
			}

			/**
			 * @param selectedListViewIndex the selectedListViewIndex to set
			 */
			public void setSelectedListViewIndex(int selectedListViewIndex)
			{
				this.selectedListViewIndex = selectedListViewIndex;
			}
		}
		
		private class DefaultItemClickListener implements AdapterView.OnItemClickListener
		{
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id)
			{
				// Returns the Device the adapter holds at this position.
				Device d = (Device) a.getItemAtPosition(position);
				
				startActivity(IntentFactory.createGoodDetailPortalActivityIntent(MainActivity.this, d));
			}
		}

		private class PicsGalleryAdapter extends AListAdapter2<Feature>
		{
			private AsyncBitmapLoader asyncLoader = null;
			private int selectedListViewIndex = -1;
			
			public PicsGalleryAdapter(Activity context)
			{
				super(context, R.layout.common_mall_main_layout_entrance_pic_item);
				
				// Downloaded pictures are cached in the mall's goods picture directory.
				this.asyncLoader =  new AsyncBitmapLoader(
						MallGlobal.getMallProviderInstance(context).getRobotimeMall().getGoodPicsCachedDirPath());
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				boolean isViewInited = (convertView != null);
				
				try
				{
					Feature f = listData.get(position);
					
					if (!isViewInited)
						convertView = layoutInflater.inflate(itemResId, null); // 装载布局管理器
	
					ImageView imgView = (ImageView) convertView
							.findViewById(R.id.common_mall_main_layout_entrance_pic_item_imageView);
					
					// The picture URL is GOODS_PIC_HTTP_ROOT_URL followed by the feature's
					// pic_path; a non-null return is shown at once, otherwise the default picture
					// shows until the callback sets the loaded bitmap and refreshes the gallery.
					Bitmap b = this.asyncLoader.loadBitmap(imgView
							, MallGlobal.getMallProviderInstance(getContext()).getRobotimeMall().GOODS_PIC_HTTP_ROOT_URL()+ f.getPic_path()
							, new AsyncBitmapLoader.ImageCallBack() 
					{
						// 参数2=参数接收到bitmap图片
						public void imageLoad(ImageView imageView, Bitmap bitmap) 
						{
							imageView.setImageBitmap(bitmap);
							PicsGalleryAdapter.this.notifyDataSetChanged();
						}
					});
	
					if (b != null) 
					{
						imgView.setImageBitmap(b);	
					} 
					else 
					{
						imgView.setImageResource(R.drawable.common_mall_default_pic);					
					}
				}
				catch (OutOfMemoryError e)
				{
					// On running out of memory the picture is skipped, a warning is logged and a
					// toast shown, and convertView is returned as it stands.
					Log.w(GoodDetailActivity.class.getSimpleName(), "商品图片显示内存不足,建议退出程序并重新进入.", e);
					
					Toast.makeText(getContext(), "Product pictures show enough memory, it is recommended to exit the program and re-enter."
							, Toast.LENGTH_SHORT).show();
				}
				
				return convertView;
			}
			/**
			 * @return the selectedListViewIndex
			 */
			public int getSelectedListViewIndex()
			{
				return selectedListViewIndex;
			}
			/**
			 * @param selectedListViewIndex the selectedListViewIndex to set
			 */
			public void setSelectedListViewIndex(int selectedListViewIndex)
			{
				this.selectedListViewIndex = selectedListViewIndex;
			}
		}
		
		/**
		 * 获得主页滚动条上的展示项（因为要根据商品是否有展示图片判断）
		 * 
		 * @return everyFeatureList
		 */
		private ArrayList<Feature> getFeatures()
		{
			// Keeps only devices with a non-null Feature, in list order.
			ArrayList<Feature> everyFeatureList = new ArrayList<Feature>();
			for (Device d : staticListData)
			{
				if (null != d.getFeature())
				{
					everyFeatureList.add(d.getFeature());
				}
			}
			return everyFeatureList;
		}
	}
}
