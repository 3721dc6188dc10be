/*
 * Lets the user write a comment on one order line taken from the intent, then submits it.
 * initDataFromIntent sets the SODetail that both initViews and submitComment read, so it has to be
 * set before they run. Nothing is loaded on start: queryData returns null and refreshToView does
 * nothing. The only request is the one sent by the submit button.
 */
package com.renvovan.mall.logic.shop;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.framework.dto.DataFromClient;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.mall.IntentFactory;
import com.renvovan.mall.MallGlobal;
import com.renvovan.mall.shop.dto.Comment;
import com.renvovan.mall.shop.dto.SODetail;
import com.renvovan.rainbowchat.R;

/**
 * 评价订单中的一件商品（一条订单明细），提交到服务端（8002/1/9）后该明细即为已评价。
 */
public class OrderConfirmCommentActivity extends DataLoadableActivity
{
	private SODetail soDetail = null;

	private TextView goodNameView = null;
	private EditText contentEdit = null;
	private Button submitBtn = null;

	@Override
	protected void initDataFromIntent()
	{
		soDetail = IntentFactory.parseOrderComfirmCommentActivityIntent(getIntent());
	}

	@Override
	protected void initViews()
	{
		this.customeTitleBarResId = R.id.mall_order_comment_titleBar;
		setContentView(R.layout.mall_order_comment);
		setTitle(R.string.mall_order_comment_title);

		goodNameView = (TextView) findViewById(R.id.mall_order_comment_goodNameView);
		contentEdit = (EditText) findViewById(R.id.mall_order_comment_contentEdit);
		submitBtn = (Button) findViewById(R.id.mall_order_comment_submitBtn);

		goodNameView.setText(OrderComfirmActivity.getDeviceName(this, soDetail.getDevice_id()) + "  " + soDetail.getColor_desc());

		// Turns off the load on create, because this screen only sends data and never reads any.
		setLoadDataOnCreate(false);
	}

	@Override
	protected void initListeners()
	{
		submitBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				submitComment();
			}
		});
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		return null;
	}

	@Override
	protected void refreshToView(Object data)
	{
	}

	private void submitComment()
	{
		// The text is trimmed first, so input made only of spaces counts as empty and is rejected.
		String content = contentEdit.getText().toString().trim();
		if (content.length() == 0)
		{
			WidgetUtils.showToast(this, $$(R.string.mall_order_comment_empty), WidgetUtils.ToastType.WARN);
			return;
		}

		final MallGlobal mall = MallGlobal.getMallProviderInstance(this).getRobotimeMall();
		// Built from the order line's order, device and color ids plus the logged-in user's uid;
		// eva_time is left unset.
		final Comment c = new Comment();
		c.setFor_user_uid(mall.getLoginedUserUid());
		c.setDevice_id(soDetail.getDevice_id());
		c.setOrder_id(soDetail.getOrder_id());
		c.setColor_id(soDetail.getColor_id());
		c.setEva_content(content);

		new DataLoadingAsyncTask<Object, Integer, DataFromServer>(this, $$(R.string.mall_order_comment_submitting))
		{
			@Override
			protected DataFromServer doInBackground(Object... params)
			{
				return mall.getAuthedService().sendObjToServer(DataFromClient.n().setProcessorId(8002)
						.setJobDispatchId(1).setActionId(9).setNewData(c));
			}

			@Override
			protected void onPostExecuteImpl(Object result)
			{
				WidgetUtils.showToast(OrderConfirmCommentActivity.this, $$(R.string.mall_order_comment_success)
						, WidgetUtils.ToastType.OK);
				// RESULT_OK reaches callers that start this screen for a result. The detail screen
				// starts it with startActivity and picks up the change through its onResume
				// reload.
				setResult(RESULT_OK);
				finish();
			}
		}.execute();
	}
}
