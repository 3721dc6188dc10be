/*
 * Scans QR codes from the camera preview or from a picked image and routes the decoded text.
 * Camera frames are taken one at a time with a one-shot preview callback and decoded on a single
 * background thread. Each frame's result either goes to onDecoded on the main thread or, after a
 * short delay, leads to another frame request. The handled flag ends that loop and keeps the
 * camera from reopening. Picked images are downsampled, decoded on the same thread and passed to
 * the same onDecoded. onDecoded sets the result and then opens the group join screen, a friend's
 * info or a text dialog.
 */
package com.renvovan.rainbowchat.logic.zxing;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.selsatec.android.DataLoadableActivity;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.logic.sns_group.QRCodeJoinGroupActivity;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 扫一扫（二维码）界面，由消息、群组、查找好友界面以请求码100打开（调用者不处理结果，由本界面自己处理）。
 * <p>
 * 有摄像头（且已授权）时从预览画面逐帧识别，也可以从相册选一张二维码图片识别（zxing core）。识别到的内容：
 * <ul>
 * <li>群二维码（JSON，type 为 "group"，见 BitmapUtils.gernerateGroupQRCodeBitmap）：打开扫码入群界面；</li>
 * <li>个人二维码名片（JSON，含 "snid"，见 BitmapUtils.gernerateQRCodeBitmap）：是好友时打开其用户信息界面；</li>
 * <li>其它内容：显示出来。</li>
 * </ul>
 * 识别到内容后也以 RESULT_OK 返回，extra "result" 为二维码的文本。
 */
@SuppressWarnings("deprecation")
public class CaptureActivity extends DataLoadableActivity implements SurfaceHolder.Callback
{
	private final static String TAG = CaptureActivity.class.getSimpleName();

	/** 从相册选择二维码图片的请求码 */
	private final static int REQUEST_CODE_CHOOSE_IMAGE = 1;
	/** 从图片识别时图片长边的最大像素 */
	private final static int MAX_IMAGE_SIDE = 1024;
	/** 一帧没识别出来时，取下一帧前的等待（毫秒） */
	private final static long NEXT_FRAME_DELAY = 300;

	private SurfaceView surfaceView = null;
	private TextView viewHint = null;

	/**
	 * Non-null only between a successful open and closeCamera. surfaceReady tracks the holder, and
	 * the preview starts from whichever of the two becomes ready last.
	 */
	private Camera camera = null;
	private boolean surfaceReady = false;
	/** 已识别出结果（不再识别后续帧） */
	private boolean handled = false;

	/**
	 * One reader is shared by the camera and image paths; decode locks on it and resets it after
	 * each attempt.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	/**
	 * A single thread runs decodes one after another off the main thread; it is shut down in
	 * onDestroy.
	 */
	private final ExecutorService decodeExecutor = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	@Override
	protected void initViews()
	{
		customeTitleBarResId = R.id.screens_capture_titleBar;
		setContentView(R.layout.screens_capture);
		setTitle(R.string.screens_capture_title);

		surfaceView = (SurfaceView) findViewById(R.id.screens_capture_surfaceView);
		viewHint = (TextView) findViewById(R.id.screens_capture_hintView);
		surfaceView.getHolder().addCallback(this);

		// Restricts decoding to QR codes, reads the text as UTF-8 and trades speed for accuracy
		// with TRY_HARDER.
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		ArrayList<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
		formats.add(BarcodeFormat.QR_CODE);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		reader.setHints(hints);
		setLoadDataOnCreate(false);
	}

	@Override
	protected void initListeners()
	{
		findViewById(R.id.screens_capture_albumBtn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(Intent.createChooser(intent, $$(R.string.screens_capture_album)), REQUEST_CODE_CHOOSE_IMAGE);
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The camera is opened on every resume and released on every pause, so it is not held
		// while this screen is hidden.
		openCamera();
	}

	@Override
	protected void onPause()
	{
		closeCamera();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// shutdownNow interrupts a running decode and drops queued ones; a result that is already
		// posted reaches onDecoded, which ignores it while the activity is finishing.
		decodeExecutor.shutdownNow();
		super.onDestroy();
	}

	//------------------------------------------------------------------- 摄像头预览

	private void openCamera()
	{
		// If the camera is already open or a result was already taken there is nothing to do, so
		// coming back from another screen does not restart scanning.
		if(camera != null || handled)
			return;
		// With no camera or no CAMERA permission, only image picking is left, and the hint says
		// so.
		if(Camera.getNumberOfCameras() <= 0
				|| ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
		{
			viewHint.setText(R.string.screens_capture_no_camera);
			return;
		}
		try
		{
			camera = Camera.open();
			if(camera == null)
			{
				viewHint.setText(R.string.screens_capture_no_camera);
				return;
			}
			camera.setDisplayOrientation(90);
			viewHint.setText(R.string.screens_capture_hint);
			// If the surface already exists the preview starts now; otherwise surfaceCreated
			// starts it.
			if(surfaceReady)
				startPreview(surfaceView.getHolder());
		}
		catch (Exception e)
		{
			Log.w(TAG, "打开摄像头失败：" + e.getMessage(), e);
			camera = null;
			viewHint.setText(R.string.screens_capture_no_camera);
		}
	}

	private void closeCamera()
	{
		if(camera == null)
			return;
		try
		{
			// Drops any pending frame callback before stopping, so no frame is delivered to the
			// camera being released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
		}
		catch (Exception e)
		{
			Log.w(TAG, e.getMessage(), e);
		}
		// Release runs even when stopping threw, and the field is cleared so openCamera can open
		// the camera again.
		camera.release();
		camera = null;
	}

	private void startPreview(SurfaceHolder holder)
	{
		try
		{
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			// Scanning starts as soon as the preview runs.
			requestFrame();
		}
		catch (Exception e)
		{
			Log.w(TAG, "摄像头预览失败：" + e.getMessage(), e);
		}
	}

	/**
	 * 取下一帧预览画面来识别。
	 */
	private void requestFrame()
	{
		if(camera == null || handled)
			return;
		// Each one-shot callback delivers a single frame, and the next frame is requested only
		// after this one has been decoded.
		camera.setOneShotPreviewCallback(new Camera.PreviewCallback()
		{
			@Override
			public void onPreviewFrame(final byte[] data, Camera cam)
			{
				// camera is null once closed, so a frame that arrives after closeCamera is
				// dropped.
				if(data == null || camera == null)
					return;
				// The size is read here, before the handoff, because the camera may be released
				// before the background decode runs.
				final Camera.Size size = cam.getParameters().getPreviewSize();
				decodeExecutor.execute(new Runnable()
				{
					@Override
					public void run()
					{
						// 预览帧默认为NV21格式，其前 width*height 个字节即亮度数据
						final String text = decode(new PlanarYUVLuminanceSource(data, size.width, size.height
								, 0, 0, size.width, size.height, false));
						mainHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								// A hit goes to onDecoded. A miss waits NEXT_FRAME_DELAY (300 ms)
								// and asks again, and requestFrame itself stops once the camera is
								// closed or handled is set.
								if(text != null)
									onDecoded(text);
								else
									mainHandler.postDelayed(new Runnable()
									{
										@Override
										public void run()
										{
											requestFrame();
										}
									}, NEXT_FRAME_DELAY);
							}
						});
					}
				});
			}
		});
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		surfaceReady = true;
		if(camera != null)
			startPreview(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Cleared so that a camera reopened later starts its preview only when a new surface is
		// created.
		surfaceReady = false;
	}

	//------------------------------------------------------------------- 识别

	/**
	 * 识别亮度数据中的二维码。
	 *
	 * @return 二维码的文本，没有识别出来时返回null
	 */
	private String decode(LuminanceSource source)
	{
		// Locked because decodeWithState keeps state in the shared reader. The reset in finally
		// clears that state for the next call, even after a failure.
		synchronized(reader)
		{
			try
			{
				Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
				return result == null ? null : result.getText();
			}
			catch (Exception e)
			{
				// zxing throws when no code is found; every exception is treated as no result.
				return null;
			}
			finally
			{
				reader.reset();
			}
		}
	}

	/**
	 * 识别一张图片中的二维码。
	 */
	String decode(Bitmap bitmap)
	{
		// Copies the ARGB pixels with a row stride of w; a 1000x800 bitmap needs 800000 ints.
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		return decode(new RGBLuminanceSource(w, h, pixels));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Needs a returned Uri; a cancelled picker does nothing.
		if(requestCode == REQUEST_CODE_CHOOSE_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null)
			decodeImage(data.getData());
	}

	private void decodeImage(final Uri uri)
	{
		decodeExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				String text = null;
				try
				{
					// Loading and scanning run on decodeExecutor, off the main thread. A read
					// error or a null bitmap ends in the not-found dialog.
					Bitmap bitmap = loadBitmap(uri);
					if(bitmap != null)
						text = decode(bitmap);
				}
				catch (Exception e)
				{
					Log.w(TAG, "读取图片失败：" + e.getMessage(), e);
				}
				final String result = text;
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if(result != null)
							onDecoded(result);
						else
							new MaterialDialog.Builder(CaptureActivity.this)
									.title(R.string.general_tip)
									.content(R.string.screens_capture_not_found)
									.positiveText(R.string.general_ok)
									.show();
					}
				});
			}
		});
	}

	private Bitmap loadBitmap(Uri uri) throws Exception
	{
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the image size, without allocating pixels.
		opts.inJustDecodeBounds = true;
		InputStream in = getContentResolver().openInputStream(uri);
		if(in == null)
			return null;
		try
		{
			BitmapFactory.decodeStream(in, null, opts);
		}
		finally
		{
			in.close();
		}

		int sample = 1;
		// Doubles the sample while halving once more still leaves the long side at 1024 or more.
		// For a 4000 px side, 4000/2=2000 gives sample 2, then 4000/4=1000 stops, so the decode is
		// about 2000 px. Sides under 2048 px keep sample 1.
		while(Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= MAX_IMAGE_SIDE)
			sample *= 2;
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		in = getContentResolver().openInputStream(uri);
		// The first stream was consumed by the bounds pass, so the content is opened again for the
		// real decode.
		if(in == null)
			return null;
		try
		{
			return BitmapFactory.decodeStream(in, null, opts);
		}
		finally
		{
			in.close();
		}
	}

	//------------------------------------------------------------------- 结果处理

	/**
	 * 处理识别出的二维码内容。
	 */
	void onDecoded(String text)
	{
		// Only the first result is acted on, whether it came from a frame or an image; later posts
		// are ignored.
		if(handled || isFinishing())
			return;
		handled = true;
		// Stops the camera at once so no more frames are delivered while the next screen or dialog
		// appears.
		closeCamera();

		Intent result = new Intent();
		result.putExtra("result", text);
		// The raw text is set as the result before routing, so the caller gets it whichever branch
		// follows.
		setResult(RESULT_OK, result);

		JSONObject json = null;
		try
		{
			// JSON.parse may throw or return something other than an object; only a JSON object is
			// used for routing.
			Object o = JSON.parse(text);
			if(o instanceof JSONObject)
				json = (JSONObject) o;
		}
		catch (Exception e)
		{
			// 不是JSON：按普通文本处理
		}

		// A group code needs type "group" and a non-empty gid, and the whole text is passed to the
		// join screen.
		if(json != null && "group".equals(json.getString("type")) && !TextUtils.isEmpty(json.getString("gid")))
		{
			// 群二维码：打开扫码入群界面
			Intent intent = new Intent(this, QRCodeJoinGroupActivity.class);
			intent.putExtra(IntentFactory.EXTRA_JOIN_GROUP_INFO, text);
			startActivity(intent);
			finish();
		}
		else if(json != null && !TextUtils.isEmpty(json.getString("snid")))
			openUserBySnid(json.getString("snid"));
		else
			showTextResult(text);
	}

	/**
	 * 个人二维码名片：在好友列表中按snid找到此人并打开其用户信息界面。
	 */
	private void openUserBySnid(String snid)
	{
		UserElementEntity localUser = MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo();
		// Scanning one's own card shows a note instead of opening a profile.
		if(localUser != null && snid.equals(localUser.getUser_snid()))
		{
			showTextResult(getString(R.string.screens_capture_is_me));
			return;
		}
		// Only the roster is searched, so a snid that is not found there shows the not-found text.
		for(UserElementEntity ue : MyApplication.getInstance(this).getIMClientManager().getRosterProvider()
				.getRosterData(this, false).getDataList())
		{
			if(ue != null && snid.equals(ue.getUser_snid()))
			{
				// Opens the first matching friend's info and closes the scanner.
				startActivity(IntentFactory.createFriendInfoIntent(this, ue, 2, null));
				finish();
				return;
			}
		}
		showTextResult(getString(R.string.screens_capture_user_not_found));
	}

	private void showTextResult(String text)
	{
		// Touching outside is disabled, and both OK and a cancel close the screen.
		new MaterialDialog.Builder(this)
				.title(R.string.screens_capture_result)
				.content(text)
				.positiveText(R.string.general_ok)
				.canceledOnTouchOutside(false)
				.onPositive((dialog, which) -> finish())
				.cancelListener(dialog -> finish())
				.show();
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		// Nothing is loaded here; scanning drives the screen, and loading on create is switched
		// off in initViews.
		return null;
	}

	@Override
	protected void refreshToView(Object returnValue)
	{
	}
}
