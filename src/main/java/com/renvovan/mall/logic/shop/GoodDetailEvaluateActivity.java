/*
 * Lists the comments for one product. The DataLoadableActivity hooks share state:
 * initDataFromIntent reads the product from the intent, and initViews builds the list and its
 * adapter. queryData then sends the product's device id to the server, and refreshToView hands the
 * returned list to the adapter. The product must be parsed before queryData runs, because the
 * request reads its device id and would throw on a null product.
 */
package com.renvovan.mall.logic.shop;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.widget.AListAdapter2;
import com.selsatec.framework.dto.DataFromClient;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.mall.IntentFactory;
import com.renvovan.mall.MallGlobal;
import com.renvovan.mall.shop.dto.Comment;
import com.renvovan.mall.shop.dto.Device;
import com.renvovan.rainbowchat.R;

import java.util.ArrayList;

/**
 * 商品详情界面中的“商品评论信息”界面实现类。
 * 
 */
public class GoodDetailEvaluateActivity extends DataLoadableActivity
{
	private Device goodInfoForInit = null;
	
	private ListView commentListView = null;
	private CommentListAdapter commentListAdapter = null;

	@Override
	protected void initDataFromIntent()
	{
		this.goodInfoForInit = IntentFactory.parseGoodDetailActivityIntent(getIntent());
	}

	@Override
	protected void initViews()
	{
		this.customeTitleBarResId = R.id.common_mall_shop_layout_good_detail_evaluate_titleBar;
		setContentView(R.layout.common_mall_shop_layout_good_detail_evaluate);
		
		this.commentListView = (ListView) findViewById(R.id.common_mall_shop_layout_good_detail_evaluate_listView);			
		
		this.commentListAdapter = new CommentListAdapter(this);
		this.commentListView.setAdapter(commentListAdapter);
		
		this.setTitle(R.string.common_mall_shop_good_detail_evaluate_title);
	}

	@Override
	protected DataFromServer queryData(String... tempData)
	{
		// The request goes through the service that needs no login. The three ids form its route,
		// and the product's device id is its only payload.
		return MallGlobal.getMallProviderInstance(this).getRobotimeMall().getNoNeedAuthedService().sendObjToServer(
				DataFromClient.n().setProcessorId(8003).setJobDispatchId(2).setActionId(9).setNewData(this.goodInfoForInit.getDevice_id()));
	}

	@Override 
	protected void refreshToView(Object rawReturnData)
	{
		// This is an unchecked cast: the return value must be an ArrayList of Comment, and any
		// other type throws ClassCastException here.
		ArrayList<Comment> datas = (ArrayList<Comment>)rawReturnData;
		
		this.commentListAdapter.setListData(datas);
		this.commentListAdapter.notifyDataSetChanged();
	}
	
	
	private class CommentListAdapter extends AListAdapter2<Comment>
	{
		/**
		 * -1 stands for no selection. The value is only stored and returned through the accessors
		 * below, and getView never reads it.
		 */
		protected int selectedListViewIndex = -1;

		public CommentListAdapter(Activity activity)
		{
			super(activity, R.layout.common_mall_shop_layout_good_detail_evaluate_list_item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A row is inflated only when no recycled view is passed in. Recycled rows are bound
			// again below, so they never keep another comment's text.
			boolean viewCreated = false;
			if (convertView == null)
			{
				viewCreated = true;
			}
			
			Comment c = this.listData.get(position);
			
			if (viewCreated)
			{
				convertView = this.layoutInflater.inflate(this.itemResId, null);
			}
			
			//binding data
			TextView nickname = (TextView) convertView.findViewById(R.id.common_mall_shop_layout_good_detail_evaluate_item_nickname);
			TextView eva_time = (TextView) convertView.findViewById(R.id.common_mall_shop_layout_good_detail_evaluate_item_eva_time);
			TextView eva_content = (TextView) convertView.findViewById(R.id.common_mall_shop_layout_good_detail_evaluate_item_eva_content);
			
			// The nickname field shows the comment's for_user_uid value as it is.
			nickname.setText(c.getFor_user_uid());
			eva_time.setText(c.getEva_time());
			eva_content.setText(c.getEva_content());
			
			return convertView;
		}
		
		public int getSelectedListViewIndex()
		{
			return selectedListViewIndex;
		}

		public void setSelectedListViewIndex(int selectedListViewIndex)
		{
			this.selectedListViewIndex = selectedListViewIndex;
		}
	}
}
