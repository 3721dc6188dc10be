/*
 * Shows either a single help text or a paged first-run guide, chosen by the help type extra, which
 * defaults to help. In guide mode the pages come from a string array, and the next button steps
 * through them. On the last page it records that the guide has been seen and moves on to login. In
 * help mode the page index and button are hidden, so the guide paging code is not reached.
 */
package com.renvovan.rainbowchat.logic.launch;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.utils.IntentFactory;

/**
 * 帮助界面。
 * <p>
 * 类型 {@link #HELP_TYPE_GUIDE}（首次使用引导，由 {@link AppStart} 打开）：逐页显示引导文字，
 * 最后一页点“开始使用”后把 "first_pref" 中的 "isFirstIn" 设为 false（以后不再显示引导），进入登录界面；<br>
 * 类型 {@link #HELP_TYPE_HELP}（帮助，由消息列表中的帮助项打开）：显示帮助文字。
 */
public class HelpActivity extends DataLoadableActivity
{
	/** 帮助 */
	public final static int HELP_TYPE_HELP = 0;
	/** 首次使用引导 */
	public final static int HELP_TYPE_GUIDE = 1;

	private int helpType = HELP_TYPE_HELP;
	private boolean showBack = true;

	private TextView viewContent = null;
	private TextView viewPageIndex = null;
	private Button btnNext = null;

	/** 引导页的文字 */
	private String[] guidePages = null;
	/** 当前显示的引导页 */
	private int currentPage = 0;

	@Override
	protected void initDataFromIntent()
	{
		helpType = getIntent().getIntExtra(IntentFactory.EXTRA_HELP_TYPE, HELP_TYPE_HELP);
		showBack = getIntent().getBooleanExtra(IntentFactory.EXTRA_SHOW_BACK, true);
	}

	@Override
	protected void initViews()
	{
		customeTitleBarResId = R.id.screens_help_titleBar;
		setContentView(R.layout.screens_help);
		// Back-button visibility comes from the intent and defaults to shown.
		getCustomeTitleBar().setLeftBackButtonVisible(showBack);

		viewContent = (TextView) findViewById(R.id.screens_help_contentView);
		viewPageIndex = (TextView) findViewById(R.id.screens_help_pageIndexView);
		btnNext = (Button) findViewById(R.id.screens_help_nextBtn);

		if(helpType == HELP_TYPE_GUIDE)
		{
			setTitle(R.string.screens_help_guide_title);
			guidePages = getResources().getStringArray(R.array.screens_help_guide_pages);
			showGuidePage(0);
		}
		else
		{
			setTitle(R.string.screens_help_title);
			viewContent.setText(R.string.screens_help_content);
			viewPageIndex.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
		}
		setLoadDataOnCreate(false);
	}

	@Override
	protected void initListeners()
	{
		btnNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Example with three pages: a click on page 1 or page 2 advances, and a click on
				// page 3 finishes the guide.
				if(currentPage < guidePages.length - 1)
					showGuidePage(currentPage + 1);
				else
					finishGuide();
			}
		});
	}

	private void showGuidePage(int page)
	{
		currentPage = page;
		viewContent.setText(guidePages[page]);
		// The index is one-based, e.g. page 0 of 3 reads 1/3.
		viewPageIndex.setText((page + 1) + "/" + guidePages.length);
		// Only the last page's button shows the start label; every earlier page shows next.
		btnNext.setText(page < guidePages.length - 1 ? R.string.screens_help_next : R.string.screens_help_start);
	}

	/**
	 * 引导结束：记下已不是首次使用，进入登录界面。
	 */
	private void finishGuide()
	{
		SharedPreferences preferences = getSharedPreferences(AppStart.SHAREDPREFERENCES_NAME, MODE_PRIVATE);
		// apply writes to disk in the background, but later reads in this process see false at
		// once.
		preferences.edit().putBoolean("isFirstIn", false).apply();
		startActivity(IntentFactory.createLoginIntent(this));
		// Finishing keeps the guide out of the back stack behind the login screen.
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
