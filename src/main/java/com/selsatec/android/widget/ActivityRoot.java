/*
 * Activity base that finds a title bar in the content view by customeTitleBarResId each time a
 * content view is set, wires its back control to onBackPressed, and keeps its text in step with
 * the activity title. CustomeTitleBar looks up the bar's children once in its constructor and
 * exposes them to subclasses. When goHomeOnBackPressed is set, the back key sends the whole task
 * to the background instead of finishing.
 */
package com.selsatec.android.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.renvovan.rainbowchat.R;

/**
 * 带自定义标题栏的界面基类。
 * <p>
 * 用法：子类在调用 setContentView 之前把 {@link #customeTitleBarResId} 设为布局中标题栏的 id，
 * setContentView 时本类据此找到标题栏；之后 setTitle 的文字显示在标题栏中，
 * 通过 {@link #getCustomeTitleBar()} 可操作标题栏上的组件。
 * <p>
 * 标题栏是布局中 id 为 customeTitleBarResId 的 ViewGroup（通常以
 * &lt;include layout="@layout/widget_title_bar" android:id="@+id/xxx_titleBar"/&gt; 引入），其中的子组件：
 * <ul>
 * <li>R.id.widget_title_left_backBtn：返回按钮（任意 View），默认点击时执行 onBackPressed()；</li>
 * <li>R.id.widget_title_textView：标题文字（TextView）；</li>
 * <li>R.id.widget_title_viewGroupInfoLayout：标题区（含标题文字的容器，可选，没有时以标题文字本身为标题区）；</li>
 * <li>R.id.widget_title_right_generalBtn：右侧的通用按钮（Button）。</li>
 * </ul>
 */
public class ActivityRoot extends BaseActivity
{
	/** 布局中标题栏的 id，须在 setContentView 之前设置；为 -1 表示本界面不使用自定义标题栏 */
	protected int customeTitleBarResId = -1;

	private CustomeTitleBar customeTitleBar = null;

	/** 为 true 时按返回键不关闭本界面，而是把整个应用退到后台（回到桌面），主界面的各 Tab 页使用 */
	protected boolean goHomeOnBackPressed = false;

	@Override
	public void onBackPressed()
	{
		if(goHomeOnBackPressed)
			moveTaskToBack(true);
		else
			super.onBackPressed();
	}

	@Override
	public void setContentView(int layoutResID)
	{
		super.setContentView(layoutResID);
		// Binding must follow super, because findViewById can see the bar only once the layout is
		// in place; all three setContentView overloads do this.
		bindCustomeTitleBar();
	}

	@Override
	public void setContentView(View view)
	{
		super.setContentView(view);
		bindCustomeTitleBar();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params)
	{
		super.setContentView(view, params);
		bindCustomeTitleBar();
	}

	private void bindCustomeTitleBar()
	{
		if(customeTitleBarResId == -1)
			return;
		View bar = findViewById(customeTitleBarResId);
		// A layout without the bar is tolerated; customeTitleBar keeps its previous value, which
		// is null until a bar has been found.
		if(bar == null)
			return;
		customeTitleBar = new CustomeTitleBar(bar);
		View back = customeTitleBar.getLeftBackButton();
		if(back != null)
		{
			back.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onBackPressed();
				}
			});
		}
		// A title set before setContentView had no bar to go to in onTitleChanged, so the current
		// title is copied in here.
		CharSequence title = getTitle();
		if(title != null && customeTitleBar.getTitleView() != null)
			customeTitleBar.getTitleView().setText(title);
	}

	/**
	 * 标题变化时同时显示到自定义标题栏中（setTitle 最终调用本方法）。
	 */
	@Override
	protected void onTitleChanged(CharSequence title, int color)
	{
		super.onTitleChanged(title, color);
		// Before the bar is bound, this only updates the activity's own title, and the text
		// reaches the bar later via bindCustomeTitleBar.
		if(customeTitleBar != null && customeTitleBar.getTitleView() != null)
			customeTitleBar.getTitleView().setText(title);
	}

	/**
	 * 取自定义标题栏；本界面没有设置或布局中没有标题栏时返回 null。
	 */
	public CustomeTitleBar getCustomeTitleBar()
	{
		return customeTitleBar;
	}

	/**
	 * 自定义标题栏上各组件的访问封装。
	 */
	public static class CustomeTitleBar
	{
		private final View titleBar;
		private final View leftBackButton;
		private final TextView titleView;
		private final View titleLayout;
		private final Button rightGeneralButton;

		public CustomeTitleBar(View titleBar)
		{
			this.titleBar = titleBar;
			this.leftBackButton = titleBar.findViewById(R.id.widget_title_left_backBtn);
			// These casts throw ClassCastException if the ids name views of another type.
			this.titleView = (TextView) titleBar.findViewById(R.id.widget_title_textView);
			View layout = titleBar.findViewById(R.id.widget_title_viewGroupInfoLayout);
			// Without an info layout container, the title text view itself serves as the title
			// area, so getTitleLayout is null only when both are missing.
			this.titleLayout = layout != null ? layout : titleView;
			this.rightGeneralButton = (Button) titleBar.findViewById(R.id.widget_title_right_generalBtn);
		}

		/** 标题栏本身 */
		public View getTitleBar()
		{
			return titleBar;
		}

		/** 左侧的返回按钮 */
		public View getLeftBackButton()
		{
			return leftBackButton;
		}

		public void setLeftBackButtonVisible(boolean visible)
		{
			if(leftBackButton != null)
				leftBackButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		}

		/** 标题文字 */
		public TextView getTitleView()
		{
			return titleView;
		}

		/** 标题区（含标题文字） */
		public View getTitleLayout()
		{
			return titleLayout;
		}

		/** 右侧的通用按钮（默认隐藏，需要时由界面设置文字、点击事件并显示） */
		public Button getRightGeneralButton()
		{
			return rightGeneralButton;
		}
	}
}
