/*
 * Builds and drives the gift panel inside a root view supplied by the subclass. Up to three pages
 * (send, get, my package) are stacked in one FrameLayout, and radio buttons switch which page is
 * visible. The panel also has a score label, a recharge button, and a button that exchanges
 * packaged gifts for score. Everything is wired once in the constructor through init, using the
 * subclass's findViewById, so those views must already exist. Loaded data arrives through the base
 * class's onXxxLoaded hooks and is pushed into the pages. In package-only mode the send and get
 * pages stay null, and each use of them is guarded by the same flag.
 */
package com.renvovan.rainbowchat.logic.chat_friend.gift;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selsatec.android.widget.WidgetUtils;
import com.renvovan.mall.logic.score.RechargeActivity;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.gift.meta.GiftInPackageMeta;
import com.renvovan.rainbowchat.logic.chat_friend.gift.meta.GiftsMeta;
import com.renvovan.rainbowchat.logic.chat_friend.utils.PromtHelper;

public abstract class GiftsToolsUIWraper extends GiftsToolsUIWraperRoot
{
	private final static String TAG = GiftsToolsUIWraper.class.getSimpleName();
	
	/**
	 * Request code passed to startActivityForResult when the recharge screen is opened.
	 */
	public final static int GIFTS_RECHARGE_CIONS_RESULT = 0x3e6;

	// 父Activity中的popumenuWindow的最底部RelativeLayout
	private RelativeLayout mainRL = null;
	// 父Activity中的popumenuWindow的底部内容区域FrameLayout
	private FrameLayout contentFL = null;

	// 发送礼品的mfp区域组件初始化
	private GiftsPagerForSend pagerSend = null;
	// 领取礼品的mfp区域组件初始化
	private GiftsPagerForGet pagerGet = null;
	// 我的礼包的mfp区域组件初始化
	private GiftsPagerForPackage pagerPackage = null;
	
	// 模板选中区域的组件定义
	private RadioButton rdSend = null;
	private RadioButton rdGet = null;
	private RadioButton rdPackage = null;
	
	private TextView viewScore = null;
	private TextView viewMyGiftsCount = null;
	private Button btnChongZhi = null;
	private Button btnDuihuan = null;
	
	/**
	 * Fixed at construction; decides which pages exist and which radio buttons are shown.
	 */
	private boolean userForPackageOnly = false;

	private Activity parentActivity = null;
	
	private String parentFriendUID = null;
	
	
	public GiftsToolsUIWraper(boolean userForPackageOnly, Activity _parentActivity, String parentFriendUID)
	{
		super(_parentActivity);
		
		this.userForPackageOnly = userForPackageOnly;
		
		this.parentActivity = _parentActivity;
		
		this.parentFriendUID = parentFriendUID;
		
		init();
	}
	
	/**
	 * Runs from the constructor, so the subclass's findViewById must already work at this point.
	 */
	private void init()
	{
		// 父Activity中的popumenuWindow的最底部RelativeLayout
		mainRL = (RelativeLayout) findViewById(R.id.chatting_gift_main_popup_bottomMainRL);
		// 父Activity中的popumenuWindow的底部内容区域FrameLayout
		contentFL = (FrameLayout) findViewById(R.id.chatting_gift_main_popup_bottomContentFL);

		// 发送礼品的mfp区域组件初始化
		if(!this.userForPackageOnly)
		{
			// 发送礼品：注意一下这个对象是需要context，所以如果要放到initListeners()方法中初始化时要注意
			pagerSend = new GiftsPagerForSend(parentActivity, parentFriendUID, this)
			{
				@Override
				protected void closeUIAfterSendIt()
				{
					// 在这里关闭popupwindow即可
					GiftsToolsUIWraper.this.closeUI();
				}
			};
			
			// 领取礼品的mfp区域组件初始化
			pagerGet = new GiftsPagerForGet(parentActivity, parentFriendUID);
		}
		
		// 我的礼包的mfp区域组件初始化
		pagerPackage = new GiftsPagerForPackage(parentActivity)
		{
			@Override
			protected void nofityForPackageGiftsNumChanged(int num)
			{
				// Keeps the badge in step with the package count: with num=3 it shows "3", and
				// with num=0 it hides, though its text is still set to "0".
				if(num > 0)
					viewMyGiftsCount.setVisibility(View.VISIBLE);
				else
					viewMyGiftsCount.setVisibility(View.GONE);
				
				viewMyGiftsCount.setText(String.valueOf(num));
			}
		};

		rdSend = (RadioButton) findViewById(R.id.radio0);
		rdGet = (RadioButton) findViewById(R.id.radio1);
		rdPackage = (RadioButton) findViewById(R.id.radio2);
		
		if(this.userForPackageOnly)
		{
			// 仅用于我的礼包时：“发送、领取”两个按钮不需要显示出来
			rdSend.setVisibility(View.GONE);
			rdGet.setVisibility(View.GONE);
		}
		
		viewScore = (TextView) findViewById(R.id.chatting_gift_main_popup_scoreView);
		btnChongZhi = (Button) findViewById(R.id.chatting_gift_main_popup_chongzhiBtn);
		btnDuihuan = (Button) findViewById(R.id.chatting_gift_main_popup_duihuanBtn);
		viewMyGiftsCount = (TextView) findViewById(R.id.chatting_gift_main_popup_countView);
		
		// In normal mode only the send page starts out visible; the other two become visible
		// through their radio buttons.
		if(!userForPackageOnly)
		{
			pagerGet.setVisibility(View.GONE);
			pagerPackage.setVisibility(View.GONE);
		}
		
		if(!userForPackageOnly)
			contentFL.addView(pagerSend, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		if(!userForPackageOnly)
			contentFL.addView(pagerGet, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		// All pages fill the same FrameLayout; their visibility, not their order, decides which
		// one is seen.
		contentFL.addView(pagerPackage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		
		// Each listener toggles its own page between VISIBLE and GONE and then calls
		// afterOnCheckedChange with that page.
		rdPackage.setOnCheckedChangeListener(createOnCheckedChangeListener(this.pagerPackage));
		// In package-only mode the package radio is checked after its listener is attached, so the
		// listener shows the page and the exchange button.
		if(!this.userForPackageOnly)
		{
			rdSend.setOnCheckedChangeListener(createOnCheckedChangeListener(this.pagerSend));
			rdGet.setOnCheckedChangeListener(createOnCheckedChangeListener(this.pagerGet));
		}
		else
		{
			// 打开界面时，预先选中第3个：“我的礼包”按钮
			rdPackage.setChecked(true);
		}
		
		initListeners();
	}

	@Override
	protected void afterOnCheckedChange(View buttonView, boolean isChecked)
	{
		// “兑换积分”按钮仅在“我的礼包”被选中时显示
		if(buttonView != null && buttonView == pagerPackage)
		{
			// The hook receives the page rather than the button, so the comparison above matches
			// only the package page's radio.
			if(isChecked)
				btnDuihuan.setVisibility(View.VISIBLE);
			else
				btnDuihuan.setVisibility(View.GONE);
		}	
	}
	
	/**
	 * 用于显示界面及其按钮事件的监听器初始化.
	 * <b>注意：</b>本方法在init()中被调用一次.
	 */
	private void initListeners()
	{
		// 充值按钮的事件设置
		btnChongZhi.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The result comes back to the parent activity with GIFTS_RECHARGE_CIONS_RESULT;
				// the popup's forParentAvtivityResult then reloads the score.
				parentActivity.startActivityForResult(new Intent(parentActivity, RechargeActivity.class)
						, GIFTS_RECHARGE_CIONS_RESULT);
			}
		});
		
		// 兑换积分按钮的事件设置
		btnDuihuan.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// An empty package skips the dialog and only shows an info toast.
				if(GiftsProvider.getIntance().getGiftInPackageMeta(false, parentActivity).getGiftsInPackageData().size() > 0)
				{
					new MaterialDialog.Builder(parentActivity)
						.title(R.string.general_prompt)
						.content(parentActivity.getString(R.string.chatting_gift_score_exchang_hint))
						.positiveText(R.string.general_yes)
						.onPositive(new MaterialDialog.SingleButtonCallback()
						{
							@Override
							@SuppressLint("StaticFieldLeak")
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
							{
								// Runs only after the user confirms with "yes"; the task exchanges
								// the packaged gifts on the server.
								new GiftsProvider.GiftToJifenAsyncTask(parentActivity)
								{
									// On success it shows the prompt and the new score, then
									// reloads the package page from the metadata returned by
									// clearAll, so exchanged gifts disappear.
									@Override
									protected void onPostExecute_sucess(int score)
									{
										// 显示兑换成功的提示
										PromtHelper.toJifenPromt(parentActivity);
										
										// 积分刷新
										refreshScore(score);
										
										// 兑换完成后：清空并重新加载一下礼品包中的资源数据
										loadGiftInPackageMetaDataAsync(GiftsProvider.getIntance().getGiftInPackageMeta(false, parentActivity).clearAll());
										
										// 需对话框点击yes后在UI线程中：提示兑换积分成功
										WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.chatting_gift_score_exchang_sucess), WidgetUtils.ToastType.OK);
										
									};

									// On error the score is still refreshed from the value the
									// task returns before the warning toast appears.
									@Override
									protected void onPostExecute_error(int score)
									{
										refreshScore(score);

										// 需对话框点击yes后在UI线程中：提示兑换积分失败
										WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.chatting_gift_score_exchang_faild), WidgetUtils.ToastType.WARN);
									}

									// Routes the task's score through onScoreLoaded, so the label
									// and the provider's cached score update together.
									private void refreshScore(int score)
									{
										// 积分刷新
										onScoreLoaded(score);
									}
								}.execute();
							}
						})
						.negativeText(R.string.general_no)
						.show();
				}
				else
				{
					// 礼品包为空：提示没有可兑换的礼品
					WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.chatting_gift_score_exchang_packageisempty_hint), WidgetUtils.ToastType.INFO);
				}
			}
		});
	}
	
	/**
	 * Gift list data feeds only the send and get pages, so in package-only mode it is logged and
	 * otherwise ignored.
	 */
	@Override
	protected void onGiftsMetaLoaded(GiftsMeta data)
	{
		if(data != null)
		{
			if(!this.userForPackageOnly)
			{
				pagerSend.refreshUI(parentActivity, data);
				pagerGet.refreshUI(parentActivity, data);
			}
			Log.i(TAG, "礼品载入成功.");
		}
	}

	@Override
	protected void onGiftInPackageMetaLoaded(GiftInPackageMeta data)
	{
		if(data != null)
		{
			pagerPackage.refreshUI(parentActivity, data);
			Log.i(TAG, "礼品包数据载入成功.");
		}
	}

	@Override
	protected void onScoreLoaded(int score)
	{
		viewScore.setText(String.valueOf(score));
		// The label shows the raw value, but the cached score is clamped at zero: -5 displays as
		// "-5" and is stored as 0.
		GiftsProvider.getIntance().setCurrentScore(score<=0?0:score);
	}

	/**
	 * Registers the package page's observer, so gifts pushed by the server while the parent is
	 * visible appear in the panel.
	 */
	@Override
	public void onParentResume()
	{
		// 设置好一个自己需要的监听器，用于当收到了服务端推送的礼物后显示：
		MyApplication.getInstance(parentActivity).getIMClientManager().getTransDataListener().setReceivedGiftObserverForGiftToolsUI(pagerPackage.getReceivedGiftObserverForGiftToolsUI());

	}

	/**
	 * Clearing the observer on pause stops pushed gifts from updating this panel while it is out
	 * of view.
	 */
	@Override
	public void onParentPause()
	{
		// 每次paused都把自己已经看不到的回调清空掉，避免在切换界面中回调了本来不该的显示的界面
		MyApplication.getInstance(parentActivity).getIMClientManager().getTransDataListener().setReceivedGiftObserverForGiftToolsUI(null);
	}
}
