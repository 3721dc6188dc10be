/*
 * Shows one profile photo in full size with its view count, all taken from Intent extras set by
 * createIntent. For the owner a title-bar button asks for confirmation, then deletes the photo on
 * the server through deleteBinaryRes and closes with a result that tells the grid to reload. Voice
 * messages use the same delete path through deleteBinaryRes_pvoice.
 */
package com.renvovan.rainbowchat.logic.profile.photo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.widget.AsyncBitmapLoader;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

/**
 * 查看个人相册中的一张照片（由 {@link PhotosViewActivity} 打开），本人可删除它。
 * 删除后以 RESULT_OK 返回，extra {@link #EXTRA_DELETED} 为 true。
 * <p>
 * 本类也提供删除个人资源（照片、个人声音）的服务端调用。
 */
public class ViewPhotoActivity extends DataLoadableActivity
{
	/** 结果extra：照片已被删除 */
	public final static String EXTRA_DELETED = "__deleted__";

	/**
	 * Private extra keys; createIntent fills them and initDataFromIntent reads them back.
	 */
	private final static String EXTRA_RESOURCE_ID = "__resourceId__";
	private final static String EXTRA_FILE_NAME = "__fileName__";
	private final static String EXTRA_VIEW_COUNT = "__viewCount__";

	private String resourceId = null;
	private String fileName = null;
	private String viewCount = null;
	private boolean canMgr = false;

	private ImageView imageView = null;

	/**
	 * 查看照片的Intent。
	 *
	 * @param canMgr 是否可删除（本人的照片）
	 */
	public static Intent createIntent(Context context, PhotosViewActivity.IdentDTO dto, boolean canMgr)
	{
		// Copies the resource id, file name and view count out of the item, so the screen needs no
		// query of its own.
		Intent intent = new Intent(context, ViewPhotoActivity.class);
		intent.putExtra(EXTRA_RESOURCE_ID, dto.getResource_id());
		intent.putExtra(EXTRA_FILE_NAME, dto.getRes_file_name());
		intent.putExtra(EXTRA_VIEW_COUNT, dto.getView_count());
		intent.putExtra(com.renvovan.rainbowchat.utils.IntentFactory.EXTRA_CAN_MGR, canMgr);
		return intent;
	}

	/**
	 * 删除本人的一条个人声音（在后台线程中调用）。
	 *
	 * @return 服务端结果，成功时returnValue为"1"
	 */
	public static DataFromServer deleteBinaryRes_pvoice(String resourceId, String fileName)
	{
		// Same server call as photo deletion; both go through deleteBinaryRes.
		return deleteBinaryRes(resourceId, fileName);
	}

	/**
	 * 删除本人的一个个人资源（照片或个人声音）。
	 */
	private static DataFromServer deleteBinaryRes(String resourceId, String fileName)
	{
		UserElementEntity localUser = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
		// Without a logged-in user no request is sent and a default failure is returned; otherwise
		// the local user's uid is sent with the resource id and file name.
		if(localUser == null)
			return DataFromServer.createDefaultFailed();
		return HttpRestHelper.submitDeleteProfileResourceToServer(localUser.getUser_uid(), resourceId, fileName);
	}

	@Override
	protected void initDataFromIntent()
	{
		resourceId = getIntent().getStringExtra(EXTRA_RESOURCE_ID);
		fileName = getIntent().getStringExtra(EXTRA_FILE_NAME);
		viewCount = getIntent().getStringExtra(EXTRA_VIEW_COUNT);
		canMgr = getIntent().getBooleanExtra(com.renvovan.rainbowchat.utils.IntentFactory.EXTRA_CAN_MGR, false);
	}

	@Override
	protected void initViews()
	{
		customeTitleBarResId = R.id.screens_view_photo_titleBar;
		setContentView(R.layout.screens_view_photo);
		setTitle(R.string.screens_view_photo_title);

		if(canMgr)
		{
			Button btnDelete = getCustomeTitleBar().getRightGeneralButton();
			btnDelete.setText(R.string.general_delete);
			btnDelete.setVisibility(View.VISIBLE);
		}

		imageView = (ImageView) findViewById(R.id.screens_view_photo_imageView);
		TextView viewCountView = (TextView) findViewById(R.id.screens_view_photo_viewCountView);
		// A missing view count is shown as 0.
		viewCountView.setText(getString(R.string.screens_view_photo_view_count, viewCount == null ? "0" : viewCount));

		// The full photo is loaded by its plain file name, unlike the grid's thumbnail name, and
		// cached in the same local photo folder.
		AsyncBitmapLoader loader = new AsyncBitmapLoader(UploadPhotoHelper.getSendPhotoSavedDirHasSlash(this));
		Bitmap bm = loader.loadBitmap(imageView, UploadPhotoHelper.getPhotoDownloadURL(this, fileName), fileName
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
				imageView.setImageResource(R.drawable.common_default_img_no_border_fail_120dp_3x);
			}
		});
		// A cached bitmap shows at once; otherwise the placeholder stays until the callback sets
		// the photo or the failure image.
		if(bm != null)
			imageView.setImageBitmap(bm);
		else
			imageView.setImageResource(R.drawable.common_default_img_no_border_50dp_3x);
		// Everything shown came in with the Intent, so no load runs on create and queryData and
		// refreshToView have nothing to do.
		setLoadDataOnCreate(false);
	}

	@Override
	protected void initListeners()
	{
		// Viewers who do not own the photo get no delete action at all.
		if(!canMgr)
			return;
		getCustomeTitleBar().getRightGeneralButton().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				new MaterialDialog.Builder(ViewPhotoActivity.this)
						.title(R.string.general_prompt)
						.content(R.string.screens_view_photo_delete_hint)
						.positiveText(R.string.general_yes)
						.negativeText(R.string.general_no)
						.onPositive(new MaterialDialog.SingleButtonCallback()
						{
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
							{
								// Deletion starts only after the user confirms in the dialog.
								deletePhoto();
							}
						}).show();
			}
		});
	}

	@SuppressLint("StaticFieldLeak")
	private void deletePhoto()
	{
		new DataLoadingAsyncTask<Object, Integer, DataFromServer>(this, $$(R.string.general_submitting))
		{
			@Override
			protected DataFromServer doInBackground(Object... params)
			{
				return deleteBinaryRes(resourceId, fileName);
			}

			@Override
			protected void onPostExecuteImpl(Object result)
			{
				// On success the screen closes with RESULT_OK and EXTRA_DELETED set, which makes
				// PhotosViewActivity reload; otherwise it stays open and shows a warning.
				if("1".equals(result))
				{
					Intent data = new Intent();
					data.putExtra(EXTRA_DELETED, true);
					setResult(RESULT_OK, data);
					finish();
				}
				else
					WidgetUtils.showToast(ViewPhotoActivity.this, $$(R.string.general_faild), WidgetUtils.ToastType.WARN);
			}
		}.execute();
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		return null;
	}

	@Override
	protected void refreshToView(Object returnValue)
	{
	}
}
