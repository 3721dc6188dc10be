/*
 * Shows one image full screen and closes on any tap. The intent gives a source type, a path or
 * address, and a save directory; initViews binds the view fields that every later step uses.
 * showImage then either decodes a local file at once, or runs a download task that fills the
 * progress bar and decodes the saved file on success. Every failure ends in showHint with the
 * load-failed text, which hides the image and shows the hint area.
 */
package com.selsatec.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvovan.rainbowchat.R;
import com.selsatec.framework.dto.DataFromServer;

import java.util.ArrayList;

/**
 * 全屏查看一张图片：本地文件直接显示，网络图片先下载到指定目录（显示下载进度）再显示。点击任意处关闭。
 * <p>
 * 用 {@link IntentFactory#createImageViewActivityIntent_fromFile} 或
 * {@link IntentFactory#createImageViewActivityIntent_fromUrl} 打开。
 */
public class ImageViewActivity extends DataLoadableActivity
{
	private static final String TAG = ImageViewActivity.class.getSimpleName();

	protected int dataType = IntentFactory.DATA_FROM_FILE;
	protected String dataSrc = null;
	protected String saveDir = null;

	protected View layoutRoot = null;
	protected ImageView viewImage = null;
	protected View layoutLoading = null;
	protected ProgressBar progressBar = null;
	protected TextView viewHint = null;

	@Override
	protected void initDataFromIntent()
	{
		// The list is positional, as built by parseImageViewActivityIntent: index 0 is the Integer
		// source type, 1 the path or address and 2 the save directory, so these casts must keep
		// that order.
		ArrayList<Object> params = IntentFactory.parseImageViewActivityIntent(getIntent());
		dataType = (Integer) params.get(0);
		dataSrc = (String) params.get(1);
		saveDir = (String) params.get(2);
	}

	/**
	 * 本界面的布局（其中须有本类用到的各组件 id）。
	 */
	protected int getLayoutResId()
	{
		return R.layout.selsatec_image_view_activity;
	}

	@Override
	protected void initViews()
	{
		setContentView(getLayoutResId());
		layoutRoot = findViewById(R.id.selsatec_image_view_ac_root);
		viewImage = (ImageView) findViewById(R.id.selsatec_image_view_ac_imageView);
		layoutLoading = findViewById(R.id.selsatec_image_view_ac_loadingLL);
		progressBar = (ProgressBar) findViewById(R.id.selsatec_image_view_ac_progressBar);
		viewHint = (TextView) findViewById(R.id.selsatec_image_view_ac_hintView);
	}

	@Override
	protected void initListeners()
	{
		View.OnClickListener close = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		};
		layoutRoot.setOnClickListener(close);
		viewImage.setOnClickListener(close);
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		// 本界面不从服务端查询数据
		return null;
	}

	@Override
	protected void refreshToView(Object returnValue)
	{
		showImage();
	}

	/**
	 * 显示图片：本地文件直接显示，网络图片先下载。
	 */
	protected void showImage()
	{
		// A missing path or address goes straight to the failure hint without starting a download.
		if(dataSrc == null)
		{
			showHint(getString(R.string.selsatec_image_load_failed), false);
			return;
		}

		// Any type other than DATA_FROM_URL is treated as a local file path.
		if(dataType == IntentFactory.DATA_FROM_URL)
		{
			new HttpFileDownloadHelper.DownloadAsyncRoot(this, dataSrc, saveDir)
			{
				@Override
				protected void onPreExecute()
				{
					showHint(getString(R.string.selsatec_image_loading), true);
				}

				@Override
				protected void onProgressUpdate(Integer... values)
				{
					// The first progress value goes unchanged to the bar, which showHint in
					// onPreExecute has just reset to 0.
					progressBar.setProgress(values[0]);
				}

				@Override
				protected void onPostExecute_onSucess(String savedFilePath)
				{
					showImageFile(savedFilePath);
				}

				@Override
				protected void onPostExecute_onException(Exception e)
				{
					Log.w(TAG, "图片" + dataSrc + "下载失败：" + e.getMessage());
					showHint(getString(R.string.selsatec_image_load_failed), false);
				}
			}.execute();
		}
		else
		{
			showImageFile(dataSrc);
		}
	}

	/**
	 * 显示本地的图片文件（按屏幕大小缩小采样）。
	 */
	protected void showImageFile(String filePath)
	{
		Bitmap bmp = decodeForScreen(filePath);
		if(bmp == null)
		{
			showHint(getString(R.string.selsatec_image_load_failed), false);
			return;
		}
		layoutLoading.setVisibility(View.GONE);
		viewImage.setVisibility(View.VISIBLE);
		viewImage.setImageBitmap(bmp);
	}

	/**
	 * 显示提示文字（同时隐藏图片）。
	 *
	 * @param showProgress 是否显示进度条
	 */
	protected void showHint(String hint, boolean showProgress)
	{
		viewImage.setVisibility(View.GONE);
		layoutLoading.setVisibility(View.VISIBLE);
		progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
		progressBar.setProgress(0);
		viewHint.setText(hint);
	}

	/**
	 * The first pass sets inJustDecodeBounds, so it reads only width and height and allocates no
	 * pixels. A size of 0 or less means the file could not be read as an image. The sample size
	 * then doubles while one more halving would still leave both sides at least the screen's size.
	 * Example on a 1080x1920 screen with a 4320x7680 image: sample 2 gives 2160x3840 and sample 4
	 * gives 1080x1920, while 8 would give 540x960, so it stops at 4. An image smaller than the
	 * screen stays at 1.
	 */
	private Bitmap decodeForScreen(String filePath)
	{
		try
		{
			DisplayMetrics dm = getResources().getDisplayMetrics();
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, opts);
			if(opts.outWidth <= 0 || opts.outHeight <= 0)
				return null;
			int sample = 1;
			while(opts.outWidth / (sample * 2) >= dm.widthPixels && opts.outHeight / (sample * 2) >= dm.heightPixels)
				sample *= 2;
			BitmapFactory.Options real = new BitmapFactory.Options();
			real.inSampleSize = sample;
			return BitmapFactory.decodeFile(filePath, real);
		}
		catch (OutOfMemoryError e)
		{
			Log.w(TAG, "显示图片" + filePath + "时内存不足", e);
			return null;
		}
	}
}
