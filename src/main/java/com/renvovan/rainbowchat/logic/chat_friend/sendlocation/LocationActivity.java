/*
 * Form screen for choosing a location to send. initDataFromIntent reads optional initial values,
 * and initViews puts them into the fields. Automatic loading is turned off, so queryData and
 * refreshToView do no work. The "current" button fills latitude and longitude from the newest
 * last-known fix among the enabled providers. send validates the three fields, returns them as
 * RESULT_OK extras and finishes the screen.
 */
package com.renvovan.rainbowchat.logic.chat_friend.sendlocation;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.R;

/**
 * 聊天中发送位置时的位置选择界面（由聊天界面以 IntentFactory.createLocationIntent 打开）。
 * <p>
 * 地图由系统提供，本界面是一个表单：地址、纬度、经度（可用本机最近一次定位的结果填入），
 * 点标题栏上的“发送”后以 RESULT_OK 返回，结果extra为 "address"、"latitude"、"longitude"
 * （与打开时传入的初始值同名；-1表示无）。取消时不返回数据。
 */
public class LocationActivity extends DataLoadableActivity
{
	private String addressForInit = null;
	/**
	 * -1 marks "not given" for both coordinates.
	 */
	private double latitudeForInit = -1;
	private double longitudeForInit = -1;

	private EditText viewAddress = null;
	private EditText viewLatitude = null;
	private EditText viewLongitude = null;

	@Override
	protected void initDataFromIntent()
	{
		addressForInit = getIntent().getStringExtra("address");
		latitudeForInit = getIntent().getDoubleExtra("latitude", -1);
		longitudeForInit = getIntent().getDoubleExtra("longitude", -1);
	}

	@Override
	protected void initViews()
	{
		customeTitleBarResId = R.id.screens_location_titleBar;
		setContentView(R.layout.screens_location);
		setTitle(R.string.screens_location_title);

		Button btnSend = getCustomeTitleBar().getRightGeneralButton();
		btnSend.setText(R.string.general_send);
		btnSend.setVisibility(View.VISIBLE);

		viewAddress = (EditText) findViewById(R.id.screens_location_addressView);
		viewLatitude = (EditText) findViewById(R.id.screens_location_latitudeView);
		viewLongitude = (EditText) findViewById(R.id.screens_location_longitudeView);

		viewAddress.setText(addressForInit);
		// Coordinates are prefilled only when neither is -1, so a half-given pair leaves both
		// fields empty.
		if(latitudeForInit != -1 && longitudeForInit != -1)
		{
			viewLatitude.setText(String.valueOf(latitudeForInit));
			viewLongitude.setText(String.valueOf(longitudeForInit));
		}
		// Turn off the base class's loading on create, since this form has nothing to fetch. That
		// is why queryData returns null.
		setLoadDataOnCreate(false);
	}

	@Override
	protected void initListeners()
	{
		findViewById(R.id.screens_location_currentBtn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				fillCurrentLocation();
			}
		});

		getCustomeTitleBar().getRightGeneralButton().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				send();
			}
		});
	}

	/**
	 * 用本机最近一次定位的结果填写经纬度。
	 */
	private void fillCurrentLocation()
	{
		Location best = null;
		// Either the fine or the coarse location permission is enough. Without both, best stays
		// null and the warning toast is shown.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if(lm != null)
			{
				try
				{
					// Only enabled providers are read. The fix with the largest getTime wins; for
					// example, a fix at time 1000 loses to one at time 1500.
					for(String provider : lm.getProviders(true))
					{
						Location l = lm.getLastKnownLocation(provider);
						if(l != null && (best == null || l.getTime() > best.getTime()))
							best = l;
					}
				}
				catch (SecurityException e)
				{
					// getLastKnownLocation can still throw if the permission is withdrawn after
					// the check. This is treated like having no location.
					best = null;
				}
			}
		}

		if(best == null)
		{
			WidgetUtils.showToast(this, $$(R.string.screens_location_no_current), WidgetUtils.ToastType.WARN);
			return;
		}
		// Only the coordinates are filled; the address field is left as the user typed it.
		viewLatitude.setText(String.valueOf(best.getLatitude()));
		viewLongitude.setText(String.valueOf(best.getLongitude()));
	}

	private void send()
	{
		// Checks run in a fixed order: the numbers parse, then they are in range, then the address
		// is not empty. The first failure marks a field and stops.
		String address = viewAddress.getText().toString().trim();
		double latitude, longitude;
		try
		{
			// Empty text also throws NumberFormatException. A parse failure of either field marks
			// the latitude field.
			latitude = Double.parseDouble(viewLatitude.getText().toString().trim());
			longitude = Double.parseDouble(viewLongitude.getText().toString().trim());
		}
		catch (NumberFormatException e)
		{
			viewLatitude.setError($$(R.string.screens_location_invalid));
			viewLatitude.requestFocus();
			return;
		}
		// Range check: latitude must be within ±90 and longitude within ±180, bounds included. For
		// example, latitude 95 or longitude -181 is rejected.
		if(latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180)
		{
			viewLatitude.setError($$(R.string.screens_location_invalid));
			viewLatitude.requestFocus();
			return;
		}
		if(TextUtils.isEmpty(address))
		{
			viewAddress.setError($$(R.string.screens_location_input_address));
			viewAddress.requestFocus();
			return;
		}

		Intent data = new Intent();
		// The extra names match the ones read in initDataFromIntent, so the caller can pass a
		// result back in to edit it.
		data.putExtra("address", address);
		data.putExtra("latitude", latitude);
		data.putExtra("longitude", longitude);
		setResult(RESULT_OK, data);
		finish();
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
