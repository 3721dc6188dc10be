/*
 * Lists one user's photos as a thumbnail grid and lets the owner add more. The overrides
 * initDataFromIntent, initViews, initListeners, queryData and refreshToView plug into
 * DataLoadableActivity: the uid and canMgr come from the Intent, queryData fetches the rows, and
 * refreshToView parses them into IdentDTO items for PhotosAdapter. Results from ViewPhotoActivity
 * and the image chooser return through onActivityResult, and a deletion or a finished upload calls
 * loadData to fetch the list again.
 */
package com.renvovan.rainbowchat.logic.profile.photo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.widget.AListAdapter2;
import com.selsatec.android.widget.AsyncBitmapLoader;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.logic.chat_friend.sendimg.SendImageHelper;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.util.ArrayList;
import java.util.Vector;

/**
 * 用户个人相册界面（由个人资料界面、用户信息界面打开）。
 * <p>
 * 以缩略图网格显示用户的照片，点开后在 {@link ViewPhotoActivity} 中查看（本人可删除）；
 * 本人（可管理）还可以从相册选一张照片上传。关闭时把当前照片数以 "__current_count_" 返回。
 * <p>
 * 个人照片和个人声音（PVoiceViewActivity）共用本类的查询和解析方法：服务端返回的每行依次为
 * [文件名, 资源id, 文件大小, 可读的文件大小, 查看次数, 创建时间]。
 */
public class PhotosViewActivity extends DataLoadableActivity
{
	private final static String TAG = PhotosViewActivity.class.getSimpleName();

	/** 资源类型：个人照片 */
	public final static int RES_TYPE_PHOTO = 0;
	/** 资源类型：个人声音 */
	public final static int RES_TYPE_PVOICE = 1;

	/** 查看照片的请求码 */
	private final static int REQUEST_CODE_VIEW_PHOTO = 1;
	/** 选择要上传的照片的请求码 */
	private final static int REQUEST_CODE_CHOOSE_PHOTO = 2;

	/** 照片所属用户 */
	private String photosOfUid = null;
	/** 是否为本人（可上传、删除） */
	private boolean canMgr = false;

	private GridView gridView = null;
	private TextView viewEmpty = null;
	private PhotosAdapter adapter = null;

	/**
	 * 查询用户的个人照片或个人声音列表。
	 *
	 * @param resType {@link #RES_TYPE_PHOTO} 或 {@link #RES_TYPE_PVOICE}
	 * @return 成功时returnValue为JSON二维数组
	 */
	public static DataFromServer queryProfileResource(String uid, int resType)
	{
		return HttpRestHelper.queryProfileResourcesFromServer(uid, resType);
	}

	/**
	 * 把查询结果中的一行转为 {@link IdentDTO}。
	 */
	public static IdentDTO parseProfileResourceToIdentDTO(Vector<Object> row, String uid, int resType)
	{
		IdentDTO dto = new IdentDTO();
		dto.user_uid = uid;
		dto.res_type = resType;
		dto.res_file_name = column(row, 0);
		dto.resource_id = column(row, 1);
		dto.res_size = column(row, 2);
		dto.res_human_size = column(row, 3);
		dto.view_count = column(row, 4);
		dto.create_time = column(row, 5);
		return dto;
	}

	private static String column(Vector<Object> row, int index)
	{
		// A missing row, a short row or a null cell gives null instead of an exception. Gson reads
		// JSON numbers as Double, so whole values lose the fraction: 3.0 becomes "3", 2.5 stays
		// "2.5", and text is returned as is.
		if(row == null || index >= row.size() || row.get(index) == null)
			return null;
		Object o = row.get(index);
		// 数字经Gson解析后是Double，整数时去掉“.0”
		if(o instanceof Double && ((Double) o) == Math.floor((Double) o))
			return String.valueOf(((Double) o).longValue());
		return String.valueOf(o);
	}

	@Override
	protected void initDataFromIntent()
	{
		// canMgr defaults to false when the Intent does not carry it.
		photosOfUid = getIntent().getStringExtra(IntentFactory.EXTRA_UID);
		canMgr = getIntent().getBooleanExtra(IntentFactory.EXTRA_CAN_MGR, false);
	}

	@Override
	protected void initViews()
	{
		customeTitleBarResId = R.id.screens_photos_view_titleBar;
		setContentView(R.layout.screens_photos_view);
		setTitle(canMgr ? R.string.screens_photos_view_title_mine : R.string.screens_photos_view_title_other);

		// Only the owner gets the upload button; initListeners attaches its click handler under
		// the same condition.
		if(canMgr)
		{
			Button btnUpload = getCustomeTitleBar().getRightGeneralButton();
			btnUpload.setText(R.string.screens_photos_view_upload);
			btnUpload.setVisibility(View.VISIBLE);
		}

		gridView = (GridView) findViewById(R.id.screens_photos_view_gridView);
		viewEmpty = (TextView) findViewById(R.id.screens_photos_view_emptyView);
		adapter = new PhotosAdapter(this);
		gridView.setAdapter(adapter);
	}

	@Override
	protected void initListeners()
	{
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Opened for result, so a deletion in the photo screen can trigger a reload in
				// onActivityResult.
				IdentDTO dto = adapter.getItem(position);
				startActivityForResult(ViewPhotoActivity.createIntent(PhotosViewActivity.this, dto, canMgr), REQUEST_CODE_VIEW_PHOTO);
			}
		});

		if(canMgr)
		{
			getCustomeTitleBar().getRightGeneralButton().setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Any app that can return an image may be chosen; the picked Uri arrives with
					// REQUEST_CODE_CHOOSE_PHOTO.
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(Intent.createChooser(intent, $$(R.string.user_info_choose_photo)), REQUEST_CODE_CHOOSE_PHOTO);
				}
			});
		}
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		// The params are ignored; the list always belongs to photosOfUid.
		return queryProfileResource(photosOfUid, RES_TYPE_PHOTO);
	}

	@Override
	protected void refreshToView(Object result)
	{
		ArrayList<IdentDTO> listData = new ArrayList<IdentDTO>();
		if(result != null)
		{
			// The result text is a JSON array of rows of mixed values, parsed into vectors of
			// Object and mapped by parseProfileResourceToIdentDTO.
			Vector<Vector<Object>> rows = new Gson().fromJson((String) result, new TypeToken<Vector<Vector<Object>>>(){}.getType());
			if(rows != null)
			{
				for(Vector<Object> row : rows)
					listData.add(parseProfileResourceToIdentDTO(row, photosOfUid, RES_TYPE_PHOTO));
			}
		}
		else
			Log.w(TAG, "result==null!!");

		// The list is replaced even on a null result, and the empty-state text shows exactly when
		// there are no photos.
		adapter.setListData(listData);
		adapter.notifyDataSetChanged();
		viewEmpty.setVisibility(listData.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result does nothing, whatever the request.
		if(resultCode != RESULT_OK)
			return;

		// Only a viewed photo that reports EXTRA_DELETED reloads the list; just looking at a photo
		// does not.
		if(requestCode == REQUEST_CODE_VIEW_PHOTO)
		{
			// 照片被删除后重新加载
			if(data != null && data.getBooleanExtra(ViewPhotoActivity.EXTRA_DELETED, false))
				loadData();
		}
		else if(requestCode == REQUEST_CODE_CHOOSE_PHOTO && data != null && data.getData() != null)
			uploadPhoto(data.getData());
	}

	/**
	 * 把选中的照片处理（缩小、生成缩略图）后上传到个人相册，完成后重新加载。
	 */
	@SuppressLint("StaticFieldLeak")
	private void uploadPhoto(final Uri source)
	{
		// Two stages: the background step prepares the chosen image in the local photo folder and
		// returns its file name, then on the main thread processImageUpload sends it and its
		// callback reports the outcome.
		new DataLoadingAsyncTask<Object, Integer, String>(this, $$(R.string.screens_photos_view_uploading))
		{
			@Override
			protected String doInBackground(Object... params)
			{
				return SendImageHelper.prepareImageForSend(PhotosViewActivity.this, source
						, UploadPhotoHelper.getSendPhotoSavedDirHasSlash(PhotosViewActivity.this));
			}

			@Override
			protected void onPostExecuteImpl(Object fileName)
			{
				// A null name means preparing the image failed, so nothing is uploaded.
				if(fileName == null)
				{
					WidgetUtils.showToast(PhotosViewActivity.this, $$(R.string.screens_photos_view_upload_faild), WidgetUtils.ToastType.ERROR);
					return;
				}
				SendImageHelper.processImageUpload(PhotosViewActivity.this, (String) fileName, new ChatMsgEntity.SendStatusSecondaryResult()
				{
					@Override
					public void processing()
					{
					}

					@Override
					public void processOk()
					{
						WidgetUtils.showToast(PhotosViewActivity.this, $$(R.string.screens_photos_view_upload_ok), WidgetUtils.ToastType.OK);
						// Reloading after an upload shows the new thumbnail and updates the count
						// that finish returns.
						loadData();
					}

					@Override
					public void processFaild()
					{
						WidgetUtils.showToast(PhotosViewActivity.this, $$(R.string.screens_photos_view_upload_faild), WidgetUtils.ToastType.ERROR);
					}
				}, true);
			}
		}.execute();
	}

	/**
	 * 关闭时把当前照片数传回上一界面，免得它重新查询。
	 */
	@Override
	public void finish()
	{
		Bundle data = new Bundle();
		// RESULT_OK is set on every close, including back, with the adapter's current count; 0 if
		// finish runs before initViews built the adapter.
		data.putInt("__current_count_", adapter == null ? 0 : adapter.getCount());
		Intent intent = new Intent();
		intent.putExtras(data);
		setResult(Activity.RESULT_OK, intent);
		super.finish();
	}

	/**
	 * 个人照片或个人声音的一项。
	 */
	public static class IdentDTO
	{
		/**
		 * All values except res_type are text as produced by column, so numbers arrive without a
		 * fraction.
		 */
		private String user_uid = null;
		private int res_type = RES_TYPE_PHOTO;
		private String resource_id = null;
		private String res_file_name = null;
		private String res_size = null;
		private String res_human_size = null;
		private String view_count = null;
		private String create_time = null;
		/** 下载状态（个人声音播放前下载时使用） */
		private final ChatMsgEntity.DownloadStatus downloadStatus = new ChatMsgEntity.DownloadStatus();

		public String getUser_uid()
		{
			return user_uid;
		}

		public int getRes_type()
		{
			return res_type;
		}

		public String getResource_id()
		{
			return resource_id;
		}

		public String getRes_file_name()
		{
			return res_file_name;
		}

		public String getRes_size()
		{
			return res_size;
		}

		public String getRes_human_size()
		{
			return res_human_size;
		}

		public String getView_count()
		{
			return view_count;
		}

		public String getCreate_time()
		{
			return create_time;
		}

		/**
		 * Each item owns its own status object, created with the item and never replaced.
		 */
		public ChatMsgEntity.DownloadStatus getDownloadStatus()
		{
			return downloadStatus;
		}
	}

	/**
	 * 照片缩略图网格的适配器。
	 */
	private class PhotosAdapter extends AListAdapter2<IdentDTO>
	{
		private final AsyncBitmapLoader asyncLoader;

		PhotosAdapter(Activity context)
		{
			super(context, R.layout.screens_photos_view_item);
			// Downloaded images are cached in the same local photo folder used for uploads.
			asyncLoader = new AsyncBitmapLoader(UploadPhotoHelper.getSendPhotoSavedDirHasSlash(context), 1024);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Rows are recycled, so the image is always reset below; otherwise a reused row could
			// show another photo.
			if(convertView == null)
				convertView = layoutInflater.inflate(itemResId, null);
			ImageView imageView = (ImageView) convertView.findViewById(R.id.screens_photos_view_item_imageView);
			IdentDTO dto = getItem(position);

			// The grid shows the thumbnail, named THUMB_FILE_NAME_PREFIX plus the file name, not
			// the full photo.
			String thumbName = SendImageHelper.THUMB_FILE_NAME_PREFIX + dto.getRes_file_name();
			Bitmap bm = asyncLoader.loadBitmap(imageView, UploadPhotoHelper.getPhotoDownloadURL(context, thumbName), thumbName
					, new AsyncBitmapLoader.ImageCallBack()
			{
				@Override
				public void imageLoad(ImageView imageView, Bitmap bitmap)
				{
					imageView.setImageBitmap(bitmap);
				}

				@Override
				public void imageLoadFaild(ImageView imageView)
				{
					imageView.setImageResource(R.drawable.common_default_img_no_border_50dp_3x);
				}
			}, 100, 100);
			// A non-null return is shown at once; with null the placeholder stays until the
			// callback sets the loaded image, or the same placeholder on failure.
			if(bm == null)
				imageView.setImageResource(R.drawable.common_default_img_no_border_50dp_3x);
			else
				imageView.setImageBitmap(bm);
			return convertView;
		}
	}
}
