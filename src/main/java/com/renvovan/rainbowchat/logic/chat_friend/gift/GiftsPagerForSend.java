/*
 * Sends gifts to a chat friend: each page is a SimpleGridView whose adapter shows a gift's name,
 * drawable and price. Tapping a gift opens a confirmation dialog with the price. On yes,
 * SubmitSendGiftAsyncTask asks the server to record the gift, and the result code leads to one of
 * three paths: success (toast, close the toolbar, update the score, send the gift message), a
 * recharge prompt, or a failure dialog. Score updates go through the GiftsToolsUIWraper given to
 * the constructor. Subclasses implement closeUIAfterSendIt and may override faceSendOver, which
 * runs once the gift message callback fires.
 */
package com.renvovan.rainbowchat.logic.chat_friend.gift;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selsatec.android.widget.SimpleGridView;
import com.selsatec.android.widget.SimpleGridView.DefaultElementDTO;
import com.selsatec.android.widget.SimpleGridView.DefaultListAdapter;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.WidgetUtils.ToastType;
import com.renvovan.mall.logic.score.RechargeActivity;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.gift.meta.Gift;
import com.renvovan.rainbowchat.logic.chat_friend.gift.meta.GiftsMeta;
import com.renvovan.rainbowchat.logic.chat_friend.utils.MessageHelper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public abstract class GiftsPagerForSend extends GiftsPagerForRoot
{
	/**
	 * fireAction's callbacks call this object without a null check, so it must be non-null before
	 * any send completes.
	 */
	private GiftsToolsUIWraper giftsToolsUIWraper = null;

	public GiftsPagerForSend(Activity parentActivity, String parentFriendUID
			, GiftsToolsUIWraper giftsToolsUIWraper)
	{
		super(parentActivity, parentFriendUID
				, R.layout.widget_simple_viewpager
				, R.id.widget_simple_viewpager_layoutBottom
				, R.id.widget_simple_viewpager_viewPager);
		this.giftsToolsUIWraper = giftsToolsUIWraper;
	}

	/**
	 * 子类必须实现的方法。
	 */
	@Override
	protected SimpleGridView createGridViewObj(final Activity parentActivity
			, final ArrayList<DefaultElementDTO> listData)
	{
		// Overrides createListAdapter so that each item is drawn by ListAdapterImpl, which adds
		// the price label that the default adapter does not show.
		SimpleGridView sgv = new SimpleGridView(parentActivity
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
				al.setListData(listData);
				return al;
			}
		};
		return sgv;
	}

	/**
	 * 执行点选了礼物的操作逻辑。
	 *
	 * @param gift
	 */
	@Override
	protected void fireAction(final Gift gift)
	{
		// MessageFormat puts the gift price into the placeholder of the confirmation string; only
		// the positive button starts the send.
		new MaterialDialog.Builder(parentActivity).title(R.string.general_prompt)
				.content(
						MessageFormat.format(parentActivity.getString(R.string.chatting_gift_before_send_hint), gift.getPrice())
				)
				.positiveText(R.string.general_yes)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@SuppressLint("StaticFieldLeak")
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
					{
						// The sender uid comes from the logged-in user; if there is none, only a
						// warning toast is shown and no request is made.
						UserElementEntity localUserInfo = MyApplication.getInstance(parentActivity).getIMClientManager().getLocalUserInfo();
						if (localUserInfo != null)
						{
							// 向服务端请求更新礼物赠予状态和收礼方的积分值
							new GiftsProvider.SubmitSendGiftAsyncTask(parentActivity
									, localUserInfo.getUser_uid(), parentFriendUID, gift.getGift_ident())
							{
								@Override
								protected void onPostExecute_sucess(int newGetterScore)
								{
									// Success runs in this order: toast, close the toolbar, show
									// the score the server returned, then send the gift message to
									// the friend.
									WidgetUtils.showToast(parentActivity
											, MessageFormat.format(parentActivity.getString(R.string.chatting_gift_after_send_hint), gift.getGift_name())
											, ToastType.OK);
									// 关闭礼物工具栏
									closeUIAfterSendIt();

									refreshScore(newGetterScore);

									// 服务端更新成功后就要向收礼方发送“送礼”消息（即礼物赠送过程完成）
									MessageHelper.sendGift$For$SendMessageAsync(parentActivity, parentFriendUID
											, gift.getGift_ident(), new Observer()
									{
										@Override
										public void update(Observable observable, Object o)
										{
											//更新自己本地显示的积分值
											giftsToolsUIWraper.onScoreLoaded(GiftsProvider.getIntance().getCurrentScore() - gift.getPrice());

											// 执行子类实现的礼品发送后要做的事
											faceSendOver(gift);
										}
									});
								}

								// Server result code 2; the score the server returned is still
								// shown before the recharge prompt appears.
								@Override
								protected void onPostExecute_scoreNotEnough(int userScore)
								{
									// 刷新积分
									refreshScore(userScore);

									// 积分不足，提示用户去充值
									new MaterialDialog.Builder(parentActivity).title(R.string.general_prompt)
											.content(R.string.chatting_gift_send_for_score_not_enough)
											.positiveText(R.string.general_yes)
											.negativeText(R.string.general_no)
											.onPositive(new MaterialDialog.SingleButtonCallback() {
												@Override
												public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
												{
													// Only the positive button of the second dialog
													// opens RechargeActivity, using request code 998.
													parentActivity.startActivityForResult(new Intent(parentActivity, RechargeActivity.class), 998);
												}
											})
											.show();
								}

								// Server result code 3; the score is refreshed and a failure
								// dialog names the gift.
								@Override
								protected void onPostExecute_otherError(int storerScore)
								{
									// 刷新积分
									refreshScore(storerScore);

									new MaterialDialog.Builder(parentActivity).title(R.string.general_prompt)
											.content(MessageFormat.format(parentActivity.getString(R.string.chatting_gift_send_for_faild), gift.getGift_name()))
											.positiveText(R.string.general_got_it)
											.show();
								}

								// Each result path refreshes the score through this single helper.
								private void refreshScore(int userScore)
								{
									giftsToolsUIWraper.onScoreLoaded(userScore);
								}
							}.execute();
						}
						else
							WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.chatting_gift_send_for_faild2), ToastType.WARN);
					}
				})
				.negativeText(parentActivity.getString(R.string.general_no))
				.show();
	}

	/**
	 * Called on a successful send, after the toast and before the score refresh and the gift
	 * message.
	 */
	protected abstract void closeUIAfterSendIt();

	/**
	 * 从<code>DefaultListAdapter</code>继承：定义显示模式
	 *
	 * @see DefaultListAdapter
	 */
	private class ListAdapterImpl extends DefaultListAdapter
	{
		public ListAdapterImpl(Activity context, int maingridview_item_resid
				, int maingridviewitem_text_view_id, int maingridviewitem_image_view_id)
		{
			super(context, maingridview_item_resid
					, maingridviewitem_text_view_id, maingridviewitem_image_view_id);
		}

		/**
		 * Reuses the recycled view when one is passed in and inflates a new one otherwise; each
		 * element's __ident__ must be a Gift, or the cast throws ClassCastException.
		 */
		@Override
		public View getView(int index, View view, ViewGroup arg2)
		{
			boolean getViewNull = view == null;
			final Gift gift = (Gift) listData.get(index).get__ident__();

			view = (getViewNull ? layoutInflater.inflate(itemResId, null) : view);

			TextView tv = (TextView) view.findViewById(maingridviewitem_text_view_id);
			ImageView iv = (ImageView) view.findViewById(maingridviewitem_image_view_id);
			// The price view id is fixed rather than passed in, so any item layout used here must
			// contain it.
			TextView tvPrice = (TextView) view.findViewById(R.id.chatting_gift_forsend_gridview_item_priceView);

			tv.setText(gift.getGift_name());
			GiftsMeta.showGiftDrawable(context, iv, gift.getRes_drawable_id());
			tvPrice.setText(String.valueOf(gift.getPrice()));
			return view;
		}
	}
}
