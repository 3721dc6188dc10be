/*
 * A grid adapter for a product's colours. Each cell is a text view showing the colour's
 * description, and the Color object is stored as that text view's tag. A GridItemView holder is
 * kept in each row's tag, so findViewById runs once per inflated row. getItem always returns null
 * and getItemId always returns 0, so callers must take a cell's colour from that tag.
 */
package com.renvovan.mall.logic.shop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvovan.mall.shop.dto.Color;
import com.renvovan.rainbowchat.R;

import java.util.List;

public class MyGridViewAdapter extends BaseAdapter
{
	private Context context;
	private LayoutInflater listContainer;
	private List<Color> listItems;//颜色数据
	private int itemViewResource;//Item View资源

	/**自定义控件集合*/
	static class GridItemView{
		public TextView colorBtn;
	}

	public MyGridViewAdapter(Context context, List<Color> data, int res) {
		this.context = context;
		this.listContainer = LayoutInflater.from(this.context);	//创建视图容器并设置上下文
		this.itemViewResource = res;
		this.listItems = data;
	}


	@Override
	public int getCount()
	{
		// The list must not be null here, because its size is read directly, even though getView
		// checks it for null.
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{	
		GridItemView  gridItemView = null;

		if (convertView == null)
		{
			convertView = listContainer.inflate(this.itemViewResource, null);

			gridItemView = new GridItemView();

			/**颜色按钮*/
			gridItemView.colorBtn = (TextView)convertView.findViewById(R.id.common_mall_shop_layout_good_detail_girdview_item_radio);

			//设置控件集到convertView
			convertView.setTag(gridItemView);
			// The selected background is set only when the row for position 0 is newly inflated. A
			// recycled view keeps whatever background it already had.
			if (position == 0) {
				convertView.setBackgroundDrawable(convertView.getResources().getDrawable(R.drawable.common_good_detail_color_selected));
			}
		} else {
			gridItemView = (GridItemView) convertView.getTag();
		}
		// 新建和复用的视图都绑定本位置的颜色
		if (listItems != null) {
			Color color = listItems.get(position);
			gridItemView.colorBtn.setText(color.getColor_desc());
			// The Color is stored on the text view so that a click handler can read back which
			// colour the cell stands for.
			gridItemView.colorBtn.setTag(color);
		}

		return convertView;
	}

}
