/*
 * Adapts a list of items to a RecyclerView, placing any added header views first and then either
 * the data rows or, when the data is empty and an empty view is set, that single view.
 * getItemCount, getItemViewType and onBindViewHolder all split positions the same way: positions
 * below the header count are headers, and the rest map to data index position minus header count.
 * Row listeners and the child listener classes turn a holder's live position into a data index
 * through getDataPosition before calling the registered listener.
 */
package com.selsatec.android.customviews.baserecycleview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.customviews.baserecycleview.SuperRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用的 RecyclerView Adapter 基类：子类只需给出每项的布局（{@link #getItemViewLayoutId(int, Object)}，
 * 布局 id 同时作为 viewType）和数据绑定（{@link #convert(BaseViewHolder, Object, int)}）。
 * <p>
 * 支持整项的点击/长按监听，以及通过 {@link OnItemChildClickListener}/{@link OnItemChildLongClickListener}
 * 转发的子组件点击/长按监听。各监听器收到的 position 都是该项在 {@link #mData} 中的位置。
 * 可以用 {@link #addHeaderView(View)} 在列表数据之前加头部 View，用 {@link #setEmptyView(View)} 设置没有数据时显示的 View。
 *
 * @param <T> 列表元素类型
 */
public abstract class BaseRecycleAdapter<T> extends RecyclerView.Adapter<BaseViewHolder>
{
	/** 列表项的点击监听器 */
	public interface OnItemClickListener<T>
	{
		void onItemClick(View view, T item, int position);
	}

	/** 列表项的长按监听器 */
	public interface OnItemLongClickListener
	{
		void onItemLongClick(View view, Object item, int position);
	}

	/** 列表项中子组件的点击监听器 */
	public interface OnRecyclerViewItemChildClickListener
	{
		void onItemChildClick(BaseRecycleAdapter adapter, View view, int position);
	}

	/** 列表项中子组件的长按监听器 */
	public interface OnRecyclerViewItemChildLongClickListener
	{
		boolean onItemChildLongClick(BaseRecycleAdapter adapter, View view, int position);
	}

	/** 列表数据 */
	public List<T> mData;
	protected Context mContext;
	protected LayoutInflater mLayoutInflater;

	/** 头部 View 的 viewType 起始值（与布局资源 id 不会重复） */
	private static final int TYPE_HEADER_BASE = Integer.MIN_VALUE + 100;

	/** 空数据 View 的 viewType */
	private static final int TYPE_EMPTY = Integer.MIN_VALUE + 99;

	/** 加在列表数据之前的头部 View */
	private final ArrayList<View> headerViews = new ArrayList<View>();
	/** 列表数据为空时显示的 View */
	private View emptyView = null;

	private OnItemClickListener<T> onItemClickListener = null;
	private OnItemLongClickListener onItemLongClickListener = null;
	private OnRecyclerViewItemChildClickListener onItemChildClickListener = null;
	private OnRecyclerViewItemChildLongClickListener onItemChildLongClickListener = null;

	/**
	 * A null list is replaced by a new empty ArrayList, while a non-null list is kept as the same
	 * object, so changes made through the caller's list show after a notify call.
	 */
	public BaseRecycleAdapter(Context context, List<T> data)
	{
		this.mContext = context;
		this.mLayoutInflater = LayoutInflater.from(context);
		this.mData = data == null ? new ArrayList<T>() : data;
	}

	public Context getmContext()
	{
		return mContext;
	}

	/**
	 * 绑定一项的数据到界面。
	 *
	 * @param holder 该项的 ViewHolder
	 * @param item 该项的数据
	 * @param position 该项在 {@link #mData} 中的位置
	 */
	protected abstract void convert(BaseViewHolder holder, T item, int position);

	/**
	 * 该项使用的布局资源 id。
	 */
	protected abstract int getItemViewLayoutId(int position, T item);

	public T getItem(int position)
	{
		return (position >= 0 && position < mData.size()) ? mData.get(position) : null;
	}

	/**
	 * 在列表数据之前加一个头部 View（之后列表数据的显示位置依次后移）。
	 */
	public void addHeaderView(View header)
	{
		// contains compares with equals, so adding the same View again is ignored and it never
		// takes two header slots.
		if(header == null || headerViews.contains(header))
			return;
		headerViews.add(header);
		notifyDataSetChanged();
	}

	/**
	 * 设置列表数据为空时（在头部 View 之后）显示的 View。
	 */
	public void setEmptyView(View emptyView)
	{
		this.emptyView = emptyView;
		notifyDataSetChanged();
	}

	private boolean isShowingEmptyView()
	{
		// A set empty view is used only while mData is empty; once data exists it is ignored and
		// the data rows show.
		return emptyView != null && mData.isEmpty();
	}

	/**
	 * 头部 View 的个数。
	 */
	public int getHeaderLayoutCount()
	{
		return headerViews.size();
	}

	@Override
	public int getItemCount()
	{
		// Example: 2 headers and 3 items give 5; 2 headers, no items and an empty view give 3; 2
		// headers, no items and no empty view give 2.
		return headerViews.size() + (isShowingEmptyView() ? 1 : mData.size());
	}

	@Override
	public int getItemViewType(int position)
	{
		// Each header gets its own type, TYPE_HEADER_BASE plus its index, so onCreateViewHolder
		// can map the type back to that exact View.
		if(position < headerViews.size())
			return TYPE_HEADER_BASE + position;
		if(isShowingEmptyView())
			return TYPE_EMPTY;
		int dataPos = position - headerViews.size();
		// Data rows use their layout resource id as the view type, and onCreateViewHolder inflates
		// that id directly; e.g. with 2 headers, position 4 asks for the layout of mData index 2.
		return getItemViewLayoutId(dataPos, getItem(dataPos));
	}

	@Override
	public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		if(viewType >= TYPE_HEADER_BASE && viewType < TYPE_HEADER_BASE + headerViews.size())
		{
			View header = headerViews.get(viewType - TYPE_HEADER_BASE);
			// A View can have only one parent, and adding one still attached elsewhere throws, so
			// the header is first removed from any previous parent.
			if(header.getParent() instanceof ViewGroup)
				((ViewGroup) header.getParent()).removeView(header);
			BaseViewHolder hh = new BaseViewHolder(header);
			// The holder wraps one fixed View instance, so it is kept out of the recycle pool and
			// never rebound to another position.
			hh.setIsRecyclable(false);
			return hh;
		}
		if(viewType == TYPE_EMPTY)
		{
			if(emptyView.getParent() instanceof ViewGroup)
				((ViewGroup) emptyView.getParent()).removeView(emptyView);
			BaseViewHolder eh = new BaseViewHolder(emptyView);
			eh.setIsRecyclable(false);
			return eh;
		}

		View itemView = mLayoutInflater.inflate(viewType, parent, false);
		final BaseViewHolder holder = new BaseViewHolder(itemView);
		itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The position is read at click time, not at creation, so it follows inserts and
				// removals; negative results such as NO_POSITION are dropped.
				int pos = getDataPosition(holder);
				if(onItemClickListener != null && pos >= 0 && pos < mData.size())
					onItemClickListener.onItemClick(v, mData.get(pos), pos);
			}
		});
		itemView.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				int pos = getDataPosition(holder);
				if(onItemLongClickListener != null && pos >= 0 && pos < mData.size())
				{
					onItemLongClickListener.onItemLongClick(v, mData.get(pos), pos);
					// The long press is consumed only when a listener received it; otherwise false
					// leaves it unhandled.
					return true;
				}
				return false;
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(BaseViewHolder holder, int position)
	{
		// Header and empty-view holders wrap ready-made views, so only data rows reach convert,
		// always with an in-range index.
		if(position < headerViews.size() || isShowingEmptyView())
			return;
		int dataPos = position - headerViews.size();
		convert(holder, getItem(dataPos), dataPos);
	}

	/**
	 * 该 ViewHolder 当前对应的数据位置（本 Adapter 被 {@link SuperRecyclerView} 包装时扣除其头部占用的位置）。
	 */
	protected int getDataPosition(RecyclerView.ViewHolder holder)
	{
		// A holder that is not bound reports NO_POSITION, which is passed back unchanged and fails
		// every caller's pos >= 0 check.
		int pos = holder.getAdapterPosition();
		if(pos == RecyclerView.NO_POSITION)
			return pos;
		ViewParent parent = holder.itemView.getParent();
		// Inside a SuperRecyclerView whose adapter is a different one, positions also count that
		// view's headers, so those are subtracted first; e.g. position 5 with 1 such header and 2
		// headers here gives data index 2.
		if(parent instanceof SuperRecyclerView && ((SuperRecyclerView) parent).getAdapter() != this)
			pos -= ((SuperRecyclerView) parent).getHeadersCount();
		return pos - headerViews.size();
	}

	/**
	 * 删除指定位置的数据并刷新显示。
	 */
	public void remove(int position)
	{
		if(position >= 0 && position < mData.size())
		{
			mData.remove(position);
			// A full refresh recomputes header offsets and a possible switch to the empty view.
			notifyDataSetChanged();
		}
	}

	/**
	 * 删除指定的数据并刷新显示。
	 */
	public void remove(T item)
	{
		// Removes only the first element equal to item; with T as Integer, an int argument selects
		// remove(int) instead and is taken as an index.
		if(mData.remove(item))
			notifyDataSetChanged();
	}

	public void setOnItemClickListener(OnItemClickListener<T> onItemClickListener)
	{
		this.onItemClickListener = onItemClickListener;
	}

	public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener)
	{
		this.onItemLongClickListener = onItemLongClickListener;
	}

	public void setOnItemChildClickListener(OnRecyclerViewItemChildClickListener onItemChildClickListener)
	{
		this.onItemChildClickListener = onItemChildClickListener;
	}

	public void setOnItemChildLongClickListener(OnRecyclerViewItemChildLongClickListener onItemChildLongClickListener)
	{
		this.onItemChildLongClickListener = onItemChildLongClickListener;
	}

	/**
	 * 子组件的点击监听：交给 {@link BaseViewHolder#setOnClickListener(int, View.OnClickListener)} 后，
	 * 点击时转给 {@link #setOnItemChildClickListener 设置的监听器}。
	 */
	public class OnItemChildClickListener implements View.OnClickListener
	{
		/**
		 * Set by BaseViewHolder.setOnClickListener; while null, clicks are ignored. One instance
		 * holds only the last holder given to it, so each holder needs its own instance.
		 */
		BaseViewHolder holder = null;

		@Override
		public void onClick(View v)
		{
			if(onItemChildClickListener == null || holder == null)
				return;
			int pos = getDataPosition(holder);
			if(pos >= 0 && pos < mData.size())
				onItemChildClickListener.onItemChildClick(BaseRecycleAdapter.this, v, pos);
		}
	}

	/**
	 * 子组件的长按监听：交给 {@link BaseViewHolder#setOnLongClickListener(int, View.OnLongClickListener)} 后，
	 * 长按时转给 {@link #setOnItemChildLongClickListener 设置的监听器}。
	 */
	public class OnItemChildLongClickListener implements View.OnLongClickListener
	{
		/**
		 * Set by BaseViewHolder.setOnLongClickListener under the same one-holder-per-instance
		 * rule; while null, long presses return false.
		 */
		BaseViewHolder holder = null;

		@Override
		public boolean onLongClick(View v)
		{
			if(onItemChildLongClickListener == null || holder == null)
				return false;
			int pos = getDataPosition(holder);
			if(pos >= 0 && pos < mData.size())
				return onItemChildLongClickListener.onItemChildLongClick(BaseRecycleAdapter.this, v, pos);
			return false;
		}
	}
}
