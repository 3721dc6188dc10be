/*
 * Lets the user look up another user either by phone number with a country prefix or by account
 * id. It also opens the phone-contacts screen, a camera QR scanner, and a share dialog with the
 * user's own QR code. The visibility of the area-code view is the only mode state: the search-type
 * row toggles it along with the labels and hint, and requestSearch reads it to choose the lookup
 * type. A search starts from either the title bar button or the keyboard's search action, and both
 * go through requestSearch into FindFriendAsyncTask. The country picker returns through
 * onActivityResult and updates countryNumber, which is prefixed onto phone searches.
 */
package com.renvovan.rainbowchat.logic.sns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.framework.dto.DataFromServer;
import com.welrilix.baselib.tools.DialogUtil;
import com.welrilix.baselib.tools.ToastUtil;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.api.FindFriendAsyncTask;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.enums.GetFriendInfoTypeEnum;
import com.renvovan.rainbowchat.logic.zxing.CaptureActivity;
import com.renvovan.rainbowchat.permission.PermissionManager;
import com.renvovan.rainbowchat.utils.BitmapUtils;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.util.Observable;
import java.util.Observer;

/**
 * 加好友、查找好友时的输入框界面实现。
 */
public class FindFriendActivity extends DataLoadableActivity
		implements View.OnClickListener
{
	private LinearLayout ll_qr_code;
	/**
	 * Defaults used until the country picker returns a choice; countryNumber is the prefix put in
	 * front of phone searches.
	 */
	private String countryName = "中国";
	private String countryNumber = "+86";
	private TextView tv_area_code;
	private EditText et_search;
	private ImageView iv_cleartext;
	private ImageView iv_search_type;
	private RelativeLayout rl_scan;
	private TextView tv_search_title;
	private TextView tv_search_description;
	private RelativeLayout rl_search_type;
	private RelativeLayout rl_phone;
	private ImageView iv_user_profile_qr;
	private TextView tv_my_qr_hint;

	@Override
	protected void initViews()
	{
		this.customeTitleBarResId = R.id.activity_titleBar;
		this.setContentView(R.layout.activity_findfriend);
		this.setTitle(R.string.sns_find_firend_form_title); // 标题：添加好友

		getCustomeTitleBar().getRightGeneralButton().setTextColor(getResources().getColor(R.color.tx_theme_yello));
		getCustomeTitleBar().getRightGeneralButton().setVisibility(View.VISIBLE);
		// 右上角：搜索按钮文字
		getCustomeTitleBar().getRightGeneralButton().setText(getText(R.string.search));
		getCustomeTitleBar().getRightGeneralButton().setOnClickListener(this);

		tv_area_code = findViewById(R.id.tv_area_code);
		et_search = findViewById(R.id.et_search);
		iv_cleartext = findViewById(R.id.iv_cleartext);
		rl_scan = findViewById(R.id.rl_scan);
		iv_search_type = findViewById(R.id.iv_search_type);
		rl_search_type = findViewById(R.id.rl_search_type);
		iv_search_type = findViewById(R.id.iv_search_type);
		tv_search_title = findViewById(R.id.tv_search_title);
		tv_search_description = findViewById(R.id.tv_search_description);
		rl_phone=findViewById(R.id.rl_phone);
		// Sets the keyboard's action key to search, so the editor listener below receives
		// IME_ACTION_SEARCH.
		et_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		ll_qr_code=findViewById(R.id.ll_qr_code);
	}

	@Override
	protected void initListeners()
	{
		tv_area_code.setOnClickListener(this);
		iv_cleartext.setOnClickListener(this);
		ll_qr_code.setOnClickListener(this);
		rl_scan.setOnClickListener(this);
		rl_search_type.setOnClickListener(this);
		rl_phone.setOnClickListener(this);
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				//判断是否是搜索键
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					//隐藏软键盘
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					//执行搜索
					requestSearch();
					// Returning true consumes the search action, so the editor does no further
					// handling of it.
					return true;
				}
				// Any other editor action is left to default handling.
				return false;
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
			case R.id.widget_title_right_generalBtn:
				requestSearch();
				break;
			case R.id.rl_phone:
				startActivity(IntentFactory.createMobileContactsIntent((Activity) context));
				break;
			case R.id.iv_cleartext:
				et_search.setText("");
				break;
			case R.id.tv_area_code:
				// Request code 4 is the one onActivityResult checks to take back the chosen
				// country.
				startActivityForResult(IntentFactory.createCountryIntent((Activity) context),4);
				break;
			case R.id.rl_scan:
				// The scanner is started from the observer passed to the permission request, so it
				// opens only when that callback runs; its result comes back under request code
				// 100.
				PermissionManager.requestPermission_CARMERA((AppCompatActivity) context, new Observer() {
					@Override
					public void update(Observable o, Object arg) {
						Intent intent = new Intent(context, CaptureActivity.class);
						startActivityForResult(intent, 100);
					}
				}, null);
				break;
			case R.id.rl_search_type:
				// The title text is compared with the account_find_title string to tell which mode
				// is showing. This branch hides the area code, so the next requestSearch searches
				// by user_uid; the else branch shows it, so searches go by phone again.
				if (tv_search_title.getText().toString().equals(getString(R.string.account_find_title))){
					tv_search_title.setText(getString(R.string.phone_find_title));
					tv_search_description.setText(getString(R.string.phone_find_description));
					iv_search_type.setImageResource(R.mipmap.ic_phone);
					//同时改变输入框的使用方式：隐藏区号、改变hint
					tv_area_code.setVisibility(View.GONE);
					et_search.setHint(R.string.login_form_account);
				}
				else{
					tv_search_title.setText(getString(R.string.account_find_title));
					tv_search_description.setText(getString(R.string.account_find_description));
					iv_search_type.setImageResource(R.mipmap.ic_account);
					//同时改变输入框的使用方式：显示区号、改变hint
					et_search.setHint(R.string.login_form_hint_phone);
					tv_area_code.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.ll_qr_code:
                UserElementEntity userInfo = MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo();
                //显示分享对话框
				DialogUtil.showShareDialog(context, userInfo.getNickname(), BitmapUtils.gernerateQRCodeBitmap(context));
				break;
			default:
				break;
		}
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are dropped before any request code is checked.
		if (resultCode != RESULT_OK)
			return;
		// Only the country picker's result is read here; both extras are taken from its data, and
		// the area-code label then shows the new prefix.
		if(requestCode==4){
			countryName = data.getStringExtra("countryName");
			countryNumber =data.getStringExtra("countryNumber");
			tv_area_code.setText(countryNumber);
		}
	}

	/**
	 * 参数条件检测并随后的实际查询友友人动作的发起。
	 */
	private void requestSearch(){
		int searchType;
		String content;
		// 区号可见时按手机号查找
		if (tv_area_code.getVisibility() == View.VISIBLE) {
			searchType = GetFriendInfoTypeEnum.phone.getValue();
			// 电话使用区号+号码的组合
			content = countryNumber + "$" + et_search.getText().toString();
		} else {
			searchType = GetFriendInfoTypeEnum.user_uid.getValue();
			content = et_search.getText().toString();
		}

		// Emptiness is tested on the trimmed input, so spaces alone stop the search and show a
		// toast with the hint for the current mode.
		if (TextUtils.isEmpty(et_search.getText().toString().trim())){
			String hint = getString(searchType == GetFriendInfoTypeEnum.phone.getValue() ? R.string.login_form_hint_phone : R.string.login_form_account);
			ToastUtil.show(et_search, hint);
			return;
		}
		// searchType and content are passed to FindFriendAsyncTask in that order.
		new FindFriendAsyncTask(this)
				.execute(searchType, content);
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		// Nothing is loaded through the base class; searching runs only through requestSearch.
		return null;
	}
	
	@Override
	protected void refreshToView(Object userInfo1)
	{
		
	}
}
