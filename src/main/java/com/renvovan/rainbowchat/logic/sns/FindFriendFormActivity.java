/*
 * Offers two ways to look for friends, chosen by a pair of radio buttons that swap which option
 * panel is visible. Random search filters by online status and gender; strict search looks up a
 * numeric id or an email address. The search button reads whichever radio is checked. Random
 * search opens a result-list screen with coded filters, while strict search validates the text and
 * starts QueryFriendInfo. A hint on the form shows the local user's friend limit, and loading on
 * create is switched off, with queryData returning null.
 */
package com.renvovan.rainbowchat.logic.sns;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.network.http.async.QueryFriendInfo;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.text.MessageFormat;

/**
 * 加好友、查找好友时的输入框界面实现。
 */
public class FindFriendFormActivity extends DataLoadableActivity
{
	/**
	 * Option panels for the two modes; after each radio change only one of them is visible.
	 */
	private ViewGroup randomSearchLL = null;
	private ViewGroup strictSearchLL = null;
	private RadioButton randomSearchRadio = null;
	private RadioButton strictSearchRadio = null;
	
	private RadioButton randomStatusALLRadio = null;
	private RadioButton randomOnlineRadio = null;
	private RadioButton randomOfflineRadio = null;
	private RadioButton randomSexALLRadio = null;
	private RadioButton randomMaleRadio = null;
	private RadioButton randomFemaleRadio = null;
	
	private EditText uidEditText = null;

	private Button searchBtn = null;

	@Override
	protected void initViews()
	{
		// 自定义标题栏
		this.customeTitleBarResId = R.id.sns_add_friend_form_random_titleBar;
		// 页面布局
		this.setContentView(R.layout.sns_find_friend_form_all);
		
		randomSearchLL = (ViewGroup)this.findViewById(R.id.sns_add_friend_form_random_search_LL);
		strictSearchLL = (ViewGroup)this.findViewById(R.id.sns_add_friend_form_strict_search_LL);
		
		randomSearchRadio = (RadioButton)findViewById(R.id.sns_add_friend_form_random_search_radio);
		strictSearchRadio = (RadioButton)findViewById(R.id.sns_add_friend_form_strict_search_radio);
		
		randomStatusALLRadio = (RadioButton)findViewById(R.id.sns_add_friend_form_random_search_isonline_all_radio);
		randomOnlineRadio = (RadioButton)findViewById(R.id.sns_add_friend_form_random_search_online_radio);
		randomOfflineRadio = (RadioButton)findViewById(R.id.sns_add_friend_form_random_search_offline_radio);
		randomSexALLRadio = (RadioButton)findViewById(R.id.sns_add_friend_form_random_search_gender_all_radio);
		randomMaleRadio = (RadioButton)findViewById(R.id.sns_add_friend_form_random_search_male_radio);
		randomFemaleRadio = (RadioButton)findViewById(R.id.sns_add_friend_form_random_search_female_radio);
		
		uidEditText = (EditText)findViewById(R.id.sns_add_friend_form_strict_uidEdit);
		
		searchBtn = (Button)findViewById(R.id.sns_add_friend_form_search_btn);
		
		this.setTitle(R.string.sns_find_firend_form_title);
		
		// Disables loading on create; searches start only from the search button.
		this.setLoadDataOnCreate(false);
		
		// ** 提示语需要加入最大好友数
		UserElementEntity userInfo = MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo();
		TextView tv = (TextView)findViewById(R.id.sns_add_friend_form_random_hintView);
		// The hint string is formatted with MessageFormat, using the local user's maxFriend as its
		// argument, or "1" when there is no local user info.
		tv.setText(MessageFormat.format($$(R.string.sns_find_firend_form_random_search_hint), userInfo==null?"1":userInfo.getMaxFriend()));
	}

	@Override
	protected void initListeners()
	{
		randomSearchRadio.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Only the checked transition acts and the unchecked callback is ignored, so the
				// panels are swapped once per change.
				if(isChecked)
				{
					randomSearchLL.setVisibility(View.VISIBLE);
					strictSearchLL.setVisibility(View.GONE);
				}
			}
		});
		
		strictSearchRadio.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(isChecked)
				{
					randomSearchLL.setVisibility(View.GONE);
					strictSearchLL.setVisibility(View.VISIBLE);
				}
			}
		});
		
		searchBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View paramView)
			{
				// Random search is tried first; strict search runs only when random is unchecked
				// and strict is checked, and otherwise the click does nothing.
				if(randomSearchRadio.isChecked())
				{
					// Filters use "-1" for any, "1" for online or male, and "0" for offline or
					// female; for example, Online with gender All gives status "1" and gender
					// "-1".
					String statusText = "-1";// -1表示无需考虑该参数
					if(!randomStatusALLRadio.isChecked())
						statusText = randomOnlineRadio.isChecked() ? "1" : "0";
					String genderText = "-1";// -1表示无需考虑该参数
					if(!randomSexALLRadio.isChecked())
						genderText = randomMaleRadio.isChecked() ? "1" : "0";
					
					// Both filters go to the friend-list screen as strings, status first and
					// gender second.
					startActivity(IntentFactory.createFriendInfoListIntent(FindFriendFormActivity.this, statusText, genderText));
				}
				else if(strictSearchRadio.isChecked())
				{
					String uidText = String.valueOf(uidEditText.getText()).trim();

					// Empty input puts an error on the field and sends nothing.
					boolean emptyForInput = CommonUtils.isStringEmpty(uidText);
					if(emptyForInput)
						uidEditText.setError($$(R.string.sns_find_firend_form_check_text_empty));
					else
					{
						// Input made only of digits and underscores is treated as an id. Anything
						// else must pass ToolKits.isEmail, or the field shows a format error and
						// the search stops.
						if(!uidText.matches("^[0-9_]+$")) 
						{
							// 不是纯数字的情况下就验证它是否为合法的email格式
							if(!ToolKits.isEmail(uidText))
							{
								uidEditText.setError($$(R.string.sns_find_firend_form_check_mail_format));
								return;
							}
						}
						
						// useEmail decides which slot gets the text. For "10086" it is false, so
						// the call gets (false, "", "10086", local uid); for a valid address it is
						// true and the text goes in the second slot instead.
						boolean useEmail = ToolKits.isEmail(uidText);
						
						UserElementEntity userInfo = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
						
						new QueryFriendInfo(FindFriendFormActivity.this).execute(useEmail
								, (useEmail?uidText:"") , (useEmail?"":uidText) , userInfo.getUser_uid());
					}
				}
			}
		});
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		// Returns null because this screen loads nothing through the base class.
		return null;
	}
	
	@Override
	protected void refreshToView(Object userInfo1)
	{
		
	}
}
