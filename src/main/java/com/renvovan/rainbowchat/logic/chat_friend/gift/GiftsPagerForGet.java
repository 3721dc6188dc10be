/*
 * Gift grid page for asking the friend parentFriendUID for a gift. The base pager is built with
 * the simple view-pager layout. createGridViewObj builds each grid page with an adapter that shows
 * a gift's name, picture and price. fireAction asks for confirmation first, then sends the request
 * message asynchronously. Its completion callback shows a success toast and passes the gift to
 * faceSendOver.
 */
package com.renvovan.rainbowchat.logic.chat_friend.gift;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selsatec.android.widget.SimpleGridView;
import com.selsatec.android.widget.SimpleGridView.DefaultElementDTO;
import com.selsatec.android.widget.SimpleGridView.DefaultListAdapter;
import com.selsatec.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.gift.meta.Gift;
import com.renvovan.rainbowchat.logic.chat_friend.gift.meta.GiftsMeta;
import com.renvovan.rainbowchat.logic.chat_friend.utils.MessageHelper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 礼物工具栏中“索要礼物”的界面：点选礼物后（确认）向好友发出一条索要该礼物的消息（ty=4）。
 */
public class GiftsPagerForGet extends GiftsPagerForRoot
{
	public GiftsPagerForGet(Activity parentActivity, String parentFriendUID)
	{
		// The friend uid is kept by the base class and used in fireAction as the message receiver.
		super(parentActivity, parentFriendUID
				, R.layout.widget_simple_viewpager
				, R.id.widget_simple_viewpager_layoutBottom
				, R.id.widget_simple_viewpager_viewPager);
	}

	@Override
	protected SimpleGridView createGridViewObj(final Activity parentActivity
			, final ArrayList<DefaultElementDTO> listData)
	{
		// Anonymous subclass so that grid pages use ListAdapterImpl, which adds the price, in
		// place of the default adapter.
		return new SimpleGridView(parentActivity
				, R.layout.chatting_gift_forsend_gridview
				, R.id.chatting_gift_forsend_gridview_id
				, R.layout.chatting_gift_forsend_gridview_item
				, R.id.chatting_gift_forsend_gridview_item_nameView
				, R.id.chatting_gift_forsend_gridview_item_imageView
				, listData)
		{
			@Override
			protected DefaultListAdapter createListAdapter(Activity parentActivity
					, int mainGridViewItemLayoutResId, int maingridviewitem_text_view_id
					, int maingridviewitem_image_view_id, ArrayList<DefaultElementDTO> listData)
			{
				ListAdapterImpl al = new ListAdapterImpl(parentActivity
						, mainGridViewItemLayoutResId, maingridviewitem_text_view_id
						, maingridviewitem_image_view_id);
				// The adapter gets the same element list the grid was built with.
				al.setListData(listData);
				return al;
			}
		};
	}

	/**
	 * 确认后向好友发出索要礼物的消息。
	 */
	@Override
	protected void fireAction(final Gift gift)
	{
		// The confirm dialog inserts the gift name into its text. The negative button only closes
		// the dialog, so nothing is sent.
		new MaterialDialog.Builder(parentActivity).title(R.string.general_prompt)
				.content(MessageFormat.format(parentActivity.getString(R.string.chathelpers_gift_before_get_hint), gift.getGift_name()))
				.positiveText(R.string.general_yes)
				.onPositive((dialog, which) ->
						MessageHelper.sendGift$For$GetMessageAsync(parentActivity, parentFriendUID, gift.getGift_ident(), new Observer()
						{
							@Override
							public void update(Observable observable, Object o)
							{
								// update's arguments are not inspected, so the toast and
								// faceSendOver follow every call of this callback.
								WidgetUtils.showToast(parentActivity
										, MessageFormat.format(parentActivity.getString(R.string.chathelpers_gift_after_get_hint), gift.getGift_name())
										, WidgetUtils.ToastType.OK);
								faceSendOver(gift);
							}
						}))
				.negativeText(R.string.general_no)
				.show();
	}

	/**
	 * 每个礼物显示名称、图片和价格。
	 */
	private class ListAdapterImpl extends DefaultListAdapter
	{
		public ListAdapterImpl(Activity context, int maingridview_item_resid
				, int maingridviewitem_text_view_id, int maingridviewitem_image_view_id)
		{
			super(context, maingridview_item_resid
					, maingridviewitem_text_view_id, maingridviewitem_image_view_id);
		}

		@Override
		public View getView(int index, View view, ViewGroup arg2)
		{
			// Each element's get__ident__ carries the Gift object; the cast fails if any other
			// type was stored there.
			final Gift gift = (Gift) listData.get(index).get__ident__();
			// Recycled cells are reused; otherwise a cell is inflated from itemResId.
			view = (view == null ? layoutInflater.inflate(itemResId, null) : view);

			TextView tv = (TextView) view.findViewById(maingridviewitem_text_view_id);
			ImageView iv = (ImageView) view.findViewById(maingridviewitem_image_view_id);
			TextView tvPrice = (TextView) view.findViewById(R.id.chatting_gift_forsend_gridview_item_priceView);

			tv.setText(gift.getGift_name());
			// The picture is looked up by the gift's drawable resource id.
			GiftsMeta.showGiftDrawable(context, iv, gift.getRes_drawable_id());
			// The price is shown as a bare number, with no unit.
			tvPrice.setText(String.valueOf(gift.getPrice()));
			return view;
		}
	}
}
