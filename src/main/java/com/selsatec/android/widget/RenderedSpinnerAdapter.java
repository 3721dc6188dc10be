package com.selsatec.android.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 以 {@link DataRender} 为数据的下拉框 Adapter：列表中显示名称，选中项按键(id)存取。
 */
public class RenderedSpinnerAdapter extends BaseAdapter
{
	private final Spinner spinner;
	private final ArrayList<Object> keys;
	private final ArrayList<Object> names;

	public RenderedSpinnerAdapter(Spinner spinner, DataRender dataRender)
	{
		this.spinner = spinner;
		// Keys and names are copies taken now; items added to the DataRender later do not appear
		// here.
		this.keys = dataRender == null ? new ArrayList<Object>() : dataRender.getKeys();
		this.names = dataRender == null ? new ArrayList<Object>() : dataRender.getNames();
	}

	@Override
	public int getCount()
	{
		return keys.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the display name, not the key; use getSelectedKey for the id.
		return names.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * 取下拉框当前选中项的键，没有选中项时返回 null。
	 */
	public Object getSelectedKey()
	{
		int pos = spinner.getSelectedItemPosition();
		// With no selection the Spinner reports -1, which maps to null here.
		return (pos >= 0 && pos < keys.size()) ? keys.get(pos) : null;
	}

	/**
	 * 按键选中下拉框中的一项（键不存在时不改变选择）。
	 */
	public void setSelectedItem(Object key)
	{
		if(key == null)
			return;
		for(int i = 0; i < keys.size(); i++)
		{
			Object k = keys.get(i);
			// Uses the same toString matching as DataRender.getNameById.
			if(k != null && k.toString().equals(key.toString()))
			{
				spinner.setSelection(i);
				return;
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return createView(android.R.layout.simple_spinner_item, position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return createView(android.R.layout.simple_spinner_dropdown_item, position, convertView, parent);
	}

	private View createView(int layoutRes, int position, View convertView, ViewGroup parent)
	{
		if(convertView == null)
			convertView = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
		Object name = names.get(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(name == null ? "" : name.toString());
		return convertView;
	}
}
