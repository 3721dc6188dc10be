/*
 * Base for AdapterView adapters over an ArrayList: subclasses provide getView, and this class
 * supplies count, item lookup and index-based removal, treating a null list as empty.
 */
package com.selsatec.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * 以 ArrayList 为数据的列表 Adapter 基类（用于 ListView、GridView、Gallery 等）。
 * <p>
 * 构造时调用 {@link #createListData()} 取得初始数据；子类实现 getView 即可。
 *
 * @param <T> 列表元素类型
 */
public abstract class AListAdapter2<T> extends BaseAdapter
{
	/** 列表数据 */
	protected ArrayList<T> listData = null;
	/** 装载列表单元布局用的 inflater */
	protected LayoutInflater layoutInflater = null;
	/** 列表单元的布局资源id（不使用统一布局时可为 -1） */
	protected int itemResId;
	/** 上下文（通常为所属的 Activity） */
	protected Context context = null;

	public AListAdapter2(Context context, int itemResId)
	{
		this.context = context;
		this.itemResId = itemResId;
		this.layoutInflater = LayoutInflater.from(context);
		// createListData runs inside this constructor, before a subclass's field initializers and
		// constructor body, so an override must not rely on subclass fields.
		this.listData = createListData();
	}

	/**
	 * 创建初始的列表数据（构造时调用）。默认返回一个空列表。
	 */
	protected ArrayList<T> createListData()
	{
		return new ArrayList<T>();
	}

	public Context getContext()
	{
		return context;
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
		// The reference is stored as given; null is allowed and then reads as an empty list.
		this.listData = listData;
	}

	/**
	 * 索引是否在列表数据的范围内。
	 */
	public boolean checkIndexValid(int index)
	{
		return listData != null && index >= 0 && index < listData.size();
	}

	/**
	 * 删除指定位置的数据并刷新显示。
	 */
	public void removeItem(int index)
	{
		if(checkIndexValid(index))
		{
			listData.remove(index);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount()
	{
		return listData == null ? 0 : listData.size();
	}

	@Override
	public T getItem(int position)
	{
		return checkIndexValid(position) ? listData.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		// The position itself serves as the id, so ids shift after a removal.
		return position;
	}
}
