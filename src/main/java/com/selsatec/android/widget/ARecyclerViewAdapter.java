/*
 * Keeps row data in an ArrayList and forwards row clicks to one listener as adapter positions. The
 * constructor registers an observer on this adapter itself, so its own full-change, insert and
 * remove notifications come back as dataSetChanged calls.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * 以 ArrayList 为数据的 RecyclerView Adapter 基类。
 * <p>
 * 构造时调用 {@link #createListData()} 取得初始数据；子类实现 onCreateViewHolder 和 onBindViewHolder
 * （在 onBindViewHolder 中调用 super 即可让整行响应 {@link OnItemClickListener}）。
 * 每次数据变动通知（notifyDataSetChanged 等）后会回调 {@link #dataSetChanged()}。
 *
 * @param <T> 列表元素类型
 */
public abstract class ARecyclerViewAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	/** 列表行的点击监听器 */
	public interface OnItemClickListener
	{
		void OnClick(int position);
	}

	protected ArrayList<T> listData = null;
	protected LayoutInflater layoutInflater = null;
	protected int itemResId;
	protected Activity context = null;
	protected OnItemClickListener onItemClickListener = null;

	public ARecyclerViewAdapter(Activity context, int itemResId, OnItemClickListener onItemClickListener)
	{
		this.context = context;
		this.itemResId = itemResId;
		this.onItemClickListener = onItemClickListener;
		this.layoutInflater = LayoutInflater.from(context);
		// Called during construction, before subclass field initializers and constructor bodies
		// run, so an override must not depend on subclass fields.
		this.listData = createListData();

		// Only onChanged, onItemRangeInserted and onItemRangeRemoved are overridden; range changes
		// and moves reach the observer's empty defaults and do not call dataSetChanged.
		this.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
		{
			@Override
			public void onChanged()
			{
				dataSetChanged();
			}

			@Override
			public void onItemRangeInserted(int positionStart, int itemCount)
			{
				dataSetChanged();
			}

			@Override
			public void onItemRangeRemoved(int positionStart, int itemCount)
			{
				dataSetChanged();
			}
		});
	}

	/**
	 * 创建初始的列表数据（构造时调用）。默认返回一个空列表。
	 */
	protected ArrayList<T> createListData()
	{
		return new ArrayList<T>();
	}

	public ArrayList<T> getListData()
	{
		return listData;
	}

	/**
	 * 设置新的列表数据（调用者须随后调用 notifyDataSetChanged 刷新显示）。
	 */
	public void setListData(ArrayList<T> listData)
	{
		this.listData = listData;
	}

	/**
	 * 列表数据变动后的回调（默认什么都不做）。
	 */
	protected void dataSetChanged()
	{
	}

	@Override
	public int getItemCount()
	{
		return listData == null ? 0 : listData.size();
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
	{
		// A new listener is set on every bind, and the position is read at click time, so it
		// reflects moves and removals since binding; NO_POSITION means the row is gone and the
		// click is dropped.
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int pos = holder.getAdapterPosition();
				if(onItemClickListener != null && pos != RecyclerView.NO_POSITION)
					onItemClickListener.OnClick(pos);
			}
		});
	}
}
