/*
 * Wraps one row's root view and caches child lookups by id in a SparseArray, so binding the same
 * holder again skips searching the view tree. The setters find the child through getView, do
 * nothing when it is absent, and return the holder for chaining; the listener setters also tie the
 * adapter's child listener objects to this holder.
 */
package com.selsatec.android.customviews.baserecycleview.adapter;

import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * {@link BaseRecycleAdapter} 使用的 ViewHolder：缓存查找过的子组件，并提供设置子组件内容的便捷方法。
 */
public class BaseViewHolder extends RecyclerView.ViewHolder
{
	private final SparseArray<View> views = new SparseArray<View>();

	public BaseViewHolder(View itemView)
	{
		super(itemView);
	}

	/**
	 * 取列表项中指定 id 的子组件（没有时返回 null）。
	 */
	@SuppressWarnings("unchecked")
	public <V extends View> V getView(int viewId)
	{
		// Only found views are cached, so an id missing from the row is searched again on every
		// call.
		View v = views.get(viewId);
		if(v == null)
		{
			v = itemView.findViewById(viewId);
			if(v != null)
				views.put(viewId, v);
		}
		// The cast is unchecked; if the caller's target type does not match the child, a
		// ClassCastException occurs at the caller's assignment.
		return (V) v;
	}

	public BaseViewHolder setText(int viewId, CharSequence text)
	{
		TextView tv = getView(viewId);
		if(tv != null)
			tv.setText(text);
		return this;
	}

	public BaseViewHolder setText(int viewId, int textResId)
	{
		TextView tv = getView(viewId);
		if(tv != null)
			tv.setText(textResId);
		return this;
	}

	/**
	 * 设置子组件是否显示（不显示时为 GONE）。
	 */
	public BaseViewHolder setVisible(int viewId, boolean visible)
	{
		View v = getView(viewId);
		if(v != null)
			v.setVisibility(visible ? View.VISIBLE : View.GONE);
		return this;
	}

	public BaseViewHolder setImageResource(int viewId, int imageResId)
	{
		ImageView iv = getView(viewId);
		if(iv != null)
			iv.setImageResource(imageResId);
		return this;
	}

	public BaseViewHolder setImageBitmap(int viewId, Bitmap bitmap)
	{
		ImageView iv = getView(viewId);
		if(iv != null)
			iv.setImageBitmap(bitmap);
		return this;
	}

	/**
	 * 设置子组件的点击监听器。传入 {@link BaseRecycleAdapter.OnItemChildClickListener} 时，点击会转给 Adapter 的
	 * {@link BaseRecycleAdapter#setOnItemChildClickListener 子组件点击监听器}（带上该项在数据中的位置）。
	 */
	public BaseViewHolder setOnClickListener(int viewId, View.OnClickListener listener)
	{
		// This link is what lets the listener turn the clicked row into a data position when the
		// click happens.
		if(listener instanceof BaseRecycleAdapter.OnItemChildClickListener)
			((BaseRecycleAdapter.OnItemChildClickListener) listener).holder = this;
		View v = getView(viewId);
		if(v != null)
			v.setOnClickListener(listener);
		return this;
	}

	/**
	 * 设置子组件的长按监听器。传入 {@link BaseRecycleAdapter.OnItemChildLongClickListener} 时，长按会转给 Adapter 的
	 * {@link BaseRecycleAdapter#setOnItemChildLongClickListener 子组件长按监听器}（带上该项在数据中的位置）。
	 */
	public BaseViewHolder setOnLongClickListener(int viewId, View.OnLongClickListener listener)
	{
		if(listener instanceof BaseRecycleAdapter.OnItemChildLongClickListener)
			((BaseRecycleAdapter.OnItemChildLongClickListener) listener).holder = this;
		View v = getView(viewId);
		if(v != null)
			v.setOnLongClickListener(listener);
		return this;
	}
}
