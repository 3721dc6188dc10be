/*
 * Loads bitmaps for image views without blocking the caller: loadBitmap returns a hit from the
 * in-memory LruCache at once, and otherwise queues the request and returns null. Concurrent
 * requests for one key share a single background job; the first creates the pending list in
 * loading and submits to the shared three-thread pool, and later ones only join that list. The job
 * reads the local file or downloads it, decodes it with optional downsampling and caches the
 * result, then the main thread removes the pending list and answers each waiting request.
 */
package com.selsatec.android.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.selsatec.android.HttpFileDownloadHelper;
import com.selsatec.android.MD5Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步图片加载器：先查内存缓存，没有时在后台从本地缓存目录读取或从网络下载（下载的文件保存在缓存目录中），
 * 完成后在主线程中通过 {@link ImageCallBack} 交给调用者。
 * <p>
 * 内存缓存以图片的下载地址为键（见 {@link #clearCache(String)}）。
 */
public class AsyncBitmapLoader
{
	private static final String TAG = AsyncBitmapLoader.class.getSimpleName();

	/** 默认的内存缓存容量（KB） */
	private static final int DEFAULT_MEMORY_CACHE_KB = 8 * 1024;

	/** 所有加载器共用的后台线程池 */
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

	/**
	 * Bound to the main looper, so results reach the callbacks on the UI thread whatever thread
	 * called loadBitmap.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** 图片文件的本地缓存目录 */
	private final String cacheDir;

	/** 内存缓存 */
	private final LruCache<String, Bitmap> memoryCache;

	/** 正在加载中的图片（键 -> 等待结果的回调） */
	private final HashMap<String, List<PendingRequest>> loading = new HashMap<String, List<PendingRequest>>();

	/**
	 * 图片加载结果的回调（在主线程中执行）。
	 */
	public interface ImageCallBack
	{
		/**
		 * 图片加载成功。
		 */
		void imageLoad(ImageView imageView, Bitmap bitmap);

		/**
		 * 图片加载失败（默认什么都不做）。
		 */
		default void imageLoadFaild(ImageView imageView)
		{
		}
	}

	private static class PendingRequest
	{
		final ImageView imageView;
		final ImageCallBack callBack;
		final Observer fileNameObserver;

		PendingRequest(ImageView imageView, ImageCallBack callBack, Observer fileNameObserver)
		{
			this.imageView = imageView;
			this.callBack = callBack;
			this.fileNameObserver = fileNameObserver;
		}
	}

	/**
	 * @param cacheDir 图片文件的本地缓存目录
	 */
	public AsyncBitmapLoader(String cacheDir)
	{
		this(cacheDir, DEFAULT_MEMORY_CACHE_KB);
	}

	/**
	 * @param cacheDir 图片文件的本地缓存目录
	 * @param memoryCacheSizeKB 内存缓存的容量（KB）
	 */
	public AsyncBitmapLoader(String cacheDir, int memoryCacheSizeKB)
	{
		this.cacheDir = cacheDir;
		// Capacity and entry sizes are both in KB, and LruCache rejects a capacity of zero or
		// less; e.g. the default 8192 KB holds about 210 bitmaps of 100 by 100 pixels at 4 bytes
		// per pixel, each 40000 bytes counted as 39 KB.
		this.memoryCache = new LruCache<String, Bitmap>(Math.max(1, memoryCacheSizeKB))
		{
			@Override
			protected int sizeOf(String key, Bitmap value)
			{
				return Math.max(1, value.getByteCount() / 1024);
			}
		};
	}

	public Bitmap loadBitmap(ImageView imageView, String url, ImageCallBack callBack)
	{
		return loadBitmap(imageView, url, null, callBack, null, 0, 0, true);
	}

	public Bitmap loadBitmap(ImageView imageView, String url, String fileName, ImageCallBack callBack)
	{
		return loadBitmap(imageView, url, fileName, callBack, null, 0, 0, true);
	}

	public Bitmap loadBitmap(ImageView imageView, String url, String fileName, ImageCallBack callBack
			, int reqWidth, int reqHeight)
	{
		return loadBitmap(imageView, url, fileName, callBack, null, reqWidth, reqHeight, true);
	}

	/**
	 * 加载图片。
	 *
	 * @param imageView 要显示图片的组件（原样交回给回调）
	 * @param url 图片的下载地址（也是内存缓存的键）
	 * @param fileName 图片在本地缓存目录中的文件名，为 null 时由服务端或下载地址决定
	 * @param callBack 异步加载完成后的回调
	 * @param fileNameObserver 从网络下载完成后被通知（update 的参数为本地保存的文件名），可为 null
	 * @param reqWidth 期望的宽度（像素，用于解码时缩小图片，<=0 表示不缩小）
	 * @param reqHeight 期望的高度（像素）
	 * @param localFirst true 表示本地缓存文件存在时直接使用；false 表示总是先从网络下载最新的图片
	 *                   （下载失败时才使用本地文件）
	 * @return 内存缓存中已有的图片；没有时返回 null，加载完成后再通过回调交回
	 */
	public Bitmap loadBitmap(final ImageView imageView, final String url, final String fileName
			, final ImageCallBack callBack, final Observer fileNameObserver
			, final int reqWidth, final int reqHeight, final boolean localFirst)
	{
		// The url wins as the key and fileName is used only without a url, so the same file
		// requested with and without a url is cached under two keys.
		final String key = url != null ? url : fileName;
		if(key == null)
			return null;

		Bitmap cached = memoryCache.get(key);
		// A recycled bitmap cannot be drawn, so it counts as a miss.
		if(cached != null && !cached.isRecycled())
			return cached;

		synchronized (loading)
		{
			List<PendingRequest> pending = loading.get(key);
			// A load for this key is already running, so this request only waits for its result;
			// only the caller that creates the list submits a job.
			if(pending != null)
			{
				pending.add(new PendingRequest(imageView, callBack, fileNameObserver));
				return null;
			}
			pending = new ArrayList<PendingRequest>();
			pending.add(new PendingRequest(imageView, callBack, fileNameObserver));
			loading.put(key, pending);
		}

		EXECUTOR.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// The local name is fileName, or else MD5Util.getMD5 of the url, which is the name
				// clearCache deletes.
				String localName = fileName != null ? fileName : (url != null ? MD5Util.getMD5(url) : null);
				File localFile = (cacheDir != null && localName != null) ? new File(cacheDir, localName) : null;
				Bitmap bmp = null;
				String downloadedFileName = null;

				// With localFirst, an existing local file is decoded first, and a download happens
				// only if that gives no bitmap.
				if(localFirst && localFile != null && localFile.exists())
					bmp = decodeFile(localFile, reqWidth, reqHeight);

				if(bmp == null && url != null && cacheDir != null)
				{
					try
					{
						// 需要通知文件名的调用者使用服务端给出的文件名保存，其它情况按本地文件名保存
						File f = fileNameObserver != null
								? HttpFileDownloadHelper.download(url, cacheDir, null, localName, null)
								: HttpFileDownloadHelper.download(url, cacheDir, localName, null);
						bmp = decodeFile(f, reqWidth, reqHeight);
						// The saved name is recorded only when the file decoded, so observers
						// never hear of a file that gave no bitmap.
						if(bmp != null)
							downloadedFileName = f.getName();
					}
					catch (Exception e)
					{
						Log.w(TAG, "从" + url + "下载图片失败：" + e.getMessage());
					}
				}

				// 网络不可用时退而使用本地的缓存文件
				if(bmp == null && !localFirst && localFile != null && localFile.exists())
					bmp = decodeFile(localFile, reqWidth, reqHeight);

				if(bmp != null)
					memoryCache.put(key, bmp);

				final Bitmap result = bmp;
				final String savedName = downloadedFileName;
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						List<PendingRequest> pending;
						synchronized (loading)
						{
							// The list is removed under the lock before any callback runs, so a
							// later request starts a new list rather than joining one already
							// being delivered.
							pending = loading.remove(key);
						}
						if(pending == null)
							return;
						for(PendingRequest r : pending)
						{
							// Each callback is guarded separately, so one that throws does not
							// stop delivery to the others waiting on the same key.
							try
							{
								if(result != null)
								{
									if(r.callBack != null)
										r.callBack.imageLoad(r.imageView, result);
									if(savedName != null && r.fileNameObserver != null)
										r.fileNameObserver.update(null, savedName);
								}
								else if(r.callBack != null)
								{
									r.callBack.imageLoadFaild(r.imageView);
								}
							}
							catch (Exception e)
							{
								Log.w(TAG, "图片加载完成后的回调出错了：" + e.getMessage(), e);
							}
						}
					}
				});
			}
		});
		return null;
	}

	/**
	 * 清除指定下载地址的图片缓存：内存中的图片，以及未指定文件名时按下载地址命名的本地缓存文件，
	 * 下次加载时将重新从网络读取。
	 */
	public void clearCache(String url)
	{
		if(url == null)
			return;
		memoryCache.remove(url);
		if(cacheDir != null)
		{
			// Only the url-derived file is deleted; a file saved under an explicit fileName or a
			// server-given name stays on disk.
			File f = new File(cacheDir, MD5Util.getMD5(url));
			if(f.exists())
				f.delete();
		}
	}

	/**
	 * 解码图片文件，按期望的宽高缩小采样。
	 */
	private static Bitmap decodeFile(File f, int reqWidth, int reqHeight)
	{
		try
		{
			if(f == null || !f.exists())
				return null;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			if(reqWidth > 0 && reqHeight > 0)
			{
				// This pass reads only the image's dimensions without allocating pixels, so the
				// sample size is known before the real decode.
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
				int sample = 1;
				// Doubles the sample while the image at the next halving still covers both
				// requested sizes; e.g. 4000 by 3000 with 1000 by 750 requested goes 1, 2, 4 and
				// decodes at 1000 by 750.
				while(opts.outWidth / (sample * 2) >= reqWidth && opts.outHeight / (sample * 2) >= reqHeight)
					sample *= 2;
				opts = new BitmapFactory.Options();
				opts.inSampleSize = sample;
			}
			return BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
		}
		catch (OutOfMemoryError e)
		{
			// Running out of memory while decoding yields null, which the loader handles like any
			// failed decode.
			Log.w(TAG, "解码图片" + f + "时内存不足", e);
			return null;
		}
	}
}
