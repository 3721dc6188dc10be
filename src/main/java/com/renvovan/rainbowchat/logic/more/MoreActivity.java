/*
 * Runs the "More" tab. It shows the local user's avatar, nickname and uid, opens the profile,
 * collection, wallet and mall screens, starts logout, and mirrors two lock switches stored in the
 * private "config" preferences. Turning a switch on never writes the stored state directly:
 * refreshSwitches snaps the switch back to the stored value. The stored value changes only after
 * GsSettingActivity posts a GsBean event on EventBus, or after FingerprintActivity writes the
 * fingerprint flag. onResume reloads both the user info and the switches, so changes made on other
 * screens show up when the tab comes back.
 */
package com.renvovan.rainbowchat.logic.more;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.logic.launch.LoginActivity;
import com.renvovan.rainbowchat.logic.more.avatar.ShowUserAvatar;
import com.renvovan.rainbowchat.logic.more.collection.CollectionActivity;
import com.renvovan.rainbowchat.logic.more.safe.fingerprint.FingerprintActivity;
import com.renvovan.rainbowchat.logic.more.safe.gesture.GsSettingActivity;
import com.renvovan.rainbowchat.logic.more.safe.gesture.LockUtil;
import com.renvovan.rainbowchat.logic.more.safe.gesture.dto.GsBean;
import com.renvovan.rainbowchat.logic.more.safe.gesture.dto.IEventConstants;
import com.renvovan.rainbowchat.logic.more.wallet.BillRecordsActivity;
import com.renvovan.rainbowchat.logic.more.wallet.CardsActivity;
import com.renvovan.rainbowchat.logic.more.wallet.CashWithdrawalActivity;
import com.renvovan.rainbowchat.utils.IntentFactory;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.Observable;
import java.util.Observer;

/**
 * 主界面的“更多”tab：个人资料、收藏、钱包（银行卡、账单、提现）、商城、手势密码和指纹锁的设置、退出登录。
 * <p>
 * 手势密码和指纹锁的开关保存在 SharedPreferences "config" 的 "gesture"、"fingerprint" 中
 * （PortalActivity 和 MyApplication 据此打开解锁界面）：
 * 手势密码在 GsSettingActivity 创建/清除完成（EventBus 的 {@link GsBean} 事件）后才改变开关；
 * 指纹锁在 FingerprintActivity 验证通过后由它打开，关闭时直接关。
 */
public class MoreActivity extends DataLoadableActivity implements View.OnClickListener
{
	private ImageView viewAvatar = null;
	private TextView viewNickname = null;
	private TextView viewUid = null;
	private CompoundButton btnGesture = null;
	private View layoutChangeGesture = null;
	private CompoundButton btnFingerprint = null;

	/** 刷新开关状态时不响应开关事件 */
	private boolean refreshingSwitches = false;

	@Override
	protected void initViews()
	{
		customeTitleBarResId = R.id.screens_more_titleBar;
		setContentView(R.layout.screens_more);
		setTitle(R.string.portal_activity_more);
		getCustomeTitleBar().setLeftBackButtonVisible(false);
		// 与其它tab一样，按返回键时回到桌面而不是关闭主界面
		this.goHomeOnBackPressed = true;

		viewAvatar = (ImageView) findViewById(R.id.screens_more_avatarView);
		viewNickname = (TextView) findViewById(R.id.screens_more_nicknameView);
		viewUid = (TextView) findViewById(R.id.screens_more_uidView);
		btnGesture = (CompoundButton) findViewById(R.id.screens_more_gestureSwitch);
		layoutChangeGesture = findViewById(R.id.screens_more_changeGestureLL);
		btnFingerprint = (CompoundButton) findViewById(R.id.screens_more_fingerprintSwitch);

		// Registering makes onGestureEvent receive GsBean events. It is paired with the unregister
		// in onDestroy; without that, EventBus would keep a reference to this activity after it is
		// gone.
		EventBus.getDefault().register(this);
		setLoadDataOnCreate(false);
	}

	@Override
	protected void initListeners()
	{
		findViewById(R.id.screens_more_userLL).setOnClickListener(this);
		findViewById(R.id.screens_more_collectionLL).setOnClickListener(this);
		findViewById(R.id.screens_more_cardsLL).setOnClickListener(this);
		findViewById(R.id.screens_more_billsLL).setOnClickListener(this);
		findViewById(R.id.screens_more_cashWithdrawalLL).setOnClickListener(this);
		findViewById(R.id.screens_more_mallLL).setOnClickListener(this);
		findViewById(R.id.screens_more_logoutBtn).setOnClickListener(this);
		layoutChangeGesture.setOnClickListener(this);

		btnGesture.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// refreshSwitches calls setChecked, which fires this listener again. The flag
				// turns those programmatic changes into no-ops so they neither start another
				// screen nor loop.
				if(refreshingSwitches)
					return;
				// 开关先复原，等手势密码创建或清除完成（GsBean事件）后再改变
				refreshSwitches();
				// Turning the switch on opens GsSettingActivity with mode 0. Turning it off opens
				// it with mode 2, but only when a pattern is stored, so the pattern is removed
				// only through that screen.
				if(isChecked)
					GsSettingActivity.jumpTo(MoreActivity.this, 0);
				else if(LockUtil.isPwdCreated(MoreActivity.this))
					GsSettingActivity.jumpTo(MoreActivity.this, 2);
				else
				{
					// With no stored pattern there is nothing to clear, so the flag is simply
					// written as false and the switch is refreshed.
					getConfig().edit().putBoolean("gesture", false).apply();
					refreshSwitches();
				}
			}
		});

		btnFingerprint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(refreshingSwitches)
					return;
				// Turning the switch off is written straight to config with no check. The switch
				// already shows the new state, so no refresh is needed.
				if(isChecked)
				{
					// 验证通过后由指纹锁界面打开开关（回到本界面时刷新）
					refreshSwitches();
					FingerprintActivity.jumpTo(MoreActivity.this, false);
				}
				else
					getConfig().edit().putBoolean("fingerprint", false).apply();
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		refreshUserInfo();
		// Refreshing here also picks up the fingerprint flag that FingerprintActivity may have
		// written while this screen was in the background.
		refreshSwitches();
	}

	@Override
	protected void onDestroy()
	{
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	private SharedPreferences getConfig()
	{
		return getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	/**
	 * 显示本地用户的头像、昵称和uid。
	 */
	private void refreshUserInfo()
	{
		UserElementEntity u = MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo();
		// Without local user info, the fields keep their layout defaults.
		if(u == null)
			return;
		viewNickname.setText(u.getNickname());
		viewUid.setText(getString(R.string.screens_more_uid, u.getUser_uid()));
		// Loads the avatar at 120 x 120 px, using the cache first because ignoreCache is false.
		new ShowUserAvatar(this, u.getUser_uid(), viewAvatar, false, 120, 120).showCahedAvatar();
	}

	/**
	 * 按 "config" 中的设置刷新手势密码和指纹锁的开关。
	 */
	private void refreshSwitches()
	{
		refreshingSwitches = true;
		// The switch shows on only if the flag is true and LockUtil still reports a stored
		// pattern. A true flag left over after the pattern is gone therefore displays as off and
		// hides the change-pattern row.
		boolean gestureOn = getConfig().getBoolean("gesture", false) && LockUtil.isPwdCreated(this);
		btnGesture.setChecked(gestureOn);
		layoutChangeGesture.setVisibility(gestureOn ? View.VISIBLE : View.GONE);
		btnFingerprint.setChecked(getConfig().getBoolean("fingerprint", false));
		refreshingSwitches = false;
	}

	/**
	 * 手势密码创建或清除完成（由 GsSettingActivity 发出）。
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGestureEvent(GsBean event)
	{
		// Runs on the main thread, so it can update the switches directly. Events other than
		// create and clear leave the flag alone, but the switches are still refreshed.
		if(IEventConstants.EVENT_CREATE_GESTURE_LOCK.equals(event.getEvent()))
			getConfig().edit().putBoolean("gesture", true).apply();
		else if(IEventConstants.EVENT_CLEAR_GESTURE_LOCK.equals(event.getEvent()))
			getConfig().edit().putBoolean("gesture", false).apply();
		refreshSwitches();
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if(id == R.id.screens_more_userLL)
			startActivity(new Intent(this, UserActivity.class));
		else if(id == R.id.screens_more_collectionLL)
			startActivity(new Intent(this, CollectionActivity.class));
		else if(id == R.id.screens_more_cardsLL)
			startActivity(new Intent(this, CardsActivity.class));
		else if(id == R.id.screens_more_billsLL)
			startActivity(new Intent(this, BillRecordsActivity.class));
		else if(id == R.id.screens_more_cashWithdrawalLL)
			startActivity(new Intent(this, CashWithdrawalActivity.class));
		else if(id == R.id.screens_more_mallLL)
			startActivity(new Intent(this, com.renvovan.mall.MainActivity.class));
		else if(id == R.id.screens_more_changeGestureLL)
			GsSettingActivity.jumpTo(this, 1);
		else if(id == R.id.screens_more_logoutBtn)
		{
			// On completion, the logout callback starts the login screen from the application
			// context. FLAG_ACTIVITY_NEW_TASK is required because that context is not an Activity.
			LoginActivity.doLogout(this, false, new Observer()
			{
				@Override
				public void update(Observable observable, Object data)
				{
					Context ct = MyApplication.getInstance2();
					Intent it = IntentFactory.createLoginIntent(ct);
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ct.startActivity(it);
				}
			});
		}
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
