package com.selsatec.android.widget;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 数据字典的渲染器：按顺序保存 "键(id) -> 显示名称" 的对照，
 * 用于把 id 显示成名称（{@link #getNameById(Object)}）或填充下拉框（{@link RenderedSpinnerAdapter}）。
 */
public class DataRender
{
	private final LinkedHashMap<Object, Object> items = new LinkedHashMap<Object, Object>();

	/**
	 * 加入一项（按加入顺序排列），返回本对象以便链式调用。
	 */
	public DataRender addItem(Object key, Object name)
	{
		// Adding an existing key again replaces its name but keeps its original position.
		items.put(key, name);
		return this;
	}

	/**
	 * 取 id 对应的显示名称；字典中没有该 id 时返回 id 本身。
	 */
	public Object getNameById(Object id)
	{
		if(id == null)
			return null;
		for(Object key : items.keySet())
		{
			// Compared by toString, so 1 and "1" match; the first match in insertion order wins.
			if(key != null && key.toString().equals(id.toString()))
				return items.get(key);
		}
		// An id with no entry is shown as the id itself.
		return id;
	}

	/**
	 * 按顺序返回所有的键。
	 */
	public ArrayList<Object> getKeys()
	{
		return new ArrayList<Object>(items.keySet());
	}

	/**
	 * 按顺序返回所有的显示名称。
	 */
	public ArrayList<Object> getNames()
	{
		return new ArrayList<Object>(items.values());
	}

	public int size()
	{
		return items.size();
	}
}
