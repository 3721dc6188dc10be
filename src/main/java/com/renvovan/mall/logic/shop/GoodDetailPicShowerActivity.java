/*
 * Shows one colour's product pictures in a full-screen Gallery. The picture list and start
 * position come from the intent, and an adapter loads each picture from the mall's picture URL
 * root, using a disk cache directory. The current position is kept in a static field, so it
 * outlives this activity within the process. It is also the default when a later intent has no
 * "position" extra. Tapping any picture closes the screen.
 */
package com.renvovan.mall.logic.shop;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selsatec.android.widget.AListAdapter2;
import com.selsatec.android.widget.AsyncBitmapLoader;
import com.selsatec.android.widget.BaseActivity;
import com.renvovan.mall.MallGlobal;
import com.renvovan.mall.shop.dto.Pic;
import com.renvovan.rainbowchat.R;

import java.util.ArrayList;

/**
 * 商品图片展示界面实现类。
 * 
 */
public class GoodDetailPicShowerActivity extends BaseActivity
{
	private Gallery galeryPics = null;
	private PicsOfColorGalleryAdapter galleryAdapter = null;
	private ArrayList<Pic> picOfColor;
	/**
	 * Being static, this field is shared by all instances. Example: if the user last stopped on
	 * index 3 and the next intent has no "position" extra, the gallery reopens at index 3.
	 */
	private static int currentSelectedPicIndex = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_mall_shop_layout_good_detail_pic_shower);
		
		// 从intent中获取数据
		initDataFromIntent();

		// 界面UI初始化
		initViews();

		// 界面上各种监听事件初始化
		initListeners();
	}
	
	private void initDataFromIntent()
	{
		this.picOfColor = (ArrayList<Pic>)getIntent().getSerializableExtra("PicOfColor");
		// The current static value is passed as the default, so a missing extra keeps the last
		// viewed position.
		currentSelectedPicIndex = getIntent().getIntExtra("position", currentSelectedPicIndex);
	}
	
	private void initViews()
	{
		this.galeryPics = (Gallery) this.findViewById(R.id.common_mall_shop_layout_good_detail_shower_goodPicsGalery);
		
		this.galleryAdapter = new PicsOfColorGalleryAdapter(this);
		this.galleryAdapter.setListData(this.picOfColor);
		
		this.galeryPics.setAdapter(this.galleryAdapter);
		// The selection is set after the adapter is attached, so the index refers to the given
		// picture list.
		this.galeryPics.setSelection(currentSelectedPicIndex); //设置当前DefaultView的默认选中图片
		
	}
	
	private void initListeners()
	{

		this.galeryPics.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// This runs as the user scrolls, which keeps the static index in step with what is
				// on screen.
				currentSelectedPicIndex = position;
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		
		this.galeryPics.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Any tap, on any picture, simply closes the viewer.
				GoodDetailPicShowerActivity.this.finish();
			}
		});
	}
	

	/**
	 * A wrap-content image with 5-pixel padding that shows a black dot when selected and a white
	 * dot otherwise. It starts out unselected.
	 */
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

		private void init()
		{
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			setPadding(5, 5, 5, 5);
			setLayoutParams(params);
			setIndicatorSelected(false);
		}

		public void setIndicatorSelected(boolean selected)
		{
			if (selected) {
				setImageResource(R.drawable.common_mall_guide_dot_black);
			} else {
				setImageResource(R.drawable.common_mall_guide_dot_white);
			}
		}
	}
	

	private static class PicsOfColorGalleryAdapter extends AListAdapter2<Pic>
	{
		private AsyncBitmapLoader asyncLoader = null;
		private int selectedListViewIndex = -1;

		public PicsOfColorGalleryAdapter(Activity activity)
		{
			super(activity, R.layout.common_mall_shop_layout_good_detail_pic_item2);
			
			// The loader is tied to the mall's cache directory for product pictures.
			this.asyncLoader = new AsyncBitmapLoader(MallGlobal.getMallProviderInstance(activity).getRobotimeMall().getGoodPicsCachedDirPath());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			boolean viewCreated = false;
			if (convertView == null)
			{
				viewCreated = true;
			}
			
			Pic p = this.listData.get(position);
			
			try
			{
				if (viewCreated)
				{
					convertView = this.layoutInflater.inflate(this.itemResId, null);
				}
				
				// binding data
				ImageView pPicView = (ImageView) convertView.findViewById(R.id.common_mall_shop_layout_good_detail_pic_item_imageView);

				// The full URL is the picture root URL followed by the picture's relative path. A
				// non-null return is shown at once. A null return shows the default picture until
				// the callback puts the loaded bitmap on the view.
				Bitmap cacheBmp = this.asyncLoader.loadBitmap(
						pPicView, 
						MallGlobal.getMallProviderInstance(getContext()).getRobotimeMall().GOODS_PIC_HTTP_ROOT_URL() + p.getPic_path(), 
						new AsyncBitmapLoader.ImageCallBack()
						{
							public void imageLoad(ImageView imageView, Bitmap bitmap)
							{
								imageView.setImageBitmap(bitmap);
							}
						});

				if (cacheBmp == null)
				{
					pPicView.setImageResource(R.drawable.common_mall_default_pic);
				}
				else
				{
					pPicView.setImageBitmap(cacheBmp);
				}
			}
			catch(OutOfMemoryError e)
			{
				Log.w(GoodDetailActivity.class.getSimpleName(), "商品图片显示内存不足,建议退出程序并重新进入.", e);
				Toast.makeText(this.getContext(), "商品图片显示内存不足,建议退出程序并重新进入.", Toast.LENGTH_SHORT).show();
			}
			
			return convertView;
		}

		public int getSelectedListViewIndex() {
			return selectedListViewIndex;
		}

		public void setSelectedListViewIndex(int selectedListViewIndex) {
			this.selectedListViewIndex = selectedListViewIndex;
		}
	}
}
