/*
 * Builds a paged gift picker: refreshUI turns each gift in a GiftsMeta into a grid element whose
 * click action carries that Gift, splits the elements into pages of 8, and asks the subclass for
 * one grid view per page. It also creates one page indicator per page and passes the views and
 * indicators together to SimpleViewPager.putDatas. Subclasses supply the grid view and fireAction,
 * and a click reaches fireAction only when the clicked object is a Gift. The constructor stores
 * the activity and friend uid for subclasses to use.
 */
package com.renvovan.rainbowchat.logic.chat_friend.gift;

import android.app.Activity;
import android.view.View;

import com.selsatec.android.widget.SimpleGridView;
import com.selsatec.android.widget.SimpleGridView.DefaultElementDTO;
import com.selsatec.android.widget.SimpleGridView.DefaultItemAction;
import com.selsatec.android.widget.SimpleViewPager;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.epc.common.util.MapNoHash;
import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.gift.meta.Gift;
import com.renvovan.rainbowchat.logic.chat_friend.gift.meta.GiftsMeta;

import java.util.ArrayList;

/**
 * 礼物工具栏的界面封装基类。
 *
 */
public abstract class GiftsPagerForRoot extends SimpleViewPager
{
	// ** 数据成员 开始 *******************************************************************************************/
	protected String parentFriendUID = null;
	protected Activity parentActivity = null;
	// ** 数据成员 结束 *******************************************************************************************/

	public GiftsPagerForRoot(Activity parentActivity, String parentFriendUID
			, int rootViewResId, int pagerContainerLayoutResId, int viewPagerResId)
	{
		super(parentActivity, rootViewResId, pagerContainerLayoutResId, viewPagerResId);
		this.parentActivity = parentActivity;
		this.parentFriendUID = parentFriendUID;
	}

	/**
	 * Both getViews and getPagerIndicators get the page size 8; if one is changed without the
	 * other, the indicators can fall out of step with the grid pages.
	 */
	public void refreshUI(Activity parentActivity, GiftsMeta giftsMeta)
	{
		final Const _const = MyApplication.getInstance(parentActivity)._const;

		ArrayList<DefaultElementDTO> mainListDatas = getListDatas(parentActivity, giftsMeta);
		ArrayList<View> viewsToShow = getViews(parentActivity, mainListDatas
				, 8);
		ArrayList<PaggerIndicator> paggerIndicatorViewsToShow = getPagerIndicators(parentActivity
				, mainListDatas.size(), 8);
		super.putDatas(viewsToShow, paggerIndicatorViewsToShow);
	}

	protected ArrayList<View> getViews(Activity parentActivity, ArrayList<DefaultElementDTO> listDatas
			, int pageSize)
	{
		ArrayList<View> views = new ArrayList<View>();
		ArrayList<DefaultElementDTO> listDatasPerPage = null;
		// Each index divisible by pageSize closes the page before it, if there is one, and starts
		// a new one. Example with 20 gifts and pageSize 8: i=8 closes items 0..7 and i=16 closes
		// items 8..15. An empty list yields no views, and a pageSize of 0 throws
		// ArithmeticException.
		for(int i = 0; i < listDatas.size(); i++)
		{
			if(i % pageSize == 0)
			{
				if(listDatasPerPage != null)
					views.add(createGridViewObj(parentActivity, listDatasPerPage));
				// 新建下一页
				listDatasPerPage = new ArrayList<DefaultElementDTO>();
			}

			listDatasPerPage.add(listDatas.get(i));

			// The last page is closed here because no later index will reach the modulo check; in
			// the 20-gift example, i=19 adds the page holding items 16..19, giving 3 views in all.
			if(i == listDatas.size() - 1)
				views.add(createGridViewObj(parentActivity, listDatasPerPage));
		}

		return views;
	}

	/**
	 * 生成页码指示图标的List。注意返回多少个view，gridview里面就有多少页。
	 *
	 * @param parentActivity
	 * @param listDataSize
	 * @param pageSize 每页展示的礼物数量
	 * @return
	 */
	protected ArrayList<PaggerIndicator> getPagerIndicators(Activity parentActivity, int listDataSize
			, int pageSize)
	{
		ArrayList<PaggerIndicator> views = new ArrayList<PaggerIndicator>();

		// The indicator count comes from CommonUtils.getLikePageNum with the same page size that
		// getViews used to split the list.
		int pagesNum = CommonUtils.getLikePageNum(listDataSize, pageSize);
		for(int i = 0; i < pagesNum; i++)
		{
			// Each indicator switches between the selected and unselected drawables whenever the
			// pager calls setIndicatorSelected.
			views.add(new DefaultPaggerIndicatorImageView(parentActivity) {
				@Override
				public void setIndicatorSelected(boolean selected)
				{
					if(selected)
						setImageResource(R.drawable.chatting_gifttools_pager_indicator_selected_icon);
					else
						setImageResource(R.drawable.chatting_gifttools_pager_indicator_unselected_icon);
				}
			});
		}

		return views;
	}

	/**
	 * 所有信息被封装到一个DefaultElementDTO对象里。
	 *
	 * @param parentActivity
	 * @return
	 */
	protected ArrayList<DefaultElementDTO> getListDatas(Activity parentActivity, GiftsMeta giftsMeta)
	{
		ArrayList<DefaultElementDTO> mainList = new ArrayList<DefaultElementDTO>();
		MapNoHash<String, Gift> gd = giftsMeta.getGiftsData();
		// The elements follow the key order of MapNoHash.keys(); each one shows the gift name and
		// passes null as the third argument.
		for(String key : gd.keys())
		{
			Gift rfd = gd.get(key);
			mainList.add(new DefaultElementDTO(createAction(parentActivity, rfd), rfd.getGift_name(), null));
		}
		return mainList;
	}

	protected DefaultItemAction createAction(final Activity parentActivity, final Object giftObj)
	{
		return new DefaultItemAction(giftObj)
		{
			@Override
			public void actionPerformed(Object giftObj)
			{
				// The instanceof test also rejects null, so the action ignores any object that is
				// not a Gift instead of throwing.
				if (giftObj != null && giftObj instanceof Gift)
				{
					fireAction((Gift) giftObj);
				}
			}
		};
	}

	/**
	 * 创建一个仅仅用来展示礼物的gridview。
	 *
	 * @param parentActivity
	 * @param listData
	 * @return
	 */
	protected abstract SimpleGridView createGridViewObj(final Activity parentActivity
			, final ArrayList<DefaultElementDTO> listData);

	/**
	 * Receives the Gift behind a clicked grid item.
	 */
	protected abstract void fireAction(final Gift gift);

	/**
	 * 由子类提供实现：礼物发送完成后需要做的事。
	 *
	 * @param gift
	 */
	protected void faceSendOver(Gift gift)
	{}
}
