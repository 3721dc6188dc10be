/*
 * A generic single-field text editor. The caller passes the title, starting text, hint, maximum
 * length and a tag as intent extras, and they are shown in the form. While the user types, a
 * TextWatcher keeps a "current/max" counter up to date. Save trims the text and refuses an empty
 * value when the tag is "name". Otherwise it returns RESULT_OK with the extras "content" and "tag"
 * and closes.
 */
package com.renvovan.rainbowchat.logic.more;

import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.utils.IntentFactory;

/**
 * 通用的文本输入界面（由 {@link IntentFactory#createInputContentActivityIntent} 打开）。
 * <p>
 * 显示调用者给出的标题、初始内容、提示文字，限制最大长度；点标题栏上的“保存”后以 RESULT_OK 返回，
 * 结果extra "content" 为输入的文本（去掉首尾空白），"tag" 为调用者传入的标记。
 * 标记为 "name"（昵称）时内容不能为空。
 */
public class InputContentActivity extends DataLoadableActivity
{
	/** 标记：输入的是名字，不能为空 */
	private final static String TAG_NAME = "name";

	private String title = null;
	private String initContent = null;
	private String hint = null;
	private int maxLength = 0;
	private String tag = null;

	private EditText viewContent = null;
	private TextView viewCount = null;

	@Override
	protected void initDataFromIntent()
	{
		Intent intent = getIntent();
		title = intent.getStringExtra(IntentFactory.EXTRA_TITLE);
		initContent = intent.getStringExtra(IntentFactory.EXTRA_INIT_CONTENT);
		hint = intent.getStringExtra(IntentFactory.EXTRA_HINT);
		// This is 0 when the extra is missing, which means no length limit.
		maxLength = intent.getIntExtra(IntentFactory.EXTRA_MAX_LENGTH, 0);
		tag = intent.getStringExtra(IntentFactory.EXTRA_TAG);
	}

	@Override
	protected void initViews()
	{
		customeTitleBarResId = R.id.screens_input_content_titleBar;
		setContentView(R.layout.screens_input_content);
		setTitle(title);

		Button btnSave = getCustomeTitleBar().getRightGeneralButton();
		btnSave.setText(R.string.general_save);
		btnSave.setVisibility(View.VISIBLE);

		viewContent = (EditText) findViewById(R.id.screens_input_content_editView);
		viewCount = (TextView) findViewById(R.id.screens_input_content_countView);
		// A positive limit, e.g. 20, installs a LengthFilter that stops input at 20 characters.
		// With 0 or a negative value there is no filter, and the counter is hidden because it has
		// nothing to count against.
		if(maxLength > 0)
			viewContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
		else
			viewCount.setVisibility(View.GONE);
		viewContent.setHint(hint);
		viewContent.setText(initContent);
		// Places the cursor after the preset text so that typing appends to it.
		if(initContent != null)
			viewContent.setSelection(viewContent.getText().length());
		// Fills the counter for the preset text before any edit, e.g. "5/20" for five characters
		// with a limit of 20.
		refreshCount();
		setLoadDataOnCreate(false);
	}

	@Override
	protected void initListeners()
	{
		viewContent.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				refreshCount();
			}
		});

		getCustomeTitleBar().getRightGeneralButton().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Because of the trim, input made only of spaces counts as empty for the name
				// check, and leading or trailing spaces never reach the caller.
				String content = viewContent.getText().toString().trim();
				if(TAG_NAME.equals(tag) && TextUtils.isEmpty(content))
				{
					viewContent.setError($$(R.string.screens_input_content_empty));
					viewContent.requestFocus();
					return;
				}
				Intent result = new Intent();
				result.putExtra("content", content);
				// The tag is echoed back so that a caller with several fields can tell which field
				// this result belongs to.
				result.putExtra("tag", tag);
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}

	private void refreshCount()
	{
		// Does nothing when there is no limit, which matches the hidden counter.
		if(maxLength > 0)
			viewCount.setText(viewContent.getText().length() + "/" + maxLength);
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		return null;
	}

	@Override
	protected void refreshToView(Object returnValue)
	{
	}
}
