/*
 * Edits the user's region as three text fields and returns it as one "country#province#city"
 * string. initViews splits the incoming area extra into the fields and fills the country with a
 * default when it is missing. Save checks that a province was given, strips the separator from
 * each field and joins the fields back together in the "content" extra for the caller.
 */
package com.renvovan.rainbowchat.logic.more;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.utils.IntentFactory;

/**
 * 用户所在地区的选择界面（由个人资料界面打开）。
 * <p>
 * 地区文本的格式为“国家#省份#城市”（显示时只显示省份和城市）。本界面以当前地区填好表单，
 * 点标题栏上的“保存”后以 RESULT_OK 返回，结果extra "content" 为新的地区文本。
 */
public class UserSelectLocationActivity extends DataLoadableActivity
{
	/** 地区各级之间的分隔符 */
	private final static String SEPARATOR = "#";

	private String areaForInit = null;

	private EditText viewCountry = null;
	private EditText viewProvince = null;
	private EditText viewCity = null;

	@Override
	protected void initDataFromIntent()
	{
		areaForInit = getIntent().getStringExtra(IntentFactory.EXTRA_AREA);
	}

	@Override
	protected void initViews()
	{
		customeTitleBarResId = R.id.screens_select_location_titleBar;
		setContentView(R.layout.screens_select_location);
		setTitle(R.string.screens_select_location_title);

		Button btnSave = getCustomeTitleBar().getRightGeneralButton();
		btnSave.setText(R.string.general_save);
		btnSave.setVisibility(View.VISIBLE);

		viewCountry = (EditText) findViewById(R.id.screens_select_location_countryView);
		viewProvince = (EditText) findViewById(R.id.screens_select_location_provinceView);
		viewCity = (EditText) findViewById(R.id.screens_select_location_cityView);

		// The -1 limit keeps empty parts, so "China#Guangdong#" splits into three parts with an
		// empty city instead of two. A null or empty area gives no parts at all.
		String[] parts = TextUtils.isEmpty(areaForInit) ? new String[0] : areaForInit.split(SEPARATOR, -1);
		// An absent or empty first part, e.g. in "#Guangdong#Shenzhen", puts the default country
		// string in the field.
		viewCountry.setText(parts.length > 0 && !TextUtils.isEmpty(parts[0]) ? parts[0] : $$(R.string.screens_select_location_default_country));
		if(parts.length > 1)
			viewProvince.setText(parts[1]);
		if(parts.length > 2)
			viewCity.setText(parts[2]);
		setLoadDataOnCreate(false);
	}

	@Override
	protected void initListeners()
	{
		getCustomeTitleBar().getRightGeneralButton().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only the province is required; country and city may be empty. For example,
				// country "China", province "Guangdong" and an empty city give "China#Guangdong#".
				String province = clean(viewProvince);
				if(TextUtils.isEmpty(province))
				{
					viewProvince.setError($$(R.string.screens_select_location_input_province));
					viewProvince.requestFocus();
					return;
				}
				Intent result = new Intent();
				result.putExtra("content", clean(viewCountry) + SEPARATOR + province + SEPARATOR + clean(viewCity));
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}

	/**
	 * 取输入的文字（去掉首尾空白和分隔符）。
	 */
	private static String clean(EditText v)
	{
		// Removing "#" before trimming keeps a typed separator from adding extra levels, e.g.
		// "Guang#dong " becomes "Guangdong".
		return v.getText().toString().replace(SEPARATOR, "").trim();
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
