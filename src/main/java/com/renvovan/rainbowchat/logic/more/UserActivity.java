/*
 * Shows the signed-in user's profile and lets them edit it: nickname, gender, area, status text,
 * description, avatar, and links to photos, voices and other account screens. initViews binds the
 * widgets, takes the local user into the shared field u, and fills the screen through
 * refreshNewFlags, refreshDatas and loadAvatar. initListeners opens input screens under request
 * codes, and onActivityResult turns their returned "content" extra into a DataAsyncTask
 * submission. When the server reports success, the task writes the new values into u and calls
 * refreshDatas, so u and the screen change only after a confirmed save.
 */
package com.renvovan.rainbowchat.logic.more;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.welrilix.baselib.tools.DialogUtil;
import com.welrilix.baselib.widgets.CustomAlertDialog;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.logic.more.avatar.AvatarHelper;
import com.renvovan.rainbowchat.logic.more.avatar.ProfileAvatarChangeWrapper;
import com.renvovan.rainbowchat.logic.more.avatar.ShowUserAvatar;
import com.renvovan.rainbowchat.logic.profile.ProfileHelper;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.BitmapUtils;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;

import java.lang.reflect.Field;

public class UserActivity extends DataLoadableActivity {
	// 页面跳转的请求码
	public final static int RESULT_CODE_FOR_UPLOAD_PHOTOS = 1;
	public final static int RESULT_CODE_FOR_UPLOAD_PVOICES = 2;
	/**
	 * Codes 3 to 6 come back with the edited text or chosen area in the "content" extra, which
	 * onActivityResult reads.
	 */
	public final static int RESULT_CODE_FOR_OTHER_INPUT = 3;
	public final static int RESULT_CODE_FOR_NICKNAME_INPUT = 4;
	public final static int RESULT_CODE_FOR_AUTOGRAPH_INPUT = 5;
	public final static int RESULT_CODE_FOR_SELECTED_AREA = 6;

	// 修改基本信息
	private static final int IS_CHANGE_BASE_INFO = 0;
	// 修改个性签名的内容
	private static final int IS_CHANGE_WHATSUP = 2;
	// 修改其它说明内容
	private static final int IS_CHANGE_OTHERCAPTION = 3;
	// 标识个人资料相册更新标志的键
	public final static String SHARED_PREFERENCES_KEY_MY$PROFILE_PHOTO_NEW = "__my_profile_photo_new__";
	// 标识个人资料动态发音更新标志的键
	public final static String SHARED_PREFERENCES_KEY_MY$PROFILE_VOICE_NEW = "__my_profile_voice_new__";
	private TextView nameTextView, uidTextView, emailTextView, user_info_phone_text, sexTextView, whatsupTextView, othercaptionTextView;
	private TextView viewPhotosCount = null;
	private TextView viewPVoiceCount = null;
	private Button nickNameLinerLayout, sexLinerLayout, whatsupLinerLayout, othercaptionLinerLayout, profilePhotoLinerLayout, profileVoiceLinerLayout, user_info_business_card, changePswBtn,btnBlacklist,btnLocation;

	private RelativeLayout rl_account_security;
	private ImageView viewAvatar = null;
	/**
	 * Same object returned by the IM client manager; it may be null, so the display methods check
	 * it, and DataAsyncTask mutates it after a successful save.
	 */
	private UserElementEntity u;
	private TextView tvLocation;

	/**
	 * Built in initViews after the first refreshDatas; it handles the take-photo and choose-photo
	 * flows and gets the activity results passed on from onActivityResult.
	 */
	private ProfileAvatarChangeWrapper profilePhotoWrapper = null;
		
	private final static String TAG = "UserActivity";
	


	@Override
	protected void initViews()
	{
		customeTitleBarResId = R.id.user_info_title_bar;
		setContentView(R.layout.user_info);

		nameTextView = (TextView) findViewById(R.id.user_info_name_text);
		uidTextView = (TextView) findViewById(R.id.user_info_uid_text);
		emailTextView = (TextView) findViewById(R.id.user_info_email_text);
		user_info_phone_text = (TextView) findViewById(R.id.user_info_phone_text);
		sexTextView = (TextView) findViewById(R.id.user_info_sex_text);
		changePswBtn = (Button) findViewById(R.id.user_info_update_psw_btn);
		btnBlacklist = (Button) findViewById(R.id.user_info_blacklist);
		whatsupTextView = (TextView) findViewById(R.id.user_info_update_whatsup_text);
		othercaptionTextView = (TextView) findViewById(R.id.user_info_update_othercaption_text);
		viewPhotosCount = (TextView) findViewById(R.id.user_info_photos_count);
		viewPVoiceCount = (TextView) findViewById(R.id.user_info_voices_count);
		viewAvatar = (ImageView)findViewById(R.id.main_more_settings_avatarView);

		nickNameLinerLayout = (Button) findViewById(R.id.user_info_nick_nameBtn);
		sexLinerLayout = (Button) findViewById(R.id.user_info_sexBtn);
		whatsupLinerLayout = (Button) findViewById(R.id.user_info_what_s_up_btn);
		othercaptionLinerLayout = (Button) findViewById(R.id.user_info_other_captionBtn);
		profilePhotoLinerLayout = (Button) findViewById(R.id.user_info_photosBtn);

		//名片
		user_info_business_card = (Button) findViewById(R.id.user_info_business_card);

		//位置
		btnLocation = (Button) findViewById(R.id.user_info_location);
		tvLocation = (TextView) findViewById(R.id.user_info_location_text);
		// 动态发音资料布局控件
		profileVoiceLinerLayout = (Button) findViewById(R.id.user_info_profilevoicesBtn);

		rl_account_security = (RelativeLayout) findViewById(R.id.rl_account_security);

		// 设置标题
		setTitle(R.string.user_info_title);
		
		// Turns off the base class's automatic load, so the screen is filled from the local user
		// through refreshDatas instead of queryData.
		setLoadDataOnCreate(false);

		// Read once here; the setters in DataAsyncTask change this same reference, so later
		// refreshDatas calls show the saved values.
		u = MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo();
		
		// 刷新新照片和新动态发音标识的显示
		refreshNewFlags();

		// 强制刷新一次显示内容
		refreshDatas();

		profilePhotoWrapper = new ProfileAvatarChangeWrapper(this, findViewById(R.id.user_info_MainLL));

		// 加载用户头像显示
		loadAvatar();
	}

	@Override
	protected void initListeners()
	{
		viewAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the logged-in user again at click time rather than using u, and does
				// nothing if none is available.
				UserElementEntity currentLoginUser = MyApplication.getInstance(UserActivity.this).getIMClientManager().getLocalUserInfo();
				if(currentLoginUser != null) {
					AvatarHelper.showAvatarImage(UserActivity.this, currentLoginUser.getUser_uid(), null);
				}		
			}
			});
		// 长按头像：拍照或从相册选择新头像
		viewAvatar.setOnLongClickListener(v -> {
			// Both menu entries delegate to profilePhotoWrapper; returning true marks the long
			// click as consumed, so the plain click handler that opens the full avatar is not also
			// run.
			CustomAlertDialog alertDialog = new CustomAlertDialog(this);
			alertDialog.addItem(getString(R.string.user_info_take_photo), () -> profilePhotoWrapper.doTakePhoto());
			alertDialog.addItem(getString(R.string.user_info_choose_photo), () -> profilePhotoWrapper.doChoosePhoto());
			alertDialog.show();
			return true;
		});

		nickNameLinerLayout.setOnClickListener(new View.OnClickListener()
	      {
	          @Override
	          public void onClick(View arg0)
	          {
	        	  // The 12 is used twice, in the hint text and as the input length limit; the
	        	  // current nickname (or an empty string) is the prefilled value.
	        	  Intent intent =IntentFactory.createInputContentActivityIntent(
	          			(Activity)context
	          			, $$(R.string.user_info_update_nick_name_title)
	          			, u == null ? "" : u.getNickname()
	          			, String.format(getString(R.string.enter_size_hint), 12)
	          			, 12
	          			, "name");
	          	startActivityForResult(intent, RESULT_CODE_FOR_NICKNAME_INPUT);
	          }
	      });
		
		whatsupLinerLayout.setOnClickListener(new View.OnClickListener()
	      {
	          @Override
	          public void onClick(View arg0)
	          {
	        	  // Same input screen as the nickname, limited to 60 characters and prefilled with
	        	  // the current status text.
	        	  Intent intent =IntentFactory.createInputContentActivityIntent(
	          			(Activity)context
	          			, $$(R.string.user_info_what_s_up)
	          			, u == null ? "" : u.getWhatsUp()
	          			, String.format(getString(R.string.enter_size_hint), 60)
	          			, 60
	          			, null);
	          	startActivityForResult(intent, RESULT_CODE_FOR_AUTOGRAPH_INPUT);
	          }
	      });
		
		othercaptionLinerLayout.setOnClickListener(new View.OnClickListener()
	      {
	          @Override
	          public void onClick(View arg0)
	          {
	        	  // Same input screen, limited to 250 characters and prefilled with the current
	        	  // description.
	        	  Intent intent =IntentFactory.createInputContentActivityIntent(
	          			(Activity)context
	          			, $$(R.string.user_info_other_instructions)
	          			, u == null ? "" : u.getUserDesc()
	          			, String.format(getString(R.string.enter_size_hint), 250)
	          			, 250
	          			, null);
	          	startActivityForResult(intent, RESULT_CODE_FOR_OTHER_INPUT);
	          }
	      });
		
		sexLinerLayout.setOnClickListener(new View.OnClickListener()
	      {
	          @Override
	          public void onClick(View arg0)
	          {
	        	  View genderView = getLayoutInflater().inflate(R.layout.user_info_update_gender, (RadioGroup) findViewById(R.id.user_info_update_gender_radio_group));
	        	  final RadioButton maleBtn = (RadioButton)genderView.findViewById(R.id.user_info_update_gender_male);
	        	  final RadioButton femaleBtn = (RadioButton)genderView.findViewById(R.id.user_info_update_gender_female);

	        	  // Female is preselected whenever u is null or the user is not marked as a man.
	        	  if(u != null && u.isMan())
	        		  maleBtn.setChecked(true);
	        	  else
	        		  femaleBtn.setChecked(true);
					// On save, gender goes to the server as "1" for male and "0" for female, along
					// with the unchanged nickname, uid and area. The submit is skipped only when a
					// male user keeps male; a female user who keeps female still triggers a
					// request.
					new MaterialDialog.Builder(UserActivity.this.context)
							.title(R.string.user_info_update_gender_title)
							.customView(genderView, false)  // noVerticalPadding
							.positiveText(R.string.general_save)
							.negativeText(R.string.general_cancel)
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									// 原为男性且仍选男性时不提交
									if(!(u.isMan() == true && maleBtn.isChecked()))
										new DataAsyncTask().execute(IS_CHANGE_BASE_INFO, u.getNickname(), (maleBtn.isChecked()?"1":"0"), u.getUser_uid(), u.getUserArea());
								}
							})
							.show();

	          }
	      });

		changePswBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				startActivity(IntentFactory.createRechargeIntent(UserActivity.this));
			}
		});
		user_info_business_card.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// A QR code bitmap is generated from the context and shared together with the
				// nickname.
				Bitmap bit = BitmapUtils.gernerateQRCodeBitmap(context);
				DialogUtil.showShareDialog(context, u.getNickname(), bit);
			}
		});
		
		profilePhotoLinerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if(u != null)
				{
					
					// The photos screen returns the current photo count, which onActivityResult
					// uses to update the badge.
					startActivityForResult(IntentFactory.createPhotosViewActivityIntent(UserActivity.this, u.getUser_uid(), true), RESULT_CODE_FOR_UPLOAD_PHOTOS);
				}
				
				// 更新本地新个人资料照片标识记录
				PreferencesToolkits.set(UserActivity.this, SHARED_PREFERENCES_KEY_MY$PROFILE_PHOTO_NEW, false);
				// 刷新新个人资料照片和个人资料动态发音标识显示
				refreshNewFlags();
			}
		});

		profileVoiceLinerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if(u != null)
				{
					startActivityForResult(IntentFactory.createPVoiceViewActivityIntent(UserActivity.this, u.getUser_uid(), true), RESULT_CODE_FOR_UPLOAD_PVOICES);
				}
				
				// 更新本地新个人资料动态发音标识记录
				PreferencesToolkits.set(UserActivity.this, SHARED_PREFERENCES_KEY_MY$PROFILE_VOICE_NEW, false);
				// 刷新新个人资料照片和个人资料动态发音标识显示
				refreshNewFlags();
			}
		});

		rl_account_security.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(IntentFactory.createUpdatePhoneActivityIntent(UserActivity.this));
			}
		});

		btnBlacklist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(IntentFactory.createBlacklistActivityIntent(UserActivity.this));
			}
		});

		btnLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current area string is passed in so the picker can start from it; the new
				// value comes back under RESULT_CODE_FOR_SELECTED_AREA.
				startActivityForResult(IntentFactory.createUserSelectLocationActivityIntent(UserActivity.this,u.getUserArea()),
					RESULT_CODE_FOR_SELECTED_AREA);
			}
		});

		// Called after all the listeners on this screen have been set.
		super.initListeners();
	}
	

	/**
	 * 刷新显示新个人资料照片和个人资料动态发音数量标识显示.
	 */
	private void refreshNewFlags() {
		View photosNewFlag = findViewById(R.id.user_info_photos_viewNewFlag);
		View voicesNewFlag = findViewById(R.id.user_info_voices_viewNewFlag);
		
		// 标识个人资料相册的最新到达标识
		if(PreferencesToolkits.is(this, SHARED_PREFERENCES_KEY_MY$PROFILE_PHOTO_NEW, true)) {
			photosNewFlag.setVisibility(View.VISIBLE);
		}
		else {
			photosNewFlag.setVisibility(View.GONE);
		}
		// 标识个人资料动态发音的最新到达标识
		if(PreferencesToolkits.is(this, SHARED_PREFERENCES_KEY_MY$PROFILE_VOICE_NEW, true)) {
			voicesNewFlag.setVisibility(View.VISIBLE);
		}
		else {
			voicesNewFlag.setVisibility(View.GONE);
		}
	}
	/**
	 * 遍历并显示控件数据.
	 */
	private void refreshDatas() {
		Log.e(TAG, "----> u="+u);
		if(u != null) {
			Log.e(TAG, "----> u is not null");
			nameTextView.setText(u.getNickname());
			String areaName = u.getUserArea();
			// Areas stored with '#' separators drop the part before the first '#', and any
			// remaining '#' becomes a space. "a#b#c" becomes "b c", "a#b" becomes "b", and a value
			// with no '#' is shown unchanged.
			if(areaName != null && areaName.contains("#")){
				areaName = u.getUserArea().substring(u.getUserArea().indexOf("#")+1);
				if(areaName.contains("#")){
					tvLocation.setText(areaName.replace("#", " "));
				}else{
					tvLocation.setText(areaName);
				}
			}else{
				tvLocation.setText(u.getUserArea());
			}

			// 按号码长度部分遮蔽手机号
			String phone = u.getUser_phone();
			// The last three digits are always kept. For length 11, "12345678901" becomes
			// "123****8901"; for 8 to 10, "123456789" becomes "123***789"; for 6 or 7, "1234567"
			// becomes "12**567". Lengths of 5 or less, or 12 or more, are shown unmasked.
			if(!TextUtils.isEmpty(phone) && phone.length()>5) {
				String strLast = phone.substring(phone.length()-3);
				switch (phone.length()) {
					case 11:
						phone = phone.substring(0,3) + "****" + phone.substring(phone.length()-4);
						break;
					case 8:
					case 9:
					case 10:
						phone = phone.substring(0,phone.length()-6) + "***" + strLast;
						break;
					case 6:
					case 7:
						phone = phone.substring(0,phone.length()-5) + "**" + strLast;
						break;
				}
			}
			// The area code and the (possibly masked) number are joined with a space.
			user_info_phone_text.setText(String.format("%s %s", u.getPhone_area(), phone));

			uidTextView.setText(u.getUser_uid());
			emailTextView.setText(u.getUser_mail());
			sexTextView.setText($$(u.isMan()?R.string.user_info_sex_male:R.string.user_info_sex_female));
			if(!CommonUtils.isStringEmpty(u.getWhatsUp(), true))
				whatsupTextView.setText(u.getWhatsUp());
			else
				whatsupTextView.setText($$(R.string.user_info_what_s_up_enter_hint));
			
			if(!CommonUtils.isStringEmpty(u.getUserDesc(), true))
				othercaptionTextView.setText(u.getUserDesc());
			else
				othercaptionTextView.setText($$(R.string.user_info_other_caption_hint));

			Log.e(TAG, "----> u.getUserAvatarFileName="+u.getUserAvatarFileName()
				+", isNull?"+(u.getUserAvatarFileName()!=null?false:true));
			// This check only logs; an empty avatar file name does not change what is displayed.
			if(CommonUtils.isStringEmpty(u.getUserAvatarFileName())){
				Log.e(TAG, "----> u.isMan?"+u.isMan());
			}
			
			// Counts are fetched again on every refresh, including after each successful edit.
			loadPhotosAndVoicesCount();
		}
	}

	/**
	 * 刷新照片数量显示.
	 * 
	 * @see #loadPhotosAndVoicesCount()
	 * @see #refreshPVoiceCount(int)
	 */
	private void refreshPhotoCountShow(int newPhotosCount) {
		// Zero or a negative count hides the badge instead of showing "0".
		if(newPhotosCount > 0){
			viewPhotosCount.setVisibility(View.VISIBLE);
			viewPhotosCount.setText(String.valueOf(newPhotosCount));
		}
		else
			viewPhotosCount.setVisibility(View.GONE);
	}
	
	/**
	 * 刷新动态语音数量显示.
	 * 
	 * @see #loadPhotosAndVoicesCount()
	 * @see #refreshPhotoCountShow(int)
	 */
	private void refreshPVoiceCount(int newPVoicesCount) {
		if(newPVoicesCount > 0){
			viewPVoiceCount.setVisibility(View.VISIBLE);
			viewPVoiceCount.setText(String.valueOf(newPVoicesCount));
		}
		else
			viewPVoiceCount.setVisibility(View.GONE);
	}

	/**
	 * 加载并显示用户头像.
	 * 
	 * @see ShowUserAvatar#showCahedAvatar()
	 */
	private void loadAvatar() {
		if(u != null)
		{
			// Shows the cached avatar at 120 by 120 in the same ImageView that initListeners makes
			// clickable.
			ShowUserAvatar sua = new ShowUserAvatar(this, u.getUser_uid(), 
					(ImageView)findViewById(R.id.main_more_settings_avatarView), false, 
					120, 120);
			sua.showCahedAvatar();
		}
	}
	
	@SuppressLint("StaticFieldLeak")
	private void loadPhotosAndVoicesCount() {
		// The anonymous subclass sends each count to its own display method. It reads
		// u.getUser_uid(), so it is only called from refreshDatas inside the u != null branch.
		ProfileHelper.QueryPhotosAndPVoiceCountAsyncTask qpav = new ProfileHelper.QueryPhotosAndPVoiceCountAsyncTask(UserActivity.this, u.getUser_uid()) {
			@Override
			protected void onPostExecute_findPhotoCount(int newPhotosCount)
			{
				refreshPhotoCountShow(newPhotosCount);
			}
			
			@Override
			protected void onPostExecute_findPVoiceCount(int newPVoicesCount)
			{
				refreshPVoiceCount(newPVoicesCount);
			}
			
		};
		qpav.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled or failed child screens change nothing, including the wrapper's photo handling
		// below.
		if(resultCode != RESULT_OK)
			return;

		// Only this branch returns early. The status-text, nickname and area results go on to the
		// profilePhotoWrapper call below.
		if (requestCode == RESULT_CODE_FOR_OTHER_INPUT) {
			new DataAsyncTask().execute(IS_CHANGE_OTHERCAPTION, data.getStringExtra("content")
					, u.getUser_uid());
			return;
		}
		else if (requestCode == RESULT_CODE_FOR_AUTOGRAPH_INPUT) {
			new DataAsyncTask().execute(IS_CHANGE_WHATSUP, data.getStringExtra("content")
					, u.getUser_uid());
		}
		else if (requestCode == RESULT_CODE_FOR_NICKNAME_INPUT) {
			// The nickname is resubmitted with the current sex and area, because the base-info
			// call sends all four fields together.
			new DataAsyncTask().execute(IS_CHANGE_BASE_INFO, data.getStringExtra("content"), u.getUser_sex(), u.getUser_uid(), u.getUserArea());
		}
		else if (requestCode == RESULT_CODE_FOR_SELECTED_AREA) {
			// An area change resends the current nickname and sex with the new area from the
			// picker.
			new DataAsyncTask().execute(IS_CHANGE_BASE_INFO, u.getNickname(), u.getUser_sex(), u.getUser_uid(), data.getStringExtra("content"));
		}
		
		// 保存在相册对话框中拍照时候回传的，一定会回传过来self参数
		if(requestCode != RESULT_CODE_FOR_UPLOAD_PHOTOS
				&& requestCode != RESULT_CODE_FOR_UPLOAD_PVOICES)
			profilePhotoWrapper.onParantActivityResult(requestCode, resultCode, data);
		// The photo and voice screens return the current item count under "__current_count_". That
		// count replaces the badge, and a count of 0 hides it. Every other request code has
		// already been passed to profilePhotoWrapper just above.
		if (requestCode == RESULT_CODE_FOR_UPLOAD_PHOTOS
				|| requestCode == RESULT_CODE_FOR_UPLOAD_PVOICES)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				Bundle mBundle = data.getExtras(); // data为B中回传的Intent
				if(mBundle != null)
				{
					int currentDataCount = mBundle.getInt("__current_count_");
					if(requestCode == RESULT_CODE_FOR_UPLOAD_PHOTOS)
					{
						viewPhotosCount.setText(String.valueOf(currentDataCount));
						refreshPhotoCountShow(currentDataCount);
					}
					else if(requestCode == RESULT_CODE_FOR_UPLOAD_PVOICES)
					{
						viewPVoiceCount.setText(String.valueOf(currentDataCount));
						refreshPVoiceCount(currentDataCount);
					}
				}
			}
		}
	}
	
	@Override
	public void finish()
	{
		// The result is always RESULT_OK, so the calling screen sees OK whether or not anything
		// was edited.
		setResult(RESULT_OK);
		super.finish();
	}
	
	private void allowCloseDialog(DialogInterface dialog, boolean close){
	    try{
	         Field field = dialog.getClass().getSuperclass().getDeclaredField(
	                  "mShowing");
	         field.setAccessible(true);
	         // 设置对话框的mShowing状态
	         field.set(dialog, close);
	    }
	    catch (Exception e)
	    {
    		Log.w(TAG, e.getMessage(), e);
	    }
	}
	

	@Override
	protected DataFromServer queryData(String... params) {
		return null;
	}

	@Override
	protected void refreshToView(Object dr) {
		;
	}
	
	@SuppressLint("StaticFieldLeak")
	protected class DataAsyncTask extends DataLoadingAsyncTask<Object, Integer, DataFromServer> {
		private int sysActionConst = 0;
		private Object[] params = null;

		DataAsyncTask() {
			super(UserActivity.this, UserActivity.this.$$(R.string.general_submitting));
		}
		
		@Override
		protected DataFromServer doInBackground(Object... paramz) {
			// The arguments are kept so onPostExecuteImpl can copy the submitted values into u
			// once the server confirms the save.
			params = paramz;
			sysActionConst = (Integer)paramz[0];

			if (sysActionConst == IS_CHANGE_BASE_INFO)// 提交修改个人基本资料
				return HttpRestHelper.submitUserBaseInfoModifiyToServer((String)paramz[1], (String)paramz[2]
						, (String)paramz[3], (String)paramz[4]);
			else if (sysActionConst == IS_CHANGE_WHATSUP)// 提交修改个性签名
				return HttpRestHelper.submitUserWhatsUpModifiyToServer((String)paramz[1], (String)paramz[2]);
			else if (sysActionConst == IS_CHANGE_OTHERCAPTION)// 提交修改其它说明
				return HttpRestHelper.submitUserOtherCaptionModifiyToServer((String)paramz[1], (String)paramz[2]);
			else if (sysActionConst == IS_CHANGE_BASE_INFO)// 提交修改基本
			{
				DataFromServer dfs = new DataFromServer();
				dfs.setSuccess(false);
				return dfs;
			}
			
			return null;
		}

		@Override
		protected void onPostExecuteImpl(Object drs) {
			// The save counts as successful only when the returned object equals the string "1".
			// Anything else, including null, counts as failure.
			boolean result = "1".equals(drs);
			int msgId = result?R.string.user_info_update_success:R.string.general_error;
			
			// 基本资料修改成功时刷新本地并更新内容显示
			if (sysActionConst == IS_CHANGE_BASE_INFO)
			{
				if(result)// 修改成功！
				{
					// Indexes 1, 2 and 4 match the base-info argument order: nickname, sex and
					// area. Index 3, the uid, is not written back.
					u.setNickname((String)params[1]);// 尝试更新昵称
					u.setUser_sex((String)params[2]);// 尝试更新性别
					u.setUserArea((String)params[4]);

					// 将保存到服务器上的更新刷新到当前界面显示
					refreshDatas();
				}
				else
					msgId = R.string.user_info_update_failure;
			}
			// 修改个性签名
			else if (sysActionConst == IS_CHANGE_WHATSUP)
			{
				if(result)// 修改成功！
				{
					// u is updated only on success, so a failed save leaves both u and the screen
					// showing the old value.
					u.setWhatsUp((String)params[1]);// 尝试个性签名
					// 将保存到服务器上的更新刷新到当前界面显示
					refreshDatas();
				}
			}
			// 修改其它说明
			else if (sysActionConst == IS_CHANGE_OTHERCAPTION)
			{
				if(result)// 修改成功！
				{
					u.setUserDesc((String)params[1]);// 尝试更新其它说明
					// 将保存到服务器上的更新刷新到当前界面显示
					refreshDatas();
				}
			}
			
			// One toast is shown for every finished task, success or failure, after any local
			// update.
			WidgetUtils.showToastLong(context, Integer.valueOf(msgId), WidgetUtils.ToastType.INFO);
		}
    }

}
