package com.selsatec.android.widget;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 简单的宫格组件：每个格子显示一个名称和一个图标（{@link DefaultElementDTO}），点击格子时执行它的动作
 * （{@link DefaultItemAction}）。
 * <p>
 * 本组件本身是一个 View，内容为 gridLayoutResId 布局（其中须有 id 为 gridViewId 的 GridView），
 * 每个格子的布局为 itemLayoutResId（其中 id 为 itemTextViewId 的 TextView 显示名称、id 为 itemImageViewId 的
 * ImageView 显示图标）。子类可覆盖 {@link #createListAdapter} 提供自己的格子 Adapter。
 */
public class SimpleGridView extends FrameLayout
{
	private GridView gridview;
	private DefaultListAdapter gridViewAdapter;

	public SimpleGridView(Activity activity, int gridLayoutResId, int gridViewId
			, int itemLayoutResId, int itemTextViewId, int itemImageViewId
			, ArrayList<DefaultElementDTO> listData)
	{
		super(activity);
		// Attached to this view, so findViewById can find the GridView right after inflation.
		LayoutInflater.from(activity).inflate(gridLayoutResId, this, true);
		this.gridview = (GridView) findViewById(gridViewId);

		// Called from the constructor, before subclass field initializers run, so overrides must
		// not depend on subclass fields.
		this.gridViewAdapter = createListAdapter(activity, itemLayoutResId, itemTextViewId, itemImageViewId, listData);
		this.gridview.setAdapter(gridViewAdapter);
		this.gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Reads from the grid's own adapter, so a subclass adapter also works; items that
				// are not DefaultElementDTO do nothing.
				Object o = parent.getAdapter().getItem(position);
				if(o instanceof DefaultElementDTO)
				{
					DefaultItemAction action = ((DefaultElementDTO) o).getAction();
					if(action != null)
						action.actionPerformed(action.getIdent());
				}
			}
		});
	}

	/**
	 * 创建宫格的 Adapter（构造时调用）。默认为显示名称和图标的 {@link DefaultListAdapter}。
	 */
	protected DefaultListAdapter createListAdapter(Activity activity, int itemLayoutResId
			, int itemTextViewId, int itemImageViewId, ArrayList<DefaultElementDTO> listData)
	{
		DefaultListAdapter adapter = new DefaultListAdapter(activity, itemLayoutResId, itemTextViewId, itemImageViewId);
		adapter.setListData(listData);
		return adapter;
	}

	public GridView getGridview()
	{
		return gridview;
	}

	public DefaultListAdapter getGridViewAdapter()
	{
		return gridViewAdapter;
	}

	/**
	 * 格子被点击时执行的动作，创建时给出的标识对象在执行时作为参数传入。
	 */
	public static abstract class DefaultItemAction implements Action
	{
		private final Object ident;

		public DefaultItemAction(Object ident)
		{
			this.ident = ident;
		}

		public Object getIdent()
		{
			return ident;
		}
	}

	/**
	 * 一个格子的数据：点击动作、名称和图标。
	 */
	public static class DefaultElementDTO
	{
		private final DefaultItemAction action;
		private final String name;
		private final Drawable icon;

		public DefaultElementDTO(DefaultItemAction action, String name, Drawable icon)
		{
			this.action = action;
			this.name = name;
			this.icon = icon;
		}

		public DefaultItemAction getAction()
		{
			return action;
		}

		public String getName()
		{
			return name;
		}

		public Drawable getIcon()
		{
			return icon;
		}

		/**
		 * 本格子的标识对象（即点击动作创建时给出的对象）。
		 */
		public Object get__ident__()
		{
			return action == null ? null : action.getIdent();
		}
	}

	/**
	 * 默认的格子 Adapter：显示名称和图标。
	 */
	public static class DefaultListAdapter extends AListAdapter2<DefaultElementDTO>
	{
		/** 格子中显示名称的 TextView 的 id */
		protected int maingridviewitem_text_view_id;
		/** 格子中显示图标的 ImageView 的 id */
		protected int maingridviewitem_image_view_id;

		public DefaultListAdapter(Activity context, int itemResId, int textViewId, int imageViewId)
		{
			super(context, itemResId);
			this.maingridviewitem_text_view_id = textViewId;
			this.maingridviewitem_image_view_id = imageViewId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if(convertView == null)
				convertView = layoutInflater.inflate(itemResId, parent, false);
			// Positions come from getCount, which is 0 while listData is null.
			DefaultElementDTO dto = listData.get(position);
			TextView tv = (TextView) convertView.findViewById(maingridviewitem_text_view_id);
			ImageView iv = (ImageView) convertView.findViewById(maingridviewitem_image_view_id);
			if(tv != null)
				tv.setText(dto.getName());
			if(iv != null)
				iv.setImageDrawable(dto.getIcon());
			return convertView;
		}
	}
}
