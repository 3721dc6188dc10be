package com.selsatec.android.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * 简单的分页组件：多个页面左右滑动切换，底部显示页码指示。
 * <p>
 * 本组件本身是一个 View，内容为 rootLayoutResId 布局，其中须有 id 为 viewPagerId 的 ViewPager
 * 和 id 为 indicatorContainerId 的 ViewGroup（页码指示放在其中）。用 {@link #putDatas} 放入页面和页码指示。
 */
public class SimpleViewPager extends LinearLayout
{
	private final ViewPager viewPager;
	private final ViewGroup indicatorContainer;
	private final ArrayList<View> pages = new ArrayList<View>();
	private final ArrayList<PaggerIndicator> indicators = new ArrayList<PaggerIndicator>();

	private final PagerAdapter pagerAdapter = new PagerAdapter()
	{
		@Override
		public int getCount()
		{
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			View v = pages.get(position);
			// addView throws if the view already has a parent, so a page still attached elsewhere
			// is detached first.
			if(v.getParent() instanceof ViewGroup)
				((ViewGroup) v.getParent()).removeView(v);
			container.addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object)
		{
			// POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged,
			// so a replaced page list is shown.
			return POSITION_NONE;
		}
	};

	public SimpleViewPager(Activity activity, int rootLayoutResId, int indicatorContainerId, int viewPagerId)
	{
		super(activity);
		setOrientation(VERTICAL);
		LayoutInflater.from(activity).inflate(rootLayoutResId, this, true);
		this.viewPager = (ViewPager) findViewById(viewPagerId);
		this.indicatorContainer = (ViewGroup) findViewById(indicatorContainerId);
		this.viewPager.setAdapter(pagerAdapter);
		this.viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				selectIndicator(position);
			}
		});
	}

	/**
	 * 放入（替换）所有的页面和页码指示，并显示第一页。
	 *
	 * @param views 页面
	 * @param paggerIndicators 页码指示（须为 View，通常每页一个）
	 */
	public void putDatas(ArrayList<View> views, ArrayList<PaggerIndicator> paggerIndicators)
	{
		pages.clear();
		if(views != null)
			pages.addAll(views);
		indicators.clear();
		if(paggerIndicators != null)
			indicators.addAll(paggerIndicators);

		indicatorContainer.removeAllViews();
		for(PaggerIndicator pi : indicators)
		{
			// Indicators that are not Views are not shown but still receive selection calls.
			if(pi instanceof View)
				indicatorContainer.addView((View) pi);
		}

		pagerAdapter.notifyDataSetChanged();
		// Called without animation. If the pager is already on page 0, onPageSelected may not
		// fire, so the indicator is set directly below.
		viewPager.setCurrentItem(0, false);
		selectIndicator(0);
	}

	public ViewPager getViewPager()
	{
		return viewPager;
	}

	private void selectIndicator(int position)
	{
		for(int i = 0; i < indicators.size(); i++)
			indicators.get(i).setIndicatorSelected(i == position);
	}

	/**
	 * 页码指示。
	 */
	public interface PaggerIndicator
	{
		void setIndicatorSelected(boolean selected);
	}

	/**
	 * 默认的页码指示：一个小圆点图片，选中时不透明、未选中时半透明（子类可覆盖以使用不同的图片）。
	 */
	public static class DefaultPaggerIndicatorImageView extends ImageView implements PaggerIndicator
	{
		public DefaultPaggerIndicatorImageView(Activity activity)
		{
			super(activity);
			// 4dp on each side; at density 2.0 that is 8 px.
			int pad = (int) (4 * activity.getResources().getDisplayMetrics().density);
			setPadding(pad, 0, pad, 0);
			setImageResource(android.R.drawable.presence_invisible);
		}

		@Override
		public void setIndicatorSelected(boolean selected)
		{
			setAlpha(selected ? 1.0f : 0.4f);
		}
	}
}
