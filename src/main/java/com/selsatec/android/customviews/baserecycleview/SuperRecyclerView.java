/*
 * Wraps the caller's adapter so that position 0 is a pull-to-refresh header whose height follows
 * the finger. While load-more is enabled, the last position is a footer. Moves at the top of the
 * list resize the header; on release it either snaps to the trigger height and calls onRefresh, or
 * collapses. When scrolling comes to rest with the last position visible, onLoadMore is called.
 * The refreshing, loadingMore and noMore flags block both triggers until completeRefresh,
 * completeLoadMore or setNoMore clears them.
 */
package com.selsatec.android.customviews.baserecycleview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.renvovan.rainbowchat.R;

import java.util.List;

/**
 * 支持下拉刷新和上拉加载更多的 RecyclerView。
 * <p>
 * setAdapter 传入的 Adapter 会被包装：位置 0 固定为下拉刷新的头部（平时高度为0），
 * 允许加载更多时最后一个位置为加载更多的尾部。因此列表数据第 i 项在本 RecyclerView 中的位置是 i+1
 * （{@link #getHeadersCount()}）。被包装 Adapter 发出的数据变动通知按原样（位置不做换算）转给包装后的 Adapter，
 * 调用者按本 RecyclerView 中的位置给出变动位置。
 * <p>
 * 下拉超过一定距离后松开触发 {@link LoadingListener#onRefresh()}，完成后须调用 {@link #completeRefresh()}；
 * 滚动到底部停止时触发 {@link LoadingListener#onLoadMore()}，完成后须调用 {@link #completeLoadMore()}，
 * 没有更多数据时调用 {@link #setNoMore(boolean)}。
 */
public class SuperRecyclerView extends RecyclerView
{
	/** 刷新和加载更多的监听器 */
	public interface LoadingListener
	{
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * Two reserved view types near Integer.MIN_VALUE; the wrapped adapter must not use these
	 * values for its own items, or they would be taken for the header or footer.
	 */
	private static final int TYPE_REFRESH_HEADER = Integer.MIN_VALUE + 1;
	private static final int TYPE_LOAD_MORE_FOOTER = Integer.MIN_VALUE + 2;
	/** 下拉的阻尼（手指移动距离与头部增高的比） */
	private static final float DRAG_RATE = 2f;

	private boolean refreshEnabled = true;
	private boolean loadMoreEnabled = true;
	private boolean refreshing = false;
	private boolean loadingMore = false;
	private boolean noMore = false;

	private LoadingListener loadingListener = null;
	private WrapAdapter wrapAdapter = null;
	private Adapter<?> innerAdapter = null;

	private TextView refreshHeader;
	private TextView loadMoreFooter;
	/** 触发刷新所需的头部高度 */
	private int refreshTriggerHeight;
	/**
	 * -1 means no start position is known yet; onTouchEvent then takes the current event's raw Y.
	 */
	private float lastY = -1;

	private final AdapterDataObserver dataObserver = new AdapterDataObserver()
	{
		@Override
		public void onChanged()
		{
			if(wrapAdapter != null)
				wrapAdapter.notifyDataSetChanged();
		}

		@Override
		public void onItemRangeChanged(int positionStart, int itemCount)
		{
			wrapAdapter.notifyItemRangeChanged(positionStart, itemCount);
		}

		@Override
		public void onItemRangeChanged(int positionStart, int itemCount, Object payload)
		{
			wrapAdapter.notifyItemRangeChanged(positionStart, itemCount, payload);
		}

		@Override
		public void onItemRangeInserted(int positionStart, int itemCount)
		{
			wrapAdapter.notifyItemRangeInserted(positionStart, itemCount);
		}

		@Override
		public void onItemRangeRemoved(int positionStart, int itemCount)
		{
			wrapAdapter.notifyItemRangeRemoved(positionStart, itemCount);
		}

		@Override
		public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount)
		{
			wrapAdapter.notifyItemMoved(fromPosition, toPosition);
		}
	};

	public SuperRecyclerView(Context context)
	{
		this(context, null);
	}

	public SuperRecyclerView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public SuperRecyclerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// 56 dp is both the pull needed to arm a refresh and the height the header holds while
		// refreshing.
		refreshTriggerHeight = dp(56);

		refreshHeader = createStateView(context);
		// The header starts at height 0, so it holds position 0 without being seen.
		refreshHeader.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

		loadMoreFooter = createStateView(context);
		loadMoreFooter.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		loadMoreFooter.setPadding(0, dp(12), 0, dp(12));
		loadMoreFooter.setVisibility(View.GONE);
	}

	private TextView createStateView(Context context)
	{
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		tv.setTextColor(0xFF888888);
		return tv;
	}

	private int dp(float v)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
	}

	//------------------------------------------------------------------------------ 设置
	public void setRefreshEnabled(boolean enabled)
	{
		this.refreshEnabled = enabled;
		// A running refresh keeps the header open; completeRefresh closes it later.
		if(!enabled && !refreshing)
			setHeaderHeight(0);
	}

	public void setLoadMoreEnabled(boolean enabled)
	{
		if(this.loadMoreEnabled == enabled)
			return;
		this.loadMoreEnabled = enabled;
		if(!enabled)
			loadMoreFooter.setVisibility(View.GONE);
		// The footer position comes and goes with this flag, changing the item count by one, so
		// the whole list is re-announced.
		if(wrapAdapter != null)
			wrapAdapter.notifyDataSetChanged();
	}

	public void setLoadingListener(LoadingListener loadingListener)
	{
		this.loadingListener = loadingListener;
	}

	/**
	 * 设置是否已没有更多数据（为 true 时不再触发加载更多，尾部显示“没有更多了”）。
	 */
	public void setNoMore(boolean noMore)
	{
		// loadingMore is cleared either way, so a pending load counts as finished.
		this.loadingMore = false;
		this.noMore = noMore;
		if(noMore)
		{
			loadMoreFooter.setText(R.string.selsatec_refresh_no_more);
			loadMoreFooter.setVisibility(View.VISIBLE);
		}
		else
		{
			loadMoreFooter.setVisibility(View.GONE);
		}
	}

	/**
	 * 刷新完成：收起下拉刷新的头部。
	 */
	public void completeRefresh()
	{
		refreshing = false;
		setHeaderHeight(0);
	}

	/**
	 * 加载更多完成：隐藏加载更多的尾部。
	 */
	public void completeLoadMore()
	{
		loadingMore = false;
		// With noMore set, the footer stays and keeps the no-more text.
		if(!noMore)
			loadMoreFooter.setVisibility(View.GONE);
	}

	/**
	 * 包装后位于列表数据之前的位置数（下拉刷新的头部）。
	 */
	public int getHeadersCount()
	{
		return 1;
	}

	@Override
	public void setAdapter(Adapter adapter)
	{
		// The observer moves from the old inner adapter to the new one, so changes from a replaced
		// adapter stop reaching the wrapper.
		if(innerAdapter != null)
			innerAdapter.unregisterAdapterDataObserver(dataObserver);
		innerAdapter = adapter;
		if(adapter == null)
		{
			wrapAdapter = null;
			super.setAdapter(null);
			return;
		}
		wrapAdapter = new WrapAdapter(adapter);
		super.setAdapter(wrapAdapter);
		adapter.registerAdapterDataObserver(dataObserver);
	}

	//------------------------------------------------------------------------------ 下拉刷新
	private void setHeaderHeight(int height)
	{
		ViewGroup.LayoutParams lp = refreshHeader.getLayoutParams();
		// An upward drag past zero clamps to 0. The text shows refreshing while a refresh runs,
		// the release prompt once the height reaches refreshTriggerHeight, and otherwise the pull
		// prompt.
		lp.height = Math.max(0, height);
		refreshHeader.setLayoutParams(lp);
		if(refreshing)
			refreshHeader.setText(R.string.selsatec_refresh_refreshing);
		else if(lp.height >= refreshTriggerHeight)
			refreshHeader.setText(R.string.selsatec_refresh_release);
		else
			refreshHeader.setText(R.string.selsatec_refresh_pull);
	}

	private boolean isHeaderOnTop()
	{
		// The header has a parent only while position 0 is laid out, and canScrollVertically(-1)
		// false means the list is at its top; the pull needs both.
		return refreshHeader.getParent() != null && !canScrollVertically(-1);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		if(lastY == -1)
			lastY = e.getRawY();

		switch (e.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				lastY = e.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
			{
				// deltaY is positive when the finger moves down.
				float deltaY = e.getRawY() - lastY;
				lastY = e.getRawY();
				if(refreshEnabled && !refreshing && loadingListener != null && isHeaderOnTop())
				{
					int h = refreshHeader.getLayoutParams().height;
					if(deltaY > 0 || h > 0)
					{
						// Example: with h 40 and a 30 px downward move, the height becomes 40 + 15
						// = 55; a 30 px upward move then brings it back to 40.
						setHeaderHeight(h + (int) (deltaY / DRAG_RATE));
						// Consuming the move while the header is open stops RecyclerView from also
						// scrolling the list by the same drag.
						if(refreshHeader.getLayoutParams().height > 0)
							return true;
					}
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			// default also catches pointer and other actions, which reset lastY and run the same
			// release check.
			default:
			{
				lastY = -1;
				if(refreshEnabled && !refreshing && isHeaderOnTop())
				{
					if(refreshHeader.getLayoutParams().height >= refreshTriggerHeight && loadingListener != null)
					{
						// refreshing is set before the resize so setHeaderHeight shows the
						// refreshing text. The header snaps to exactly refreshTriggerHeight
						// however far it was pulled.
						refreshing = true;
						setHeaderHeight(refreshTriggerHeight);
						loadingListener.onRefresh();
					}
					else
					{
						setHeaderHeight(0);
					}
				}
				break;
			}
		}
		return super.onTouchEvent(e);
	}

	//------------------------------------------------------------------------------ 加载更多
	@Override
	public void onScrollStateChanged(int state)
	{
		super.onScrollStateChanged(state);
		// Only the moment scrolling comes to rest counts, and nothing is triggered during a load
		// or a refresh, or after noMore.
		if(state != SCROLL_STATE_IDLE || !loadMoreEnabled || loadingListener == null
				|| loadingMore || refreshing || noMore || wrapAdapter == null)
			return;

		LayoutManager lm = getLayoutManager();
		int lastVisible;
		// GridLayoutManager extends LinearLayoutManager, so grids take this branch; any other
		// layout manager never triggers load-more.
		if(lm instanceof LinearLayoutManager)
		{
			lastVisible = ((LinearLayoutManager) lm).findLastVisibleItemPosition();
		}
		else if(lm instanceof StaggeredGridLayoutManager)
		{
			// The layout manager reports one last visible position per span, and the largest is
			// the last visible position of the list.
			int[] into = ((StaggeredGridLayoutManager) lm).findLastVisibleItemPositions(null);
			lastVisible = 0;
			for(int p : into)
				lastVisible = Math.max(lastVisible, p);
		}
		else
		{
			return;
		}

		// 内容不足一屏时也允许加载更多
		if(lastVisible >= wrapAdapter.getItemCount() - 1 && innerAdapter.getItemCount() > 0)
		{
			loadingMore = true;
			loadMoreFooter.setText(R.string.selsatec_refresh_loading_more);
			loadMoreFooter.setVisibility(View.VISIBLE);
			loadingListener.onLoadMore();
		}
	}

	//------------------------------------------------------------------------------ 包装 Adapter
	private class WrapAdapter extends Adapter<ViewHolder>
	{
		private final Adapter<ViewHolder> adapter;
		/** 头部和尾部的 View 各只放在一个 ViewHolder 中，由 RecyclerView 自己增删、回收和复用 */
		private final ViewHolder refreshHeaderHolder = new SimpleViewHolder(refreshHeader);
		private final ViewHolder loadMoreFooterHolder = new SimpleViewHolder(loadMoreFooter);

		@SuppressWarnings("unchecked")
		WrapAdapter(Adapter<?> adapter)
		{
			this.adapter = (Adapter<ViewHolder>) adapter;
			// Mirrors the inner adapter's stable-id setting. This has to happen here, before
			// RecyclerView registers on the wrapper, because setHasStableIds throws once observers
			// exist.
			setHasStableIds(adapter.hasStableIds());
		}

		private boolean isRefreshHeader(int position)
		{
			return position == 0;
		}

		private boolean isLoadMoreFooter(int position)
		{
			// The footer exists only while loadMoreEnabled is set; otherwise the last position is
			// an ordinary item.
			return loadMoreEnabled && position == getItemCount() - 1;
		}

		@Override
		public int getItemCount()
		{
			// Example: 5 inner items give 7 with load-more on, and 6 with it off.
			return adapter.getItemCount() + getHeadersCount() + (loadMoreEnabled ? 1 : 0);
		}

		@Override
		public int getItemViewType(int position)
		{
			if(isRefreshHeader(position))
				return TYPE_REFRESH_HEADER;
			if(isLoadMoreFooter(position))
				return TYPE_LOAD_MORE_FOOTER;
			// Positions shift back by the one header, so wrapped position 1 asks the inner adapter
			// about its item 0.
			return adapter.getItemViewType(position - getHeadersCount());
		}

		@Override
		public long getItemId(int position)
		{
			if(isRefreshHeader(position) || isLoadMoreFooter(position))
				return NO_ID;
			return adapter.getItemId(position - getHeadersCount());
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// The same prebuilt holder is returned each time, so each of these views lives in only
			// one holder.
			if(viewType == TYPE_REFRESH_HEADER)
				return refreshHeaderHolder;
			if(viewType == TYPE_LOAD_MORE_FOOTER)
				return loadMoreFooterHolder;
			return adapter.onCreateViewHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position)
		{
			if(isRefreshHeader(position) || isLoadMoreFooter(position))
				return;
			adapter.onBindViewHolder(holder, position - getHeadersCount());
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads)
		{
			if(isRefreshHeader(position) || isLoadMoreFooter(position))
				return;
			adapter.onBindViewHolder(holder, position - getHeadersCount(), payloads);
		}

		@Override
		public void onViewRecycled(ViewHolder holder)
		{
			// Header and footer holders never reach the inner adapter; it sees only the holders it
			// created.
			if(!(holder instanceof SimpleViewHolder))
				adapter.onViewRecycled(holder);
		}

		@Override
		public void onAttachedToRecyclerView(RecyclerView recyclerView)
		{
			super.onAttachedToRecyclerView(recyclerView);
			LayoutManager lm = recyclerView.getLayoutManager();
			// The lookup is installed only if a GridLayoutManager is already set when the wrapper
			// attaches. The instanceof check keeps a second attach from wrapping the lookup again.
			if(lm instanceof GridLayoutManager && !(((GridLayoutManager) lm).getSpanSizeLookup() instanceof HeaderSpanSizeLookup))
			{
				GridLayoutManager glm = (GridLayoutManager) lm;
				glm.setSpanSizeLookup(new HeaderSpanSizeLookup(glm, glm.getSpanSizeLookup()));
			}
			adapter.onAttachedToRecyclerView(recyclerView);
		}
	}

	/** 网格布局时让头部和尾部占满一行 */
	private class HeaderSpanSizeLookup extends GridLayoutManager.SpanSizeLookup
	{
		private final GridLayoutManager glm;
		private final GridLayoutManager.SpanSizeLookup old;

		HeaderSpanSizeLookup(GridLayoutManager glm, GridLayoutManager.SpanSizeLookup old)
		{
			this.glm = glm;
			this.old = old;
		}

		@Override
		public int getSpanSize(int position)
		{
			if(wrapAdapter == null)
				return 1;
			// Header and footer span the whole row; with 3 spans they report 3.
			if(wrapAdapter.isRefreshHeader(position) || wrapAdapter.isLoadMoreFooter(position))
				return glm.getSpanCount();
			// Item positions shift back by the header before the previous lookup is asked, so
			// wrapped position 4 asks about item 3; without a previous lookup each item takes one
			// span.
			return old != null ? old.getSpanSize(position - getHeadersCount()) : 1;
		}
	}

	private static class SimpleViewHolder extends ViewHolder
	{
		SimpleViewHolder(View itemView)
		{
			super(itemView);
		}
	}
}
