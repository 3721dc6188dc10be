/*
 * Collects and checks a shipping consignee entered by the user, then hands it back to the calling
 * activity as a result. An optional consignee read from the launching intent is used to prefill
 * the form. That prefill waits until the country spinner has been filled asynchronously, because
 * it selects an item in that spinner's adapter. Pressing the confirm button runs the field checks
 * in a fixed order. When all pass, it builds a fresh SOConsigneeInfo from the fields and returns
 * it with RESULT_OK before finishing. No server data is loaded, so queryData and refreshToView do
 * nothing.
 */
package com.renvovan.mall.logic.shop;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.widget.DataRender;
import com.selsatec.android.widget.RenderedSpinnerAdapter;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.mall.IntentFactory;
import com.renvovan.mall.MallGlobal;
import com.renvovan.mall.ObjectFactory;
import com.renvovan.mall.Utility;
import com.renvovan.mall.shop.dto.SOConsigneeInfo;
import com.renvovan.rainbowchat.R;

public class OrderConfirmShippingAddressActivity extends DataLoadableActivity
{
	/**
	 * Consignee passed in by the caller for editing; null means the form starts empty apart from
	 * the default mail address.
	 */
	private SOConsigneeInfo consigneeInfoForInit = null;
	/**
	 * Holds the consignee last built by getConsigneeInfo and is replaced on every successful
	 * confirm.
	 */
	private SOConsigneeInfo ci = null;
	private EditText sunameTextView;
	private EditText nameTextView;
	private EditText cityTextView;// 城市
	private EditText addressTextView;// 地址
	private EditText mailTextView;// 收件人邮箱
	private EditText codeTextView;// 收件人邮政编码
	private EditText phoneTextView;// 收件人电话
	private EditText appenderTextView;// 收件人备注
	private Spinner countrySpinner;
	private Button sureBtn;

	@Override
	protected void initDataFromIntent()
	{
		// Read here so the prefill data is already in place when the spinner task completes and
		// calls initForModify.
		consigneeInfoForInit = IntentFactory.parseOrderConfirmShippingAddressActivityIntent(this.getIntent());
	}

	@Override
	protected void initViews()
	{
		this.customeTitleBarResId = R.id.common_mall_shop_layout_shipping_address_titleBar;
		
		this.setContentView(R.layout.common_mall_shop_layout_shipping_address);
		
		this.setTitle(R.string.common_mall_consignee_info_title);

		sunameTextView = (EditText) findViewById(R.id.common_mall_shop_layout_shipping_address_suname);
		nameTextView = (EditText) findViewById(R.id.common_mall_shop_layout_shipping_address_name);
		cityTextView = (EditText) findViewById(R.id.common_mall_shop_layout_shipping_address_city);
		addressTextView = (EditText) findViewById(R.id.common_mall_shop_layout_shipping_address_address);
		codeTextView = (EditText) findViewById(R.id.common_mall_shop_layout_shipping_address_code);
		mailTextView = (EditText) findViewById(R.id.common_mall_shop_layout_shipping_address_email);
		phoneTextView = (EditText) findViewById(R.id.common_mall_shop_layout_shipping_address_phone);
		appenderTextView = (EditText) findViewById(R.id.common_mall_shop_layout_shipping_address_appender);
		// Country spinner comes from ObjectFactory rather than findViewById; its items are
		// rendered by the async task below, and initForModify and getConsigneeInfo treat its
		// adapter as a RenderedSpinnerAdapter.
		countrySpinner = ObjectFactory.createCountrySpinner(this, R.id.common_mall_shop_layout_shipping_address_country);
		sureBtn = (Button) findViewById(R.id.common_mall_shop_layout_shipping_address_sureBtn);
		//默认收件人邮箱为当前登陆用户邮箱
		mailTextView.setText(MallGlobal.getMallProviderInstance(this).getRobotimeMall().getLoginedUserMail());
		
		//异步初始化国家下拉框，完成后再填充已有的收货信息
		new WidgetUtils.RenderedSpinnerCreatorAsync(this, countrySpinner)
		{
			@Override
			protected DataRender fetchDataRender()
			{
				return ObjectFactory.createCountryRenderer(OrderConfirmShippingAddressActivity.this);
			}

			@Override
			protected void onPostExecute(DataRender dom)
			{
				super.onPostExecute(dom);

				// Prefill runs only after the spinner data is rendered, so the saved country can
				// be selected among its items; it also overwrites the default login mail with the
				// saved mail.
				initForModify();
			}
		}.execute();
	}

	@Override
	protected void initListeners()
	{
		sureBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (chkViewTextValidate())
				{
					Intent intent = new Intent();
					
					// The consignee travels back under this exact extra key, so whoever reads the
					// result must use the same string.
					intent.putExtra("__consignee$info$dto__", getConsigneeInfo());
					
					// RESULT_OK is set only after validation passes, so the caller never receives
					// a consignee with an empty required field or a badly formed mail.
					OrderConfirmShippingAddressActivity.this.setResult(RESULT_OK , intent);
					
					OrderConfirmShippingAddressActivity.this.finish();
				}
			}
		});
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		// Nothing is fetched for this screen; all data comes from the intent and from user input.
		return null;
	}

	@Override
	protected void refreshToView(Object data)
	{

	}

	private void initForModify()
	{
		// With no consignee passed in, every field stays as initViews left it, so the mail field
		// keeps the logged-in user's address.
		if (consigneeInfoForInit != null)
		{
			sunameTextView.setText(consigneeInfoForInit.getConsignee_surname());
			nameTextView.setText(consigneeInfoForInit.getConsignee_name());
			((RenderedSpinnerAdapter) countrySpinner.getAdapter()).setSelectedItem(consigneeInfoForInit.getCountry_of_consignee());
			cityTextView.setText(consigneeInfoForInit.getCity_of_consignee());
			addressTextView.setText(consigneeInfoForInit.getAddr_of_consignee());
			mailTextView.setText(consigneeInfoForInit.getMail_of_consignee());
			codeTextView.setText(consigneeInfoForInit.getCode_of_consignee());
			phoneTextView.setText(consigneeInfoForInit.getPhone_of_consignee());
			appenderTextView.setText(consigneeInfoForInit.getAppender());
		}
	}

	private SOConsigneeInfo getConsigneeInfo()
	{
		ci = new SOConsigneeInfo();

		ci.setConsignee_surname(sunameTextView.getText().toString());
		ci.setConsignee_name(nameTextView.getText().toString());
		// Stores the selected item's key converted to a string, not the country name shown to the
		// user.
		ci.setCountry_of_consignee(((RenderedSpinnerAdapter) countrySpinner.getAdapter()).getSelectedKey().toString());
		ci.setCity_of_consignee(cityTextView.getText().toString());
		ci.setAddr_of_consignee(addressTextView.getText().toString());
		ci.setMail_of_consignee(mailTextView.getText().toString());
		ci.setCode_of_consignee(codeTextView.getText().toString());
		ci.setPhone_of_consignee(phoneTextView.getText().toString());
		ci.setAppender(appenderTextView.getText().toString());

		return ci;
	}

	private boolean ViewTextIsNull(EditText editText)
	{
		// Whitespace-only input counts as empty: "  " trims to "" and fails the check.
		return editText.getText() == null || "".equals(editText.getText().toString().trim());
	}

	private boolean chkViewTextValidate()
	{
		// Checks run in this order: surname, name, city, address, postal code, mail, phone, then
		// mail format. The first failure shows its own toast and returns, so only one message
		// appears per press. The remark field is never checked and may be empty.
		if (ViewTextIsNull(sunameTextView))
		{
			Toast.makeText(OrderConfirmShippingAddressActivity.this, R.string.common_mall_consignee_info_address_suname_validate, Toast.LENGTH_LONG).show();
			return false;
		}
		if (ViewTextIsNull(nameTextView))
		{
			Toast.makeText(OrderConfirmShippingAddressActivity.this, R.string.common_mall_consignee_info_address_name_validate, Toast.LENGTH_LONG).show();
			return false;
		}
		if (ViewTextIsNull(cityTextView))
		{
			Toast.makeText(OrderConfirmShippingAddressActivity.this, R.string.common_mall_consignee_info_address_city_validate, Toast.LENGTH_LONG).show();
			return false;
		}
		if (ViewTextIsNull(addressTextView))
		{
			Toast.makeText(OrderConfirmShippingAddressActivity.this, R.string.common_mall_consignee_info_address_addr_validate, Toast.LENGTH_LONG).show();
			return false;
		}
		if (ViewTextIsNull(codeTextView))
		{
			Toast.makeText(OrderConfirmShippingAddressActivity.this, R.string.common_mall_consignee_info_address_code_validate, Toast.LENGTH_LONG).show();
			return false;
		}
		if (ViewTextIsNull(mailTextView))
		{
			Toast.makeText(OrderConfirmShippingAddressActivity.this, R.string.common_mall_consignee_info_address_mail_validate_isnull, Toast.LENGTH_LONG).show();
			return false;
		}
		if (ViewTextIsNull(phoneTextView))
		{
			Toast.makeText(OrderConfirmShippingAddressActivity.this, R.string.common_mall_consignee_info_address_phone_validate, Toast.LENGTH_LONG).show();
			return false;
		}
		// 验证邮箱
		if (!Utility.isEmail(mailTextView.getText().toString()))
		{
			// The format check runs only once the mail is known to be non-empty, so an empty mail
			// gets the "is null" message instead of this one.
			Toast.makeText(OrderConfirmShippingAddressActivity.this, R.string.common_mall_consignee_info_address_mail_validate_isok, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}
}
